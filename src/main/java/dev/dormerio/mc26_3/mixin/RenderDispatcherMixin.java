/*
 * Carries a per-entity hidden flag from render-state extraction to submission. The state returned
 * by extractEntity is stamped with DormeRioClient.hidden(entity), and submit later reads that flag
 * and cancels drawing. The flag lives on the render state itself, so extraction must run before
 * submit for the flag to be current. A resource reload also clears DormeRioClient's state.
 */
package dev.dormerio.mc26_3.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dormerio.HiddenState;
import dev.dormerio.mc26_3.DormeRioClient;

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

/**
 * The HiddenState casts rely on RenderStateMixin adding that interface to every EntityRenderState.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class RenderDispatcherMixin {

    /** Captures whether the client core wants this entity hidden. */
    @Inject(method = "extractEntity", at = @At("RETURN"))
    private void dormerio$extract(Entity entity, float partialTick,
                                 CallbackInfoReturnable<EntityRenderState> cir) {
        ((HiddenState) cir.getReturnValue()).dormerio$setHidden(DormeRioClient.hidden(entity));
    }

    /** Skips submitting entities whose render state is marked hidden. */
    @Inject(method = "submit", at = @At("HEAD"), cancellable = true)
    private void dormerio$submit(EntityRenderState state, CameraRenderState camera,
                                double x, double y, double z, PoseStack pose,
                                SubmitNodeCollector collector, CallbackInfo ci) {
        // Cancelling at HEAD skips the entire submit for this state. States that were never
        // stamped keep the default false and draw normally.
        if (((HiddenState) state).dormerio$isHidden()) ci.cancel();
    }

    /** Clears client state when a resource reload occurs. */
    @Inject(method = "onResourceManagerReload", at = @At("HEAD"))
    private void dormerio$reload(ResourceManager manager, CallbackInfo ci) { DormeRioClient.clear(); }
}
