/*
 * Forwards two kinds of server packets to DormeRioClient after the client packet listener has
 * finished handling them. Damage events go on as raw entity ids, while entity event 35 goes on as
 * the resolved player object.
 */
package dev.dormerio.mc26_1_2.mixin;

import dev.dormerio.mc26_1_2.DormeRioClient;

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
	private void dormerio$damage(final ClientboundDamageEventPacket packet, final CallbackInfo callback) {
		// The ids are passed on unresolved, so turning them into entities is left to
		// DormeRioClient.
		DormeRioClient.damage(packet.entityId(), packet.sourceCauseId(), packet.sourceDirectId());
	}

	@Inject(method = "handleEntityEvent", at = @At("RETURN"))
	private void dormerio$totem(final ClientboundEntityEventPacket packet, final CallbackInfo callback) {
		final var client = Minecraft.getInstance();
		// The level check comes first because getEntity needs a level. The pattern match then
		// drops non-player entities and ids that resolve to nothing.
		if (packet.getEventId() == 35 && client.level != null
				&& packet.getEntity(client.level) instanceof AbstractClientPlayer player)
			DormeRioClient.totem(player);
	}
}
