/*
 * Exposes the guiRenderState field of GuiGraphicsExtractor through a generated getter, giving
 * other code direct access to the GUI render state.
 */
package dev.dormerio.mc26_2.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiExtractorAccessor {

    @Accessor("guiRenderState")
    GuiRenderState dormerio$getGuiRenderState();
}
