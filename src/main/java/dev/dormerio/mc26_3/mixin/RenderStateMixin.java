/*
 * Adds HiddenState to EntityRenderState through one unique boolean field, false by default.
 * RenderDispatcherMixin writes the field during extraction and reads it before submit.
 */
package dev.dormerio.mc26_3.mixin;

import dev.dormerio.HiddenState;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(EntityRenderState.class)
public abstract class RenderStateMixin implements HiddenState {

    @Unique
    private boolean dormerio$hidden;

    @Override public boolean dormerio$isHidden() { return dormerio$hidden; }
    @Override public void dormerio$setHidden(boolean value) { dormerio$hidden = value; }
}
