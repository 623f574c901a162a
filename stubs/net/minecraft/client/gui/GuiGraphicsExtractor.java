// Stand-in for Minecraft's GuiGraphicsExtractor: holds the GUI render state that an accessor reads.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.state.gui.GuiRenderState;

public class GuiGraphicsExtractor {
    private final GuiRenderState guiRenderState = new GuiRenderState();
}
