// Stand-in for Minecraft's LevelRenderState: the extracted state of one frame of the level.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
