/*
 * Hooks two LivingEntity methods and acts only when the entity is a client-side player. Death poof
 * particles are skipped for hidden players, and entity events 3 and 35 are passed to
 * DormeRioClient as death and totem calls.
 */
package dev.dormerio.mc26_1_2.mixin;

import dev.dormerio.mc26_1_2.DormeRioClient;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {
	/**
	 * Cancelling at HEAD skips every death poof particle for players that DormeRioClient reports as
	 * hidden.
	 */
	@Inject(method = "makePoofParticles", at = @At("HEAD"), cancellable = true)
	private void dormerio$suppressDeathPoof(final CallbackInfo callback) {
		if ((Object) this instanceof AbstractClientPlayer player && DormeRioClient.hidden(player))
			callback.cancel();
	}

	/**
	 * This HEAD injection is not cancellable, so the event is reported first and vanilla handling
	 * still runs afterwards for every id.
	 */
	@Inject(method = "handleEntityEvent", at = @At("HEAD"))
	private void dormerio$entityEvent(final byte id, final CallbackInfo callback) {
		if ((Object) this instanceof AbstractClientPlayer player) {
			if (id == 3) DormeRioClient.death(player);
			else if (id == 35) DormeRioClient.totem(player);
		}
	}
}
