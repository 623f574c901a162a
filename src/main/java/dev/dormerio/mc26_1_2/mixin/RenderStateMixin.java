/*
 * Adds a boolean field to every EntityRenderState and implements HiddenState over it, so render
 * states can be cast to HiddenState. The field starts as false.
 */
package dev.dormerio.mc26_1_2.mixin;

import dev.dormerio.HiddenState;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(EntityRenderState.class)
public abstract class RenderStateMixin implements HiddenState {
	@Unique
	private boolean dormerio$hidden;

	@Override
	public boolean dormerio$isHidden() {
		return dormerio$hidden;
	}

	@Override
	public void dormerio$setHidden(final boolean value) {
		dormerio$hidden = value;
	}
}
