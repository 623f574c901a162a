/*
 * Adds two HEAD injections to LivingEntity that act only when the instance is a client-side
 * player. One cancels the death poof particles for players that DormeRioClient reports as hidden.
 * The other relays death and totem entity events to DormeRioClient before the normal event
 * handling runs.
 */
package dev.dormerio.mc26_2.mixin;

import dev.dormerio.mc26_2.DormeRioClient;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    @Inject(method = "makePoofParticles", at = @At("HEAD"), cancellable = true)
    private void dormerio$suppressDeathPoof(CallbackInfo ci) {
        // The cast to Object lets the mixin test the runtime type of the entity it is merged into.
        if ((Object) this instanceof AbstractClientPlayer player && DormeRioClient.hidden(player)) ci.cancel();
    }

    @Inject(method = "handleEntityEvent", at = @At("HEAD"))
    private void dormerio$entityEvent(byte event, CallbackInfo ci) {
        if ((Object) this instanceof AbstractClientPlayer player) {
            // 3 = death, 35 = totem of undying
            if (event == 3) DormeRioClient.death(player);
            else if (event == 35) DormeRioClient.totem(player);
        }
    }
}
