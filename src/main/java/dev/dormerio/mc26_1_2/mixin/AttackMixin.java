/*
 * Reports each attack made through the client's game mode to DormeRioClient, but only when the
 * attacking player is the local player.
 */
package dev.dormerio.mc26_1_2.mixin;

import dev.dormerio.mc26_1_2.DormeRioClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiPlayerGameMode.class)
public abstract class AttackMixin {
	/**
	 * Injecting at RETURN means the vanilla attack handling has already run before the target is
	 * reported.
	 */
	@Inject(method = "attack", at = @At("RETURN"))
	private void dormerio$attack(final Player player, final Entity target, final CallbackInfo callback) {
		// This is a reference comparison, so attacks passed in for any other player object are
		// ignored.
		if (player == Minecraft.getInstance().player) DormeRioClient.attack(target);
	}
}
