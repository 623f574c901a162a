/*
 * Exposes GuiGraphicsExtractor's guiRenderState field; callers cast an extractor to this interface
 * to read it.
 */
package dev.dormerio.mc26_1.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiExtractorAccessor {
    @Accessor("guiRenderState")
    GuiRenderState dormerio$getGuiRenderState();
}
