/*
 * Hooks the end of MultiPlayerGameMode.attack and passes the attacked entity to
 * DormeRioClient.attack.
 */
package dev.dormerio.mc26_3.mixin;

import dev.dormerio.mc26_3.DormeRioClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports attacks made by the local player. */
@Mixin(MultiPlayerGameMode.class)
public abstract class AttackMixin {

    @Inject(method = "attack", at = @At("RETURN"))
    private void dormerio$attack(Player player, Entity target, CallbackInfo ci) {
        // The reference comparison with the client's current player ignores calls made for any
        // other Player object. Because the hook runs at RETURN, vanilla has already processed the
        // attack when this fires.
        if (player == Minecraft.getInstance().player) {
            DormeRioClient.attack(target);
        }
    }
}
