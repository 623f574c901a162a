// Stand-in for Minecraft's PlayerModel: the head, body, arms and legs as boxes, in model space
// (pixels over 16, +Y down, the feet at 1.5), turned by the head's yaw from setupAnim.
package net.minecraft.client.model.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PlayerModel {
    /** Each part: pivot x, y, z, then box origin x, y, z and size x, y, z, all in pixels. */
    private static final float[][] PARTS = {
            {0, 0, 0, -4, -8, -4, 8, 8, 8},
            {0, 0, 0, -4, 0, -2, 8, 12, 4},
            {-5, 2, 0, -3, -2, -2, 4, 12, 4},
            {5, 2, 0, -1, -2, -2, 4, 12, 4},
            {-1.9f, 12, 0, -2, 0, -2, 4, 12, 4},
            {1.9f, 12, 0, -2, 0, -2, 4, 12, 4}};
    /** Box faces as corner indices (bit 0: x, bit 1: y, bit 2: z) with their outward normals. */
    private static final int[][] FACES = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3},
            {0, 4, 6, 2}, {1, 3, 7, 5}};
    private static final float[][] NORMALS = {{0, 0, -1}, {0, 0, 1}, {0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {1, 0, 0}};

    private float headYaw;

    /** Turns the head by the state's yaw relative to the body (degrees, as the game stores it). */
    public void setupAnim(AvatarRenderState state) {
        headYaw = (float) Math.toRadians(-state.yRot);
    }

    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        for (int part = 0; part < PARTS.length; part++) {
            float[] p = PARTS[part];
            Quaternionf rotation = new Quaternionf().rotationY(part == 0 ? headYaw : 0f);
            for (int face = 0; face < FACES.length; face++) {
                Vector3f normal = new Vector3f(NORMALS[face][0], NORMALS[face][1], NORMALS[face][2]).rotate(rotation);
                for (int i = 0; i < 4; i++) {
                    int corner = FACES[face][i];
                    Vector3f local = new Vector3f(p[3] + ((corner & 1) != 0 ? p[6] : 0),
                            p[4] + ((corner & 2) != 0 ? p[7] : 0), p[5] + ((corner & 4) != 0 ? p[8] : 0)).rotate(rotation);
                    // Each face spans the whole texture, not a skin region.
                    buffer.addVertex(pose.last(), (p[0] + local.x) / 16f, (p[1] + local.y) / 16f, (p[2] + local.z) / 16f)
                            .setColor(0xFFFFFFFF)
                            .setUv(i == 1 || i == 2 ? 1f : 0f, i >= 2 ? 1f : 0f)
                            .setOverlay(overlay)
                            .setLight(light)
                            .setNormal(pose.last(), normal.x, normal.y, normal.z);
                }
            }
        }
    }
}
