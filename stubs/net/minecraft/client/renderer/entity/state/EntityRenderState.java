// Stand-in for Minecraft's EntityRenderState: what extraction keeps of an entity for one frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
}
