package dev.dormerio.mc26_1.mixin;

import dev.dormerio.mc26_1.DormeRioClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Both hooks run at RETURN, after vanilla has applied the packet to the client level.
 */
@Mixin(ClientPacketListener.class)
public abstract class DamagePacketMixin {
    /**
     * Runs after vanilla has handled the damage event, so DormeRioClient sees the post-update
     * entity state.
     */
    @Inject(method = "handleDamageEvent", at = @At("RETURN"))
    private void dormerio$damage(ClientboundDamageEventPacket packet, CallbackInfo ci) {
        // The entity ids are passed raw; DormeRioClient resolves them.
        DormeRioClient.damage(packet.entityId(), packet.sourceCauseId(), packet.sourceDirectId());
    }

    /**
     * Totems are also reported from LivingEntityMixin, so DormeRioClient.totem can be reached twice
     * for one event.
     */
    @Inject(method = "handleEntityEvent", at = @At("RETURN"))
    private void dormerio$totem(ClientboundEntityEventPacket packet, CallbackInfo ci) {
        // The event id 35 matches the value LivingEntityMixin routes to totem, so the two paths
        // report the same player.
        Minecraft client = Minecraft.getInstance();
        // The level is null outside a world, and the packet's entity can be absent or a
        // non-player, so all three checks are needed.
        if (packet.getEventId() == 35 && client.level != null && packet.getEntity(client.level) instanceof AbstractClientPlayer player) {
            // This is reached only for players; totem events on other entities are dropped.
            DormeRioClient.totem(player);
        }
    }
}
