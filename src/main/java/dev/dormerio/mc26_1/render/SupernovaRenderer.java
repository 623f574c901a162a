package dev.dormerio.mc26_1.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dormerio.core.DormeRioConfig;
import dev.dormerio.core.SupernovaGeometry;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Turns the supernova's sparks, core and shock ring into camera-facing billboards, sorted back to
 * front and drawn full-bright with the blob texture.
 */
public final class SupernovaRenderer {
    private static final Identifier BLOB = Identifier.fromNamespaceAndPath("dormerio", "textures/effect/blob.png");

    private SupernovaRenderer() {
    }

    /** One frame's billboards, already placed and sorted, so draw only writes vertices. */
    public static final class Frame {
        private final SortedQuads quads;

        private Frame(SortedQuads quads) {
            this.quads = quads;
        }
    }

    public static RenderType material() {
        return RenderTypes.entityTranslucentEmissive(BLOB);
    }

    public static Frame prepare(SupernovaGeometry geometry, float seconds, DormeRioConfig config, Quaternionf cameraRotation, Vec3 cameraRelative) {
        SortedQuads quads = new SortedQuads(cameraRotation, cameraRelative);
        // The quads are sampled fresh for each frame at the effect's age.
        for (SupernovaGeometry.Quad quad : geometry.sample(seconds, config)) {
            // Corners keep a, b, c, d order, which becomes the vertex order drawn.
            SupernovaGeometry.Vertex[] corners = {quad.a(), quad.b(), quad.c(), quad.d()};
            // Each quad's corners are offsets in the camera's right/up plane around its centre.
            float[] offsets = new float[8];
            float[] uvs = new float[8];
            int[] colors = new int[4];
            for (int i = 0; i < 4; i++) {
                SupernovaGeometry.Vertex corner = corners[i];
                offsets[i * 2] = corner.x();
                offsets[i * 2 + 1] = corner.y();
                uvs[i * 2] = corner.u();
                uvs[i * 2 + 1] = corner.v();
                colors[i] = corner.color();
            }
            // The centre is an offset from the effect origin. The corners are placed in the
            // camera's plane around it, so each billboard faces the camera from any angle.
            quads.add(quads.facing(quad.center().x(), quad.center().y(), quad.center().z(), offsets), uvs, colors);
        }
        // Sorting happens only after every quad has been added, because add computes depth but
        // does not order.
        return new Frame(quads.sort());
    }

    public static void draw(Frame frame, PoseStack.Pose pose, VertexConsumer buffer) {
        frame.quads.draw(pose, buffer);
    }
}
