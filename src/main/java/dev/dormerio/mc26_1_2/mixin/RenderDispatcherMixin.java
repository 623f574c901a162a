/*
 * Carries a per-entity hidden flag from extraction to submission. When an entity's render state is
 * extracted, the flag is set from DormeRioClient.hidden, and submit then cancels drawing for any
 * state that carries it. A resource reload clears DormeRioClient's state. The flag lives on the
 * render state object, so both steps must see the same state instance.
 */
package dev.dormerio.mc26_1_2.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dormerio.HiddenState;
import dev.dormerio.mc26_1_2.DormeRioClient;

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
	 * The flag is written on every extraction, true or false, so a state that was hidden is
	 * cleared once the entity stops being hidden. The cast relies on RenderStateMixin adding
	 * HiddenState to every EntityRenderState.
	 */
	@Inject(method = "extractEntity", at = @At("RETURN"))
	private void dormerio$extract(final Entity entity, final float partialTick,
			final CallbackInfoReturnable<EntityRenderState> callback) {
		((HiddenState) callback.getReturnValue()).dormerio$setHidden(DormeRioClient.hidden(entity));
	}

	@Inject(method = "submit", at = @At("HEAD"), cancellable = true)
	private void dormerio$submit(final EntityRenderState state, final CameraRenderState camera,
			final double x, final double y, final double z, final PoseStack pose,
			final SubmitNodeCollector collector, final CallbackInfo callback) {
		// Cancelling at HEAD skips all of submit's work for this entity.
		if (((HiddenState) state).dormerio$isHidden()) callback.cancel();
	}

	@Inject(method = "onResourceManagerReload", at = @At("HEAD"))
	private void dormerio$reload(final ResourceManager manager, final CallbackInfo callback) {
		DormeRioClient.clear();
	}
}
