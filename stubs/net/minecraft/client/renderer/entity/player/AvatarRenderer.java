// Stand-in for Minecraft's AvatarRenderer: turns a player into its render state and draws its model
// with its skin.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;

public class AvatarRenderer {
    private final PlayerModel model = new PlayerModel();

    public AvatarRenderState createRenderState(AbstractClientPlayer player, float partialTick) {
        AvatarRenderState state = new AvatarRenderState();
        state.x = player.getX();
        state.y = player.getY();
        state.z = player.getZ();
        state.bodyRot = player.yBodyRot;
        // Unlike the game, partialTick is ignored and the head-minus-body yaw is not wrapped into
        // -180..180, so a body at 170 and a head at -170 give -340 here.
        state.yRot = player.yHeadRot - player.yBodyRot;
        state.skin = player.getSkinTexture();
        return state;
    }

    public PlayerModel getModel() {
        return model;
    }

    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin;
    }

    /** As the game draws a living entity: turned by the body's yaw, then flipped into model space. */
    public void submit(AvatarRenderState state, PoseStack pose, SubmitNodeCollector collector) {
        pose.pushPose();
        pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0F - state.bodyRot)));
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0, -1.501, 0.0);
        model.setupAnim(state);
        PoseStack modelPose = new PoseStack();
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(state.skin), (entry, buffer) -> {
            modelPose.last().pose().set(entry.pose());
            modelPose.last().normal().set(entry.normal());
            // Light is fixed at full brightness, whereas the game passes the light packed into the
            // render state.
            model.renderToBuffer(modelPose, buffer, 0x00F0_00F0, OverlayTexture.NO_OVERLAY);
        });
        pose.popPose();
    }
}
