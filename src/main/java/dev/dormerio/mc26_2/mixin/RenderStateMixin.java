/*
 * Adds a boolean field to every EntityRenderState and implements HiddenState over it. Render
 * states can then carry the hide flag written during extraction and read during submission. The
 * flag starts as false until set.
 */
package dev.dormerio.mc26_2.mixin;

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
    public void dormerio$setHidden(boolean value) {
        dormerio$hidden = value;
    }
}
