/*
 * Mixin accessor interface that exposes GuiGraphicsExtractor's GuiRenderState to code that casts
 * an extractor to this interface.
 */
package dev.dormerio.mc26_3.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessor for the private guiRenderState field of GuiGraphicsExtractor. */
@Mixin(GuiGraphicsExtractor.class)
public interface GuiExtractorAccessor {

    @Accessor("guiRenderState") GuiRenderState dormerio$getGuiRenderState();
}
