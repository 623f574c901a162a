/*
 * Mixin into MultiPlayerGameMode with a single callback at the return of attack. It keeps no state
 * of its own and takes the local player from Minecraft.getInstance().
 */
package dev.dormerio.mc26_1.mixin;

import dev.dormerio.mc26_1.DormeRioClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports the local player's melee hits to DormeRioClient after the vanilla attack has run.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class AttackMixin {
    @Inject(method = "attack", at = @At("RETURN"))
    private void dormerio$attack(Player player, Entity target, CallbackInfo ci) {
        // The check compares identity with Minecraft's current player instance, so attacks by any
        // other player are ignored without a report.
        if (player == Minecraft.getInstance().player) {
            DormeRioClient.attack(target);
        }
    }
}
