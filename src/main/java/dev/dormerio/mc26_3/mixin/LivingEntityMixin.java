/*
 * Adds two hooks to LivingEntity that act only when the entity is a client-side player. One
 * cancels the death particle burst for players DormeRioClient reports as hidden, and the other
 * forwards death and totem entity events to DormeRioClient.
 */
package dev.dormerio.mc26_3.mixin;

import dev.dormerio.mc26_3.DormeRioClient;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    /** Suppresses vanilla's death poof particles for hidden players. */
    @Inject(method = "makePoofParticles", at = @At("HEAD"), cancellable = true)
    private void dormerio$suppressDeathPoof(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a subtype of
        // AbstractClientPlayer at compile time. Cancelling at HEAD skips the whole particle
        // method.
        if (((Object) this) instanceof AbstractClientPlayer player && DormeRioClient.hidden(player)) {
            ci.cancel();
        }
    }

    /** Reports player death (event 3) and totem pop (event 35) entity events. */
    @Inject(method = "handleEntityEvent", at = @At("HEAD"))
    private void dormerio$entityEvent(byte event, CallbackInfo ci) {
        // Runs at HEAD and is not cancellable, so vanilla still processes the event after the
        // report.
        if (((Object) this) instanceof AbstractClientPlayer player) {
            if (event == 3) DormeRioClient.death(player);
            else if (event == 35) DormeRioClient.totem(player);
        }
    }
}
