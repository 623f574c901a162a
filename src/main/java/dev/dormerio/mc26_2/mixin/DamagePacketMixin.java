/*
 * Forwards two kinds of server packets to DormeRioClient after the normal handler has run. Every
 * damage event is passed on as raw entity ids: the damaged entity, the causing entity and the
 * direct source. Entity events are narrowed to totem events whose entity resolves to a player in
 * the loaded level.
 */
package dev.dormerio.mc26_2.mixin;

import dev.dormerio.mc26_2.DormeRioClient;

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

    @Inject(method = "handleDamageEvent", at = @At("RETURN"))
    private void dormerio$damage(ClientboundDamageEventPacket packet, CallbackInfo ci) {
        DormeRioClient.damage(packet.entityId(), packet.sourceCauseId(), packet.sourceDirectId());
    }

    @Inject(method = "handleEntityEvent", at = @At("RETURN"))
    private void dormerio$totem(ClientboundEntityEventPacket packet, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        // 35 is the totem-of-undying entity event
        if (packet.getEventId() == 35 && client.level != null
                && packet.getEntity(client.level) instanceof AbstractClientPlayer player) {
            DormeRioClient.totem(player);
        }
    }
}
