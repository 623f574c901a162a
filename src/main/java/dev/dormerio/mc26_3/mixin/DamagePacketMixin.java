/*
 * Forwards damage and totem-pop information from two of the client packet listener's handlers to
 * DormeRioClient. Both hooks run at RETURN, after vanilla has finished handling the packet, and
 * neither cancels anything.
 */
package dev.dormerio.mc26_3.mixin;

import dev.dormerio.mc26_3.DormeRioClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class DamagePacketMixin {

    /** Forwards the damaged entity together with the cause and direct source ids. */
    @Inject(method = "handleDamageEvent", at = @At("RETURN"))
    private void dormerio$damage(ClientboundDamageEventPacket packet, CallbackInfo ci) {
        // The three ids are passed on as raw integers from the packet, and no entity lookup
        // happens here.
        DormeRioClient.damage(packet.entityId(),
                packet.sourceCauseId(),
                packet.sourceDirectId());
    }

    /** Reports totem pops (entity event 35) of players seen through the entity event packet. */
    @Inject(method = "handleEntityEvent", at = @At("RETURN"))
    private void dormerio$totem(ClientboundEntityEventPacket packet, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        // The level null check comes before getEntity because that lookup needs a level. Events
        // whose entity is missing or is not a client player fail the pattern match and are
        // ignored.
        if (packet.getEventId() == 35
                && client.level != null
                && packet.getEntity(client.level) instanceof AbstractClientPlayer player) {
            DormeRioClient.totem(player);
        }
    }
}
