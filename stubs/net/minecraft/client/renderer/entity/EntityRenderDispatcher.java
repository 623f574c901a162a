// Stand-in for Minecraft's EntityRenderDispatcher: extracts and submits entities (players only),
// hands out the player renderer, and is told of resource reloads.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final AvatarRenderer playerRenderer = new AvatarRenderer();

    /**
     * Ignores the player and gives one renderer for all, where the game picks one by the skin's
     * model, wide or slim.
     */
    public AvatarRenderer getPlayerRenderer(AbstractClientPlayer player) {
        return playerRenderer;
    }

    /** The stand-in world is lit by day everywhere: full block and sky light. */
    public int getPackedLightCoords(Entity entity, float partialTick) {
        return 0x00F0_00F0;
    }

    public EntityRenderState extractEntity(Entity entity, float partialTick) {
        if (entity instanceof AbstractClientPlayer player) {
            return playerRenderer.createRenderState(player, partialTick);
        }
        EntityRenderState state = new EntityRenderState();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        return state;
    }

    /** Draws the entity at x, y, z relative to the camera. */
    public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z,
            PoseStack pose, SubmitNodeCollector collector) {
        if (state instanceof AvatarRenderState avatar) {
            pose.pushPose();
            pose.translate(x, y, z);
            playerRenderer.submit(avatar, pose, collector);
            pose.popPose();
        }
    }

    public void onResourceManagerReload(ResourceManager manager) {
        System.out.println("  resources reloaded");
    }
}
