/*
 * Hides entities during rendering in two steps. When the dispatcher extracts an entity's render
 * state, the hidden flag from DormeRioClient is stored on that state. When the state is later
 * submitted, a set flag cancels the submit so nothing is drawn. The flag travels on the
 * EntityRenderState itself through HiddenState, so extraction must come before submission for the
 * same state. A resource reload also clears DormeRioClient's state.
 */
package dev.dormerio.mc26_1.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dormerio.HiddenState;
import dev.dormerio.mc26_1.DormeRioClient;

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
    /**
     * The flag is written on every extraction, false as well as true, so it always reflects the
     * latest result.
     */
    @Inject(method = "extractEntity", at = @At("RETURN"))
    private void dormerio$extract(Entity entity, float partialTick, CallbackInfoReturnable<EntityRenderState> cir) {
        ((HiddenState) cir.getReturnValue()).dormerio$setHidden(DormeRioClient.hidden(entity));
    }

    @Inject(method = "submit", at = @At("HEAD"), cancellable = true)
    private void dormerio$submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z, PoseStack pose, SubmitNodeCollector collector, CallbackInfo ci) {
        if (((HiddenState) state).dormerio$isHidden()) {
            ci.cancel();
        }
    }

    /**
     * Resource reload clears DormeRioClient state so effects do not outlive the reload.
     */
    @Inject(method = "onResourceManagerReload", at = @At("HEAD"))
    private void dormerio$reload(ResourceManager manager, CallbackInfo ci) {
        DormeRioClient.clear();
    }
}
