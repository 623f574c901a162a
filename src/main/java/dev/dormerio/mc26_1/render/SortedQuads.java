package dev.dormerio.mc26_1.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Full-bright translucent quads collected for one frame and drawn back to front, like the
 * abduction beam. Shared by the supernova and butterfly renderers.
 */
final class SortedQuads {
    /** Four corners: positions as x, y, z triples, UVs as u, v pairs, one ARGB colour each. */
    private record Quad(float[] positions, float[] uvs, int[] colors, float depth) { }

    private final Vector3f view;
    private final Vector3f right;
    private final Vector3f up;
    private final Vec3 camera;
    private final List<Quad> quads = new ArrayList<>();

    SortedQuads(Quaternionf cameraRotation, Vec3 cameraRelative) {
        // The camera's forward axis; depth is measured along it from the camera, as in
        // AbductionRenderer.
        view = new Vector3f(0F, 0F, 1F).rotate(cameraRotation);
        // Right and up span the camera's plane, and facing offsets corners along them.
        right = new Vector3f(1F, 0F, 0F).rotate(cameraRotation);
        up = new Vector3f(0F, 1F, 0F).rotate(cameraRotation);
        camera = cameraRelative;
    }

    /**
     * The corners of a camera-facing quad around x, y, z: offsets holds four (right, up) pairs in
     * the camera's plane; the result is four x, y, z triples, ready for add.
     */
    float[] facing(float x, float y, float z, float[] offsets) {
        float[] positions = new float[12];
        for (int i = 0; i < 4; i++) {
            float sx = offsets[i * 2];
            float sy = offsets[i * 2 + 1];
            positions[i * 3] = x + right.x * sx + up.x * sy;
            positions[i * 3 + 1] = y + right.y * sx + up.y * sy;
            positions[i * 3 + 2] = z + right.z * sx + up.z * sy;
        }
        return positions;
    }

    void add(float[] positions, float[] uvs, int[] colors) {
        // The centroid of the four corners stands for the whole quad when sorting.
        float x = (positions[0] + positions[3] + positions[6] + positions[9]) * 0.25F;
        float y = (positions[1] + positions[4] + positions[7] + positions[10]) * 0.25F;
        float z = (positions[2] + positions[5] + positions[8] + positions[11]) * 0.25F;
        // Positions and camera share one frame, relative to the effect origin. The depth is the
        // dot product of (camera − centre) with the forward axis.
        float depth = (float) ((camera.x - x) * view.x + (camera.y - y) * view.y + (camera.z - z) * view.z);
        quads.add(new Quad(positions, uvs, colors, depth));
    }

    /** Farthest first; the sort is stable, so quads at one depth keep the order they were added. */
    SortedQuads sort() {
        quads.sort(Comparator.comparingDouble(Quad::depth).reversed());
        return this;
    }

    void draw(PoseStack.Pose pose, VertexConsumer buffer) {
        for (Quad quad : quads) {
            for (int i = 0; i < 4; i++) {
                buffer.addVertex(pose, quad.positions[i * 3], quad.positions[i * 3 + 1], quad.positions[i * 3 + 2])
                    .setColor(quad.colors[i])
                    .setUv(quad.uvs[i * 2], quad.uvs[i * 2 + 1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0x00F0_00F0)
                    .setNormal(pose, 0F, 1F, 0F);
            }
        }
    }
}
