/*
 * Adds a hidden flag to every EntityRenderState and implements HiddenState over it, so
 * RenderDispatcherMixin can cast any render state to HiddenState.
 */
package dev.dormerio.mc26_1.mixin;

import dev.dormerio.HiddenState;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(EntityRenderState.class)
public abstract class RenderStateMixin implements HiddenState {
    /**
     * Stays false until it is set.
     */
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
