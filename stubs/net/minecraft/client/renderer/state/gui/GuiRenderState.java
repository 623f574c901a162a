// Stand-in for Minecraft's GuiRenderState.
package net.minecraft.client.renderer.state.gui;

public class GuiRenderState {
}
