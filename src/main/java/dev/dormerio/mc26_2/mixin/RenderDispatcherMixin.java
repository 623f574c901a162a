/*
 * Carries a per-entity hide decision from extraction to drawing. After extractEntity builds a
 * render state, the result of DormeRioClient.hidden is stored on that state through HiddenState.
 * Later, submit cancels drawing for any state carrying the flag, so a state is only filtered once
 * extraction has tagged it. A resource reload also clears DormeRioClient's state before the reload
 * proceeds.
 */
package dev.dormerio.mc26_2.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dormerio.HiddenState;
import dev.dormerio.mc26_2.DormeRioClient;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public abstract class RenderDispatcherMixin {

    @Inject(method = "extractEntity", at = @At("RETURN"))
    private void dormerio$extract(Entity entity, float partialTick, CallbackInfoReturnable<EntityRenderState> cir) {
        ((HiddenState) cir.getReturnValue()).dormerio$setHidden(DormeRioClient.hidden(entity));
    }

    @Inject(method = "submit", at = @At("HEAD"), cancellable = true)
    private void dormerio$submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z,
                                PoseStack pose, SubmitNodeCollector collector, CallbackInfo ci) {
        // Cancelling at HEAD skips all of the normal submission work for this state.
        if (((HiddenState) state).dormerio$isHidden()) ci.cancel();
    }

    @Inject(method = "onResourceManagerReload", at = @At("HEAD"))
    private void dormerio$reload(ResourceManager resourceManager, CallbackInfo ci) {
        DormeRioClient.clear();
    }
}
