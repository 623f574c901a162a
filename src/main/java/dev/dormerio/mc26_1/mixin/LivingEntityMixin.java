package dev.dormerio.mc26_1.mixin;

import dev.dormerio.mc26_1.DormeRioClient;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies to every living entity, so each hook first narrows to client players and leaves other
 * entities untouched.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {
    /**
     * Cancelling at HEAD skips all of the poof particles for players that DormeRioClient is hiding.
     */
    @Inject(method = "makePoofParticles", at = @At("HEAD"), cancellable = true)
    private void dormerio$suppressDeathPoof(CallbackInfo ci) {
        // Non-players always keep their poof particles, whatever DormeRioClient reports.
        if ((Object) this instanceof AbstractClientPlayer player && DormeRioClient.hidden(player)) {
            ci.cancel();
        }
    }

    /**
     * Runs before vanilla handles the event, so DormeRioClient sees the player before vanilla
     * applies it.
     */
    @Inject(method = "handleEntityEvent", at = @At("HEAD"))
    private void dormerio$entityEvent(byte event, CallbackInfo ci) {
        if ((Object) this instanceof AbstractClientPlayer player) {
            // Event 3 is routed to death and 35 to totem. Any other event byte is ignored.
            if (event == 3) {
                DormeRioClient.death(player);
            } else if (event == 35) {
                DormeRioClient.totem(player);
            }
        }
    }
}
