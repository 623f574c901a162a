/*
 * Reports the local player's attacks to DormeRioClient. It runs after the client's attack call
 * completes and passes on the target only when the attacking player is the local player, so attack
 * calls for any other player object are ignored.
 */
package dev.dormerio.mc26_2.mixin;

import dev.dormerio.mc26_2.DormeRioClient;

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

    @Inject(method = "attack", at = @At("RETURN"))
    private void dormerio$attack(Player player, Entity target, CallbackInfo ci) {
        if (player == Minecraft.getInstance().player) DormeRioClient.attack(target);
    }
}
