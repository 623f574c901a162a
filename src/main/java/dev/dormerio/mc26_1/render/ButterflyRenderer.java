package dev.dormerio.mc26_1.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dormerio.core.ButterflySequence;
import dev.dormerio.core.DormeRioConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Turns the flock into quads: two wings per butterfly, hinged along its body and flapping, with an
 * optional glow halo and short trails. Everything is sorted back to front and drawn full-bright
 * with the blob texture, each wing taking one half of it.
 */
public final class ButterflyRenderer {
    private static final Identifier BLOB = Identifier.fromNamespaceAndPath("dormerio", "textures/effect/blob.png");
    /** Each trail step looks this far back in time. */
    private static final float TRAIL_STEP_SECONDS = 0.05F;

    private ButterflyRenderer() {
    }

    /** One frame's quads, already placed and sorted, so draw only writes vertices. */
    public static final class Frame {
        private final SortedQuads quads;

        private Frame(SortedQuads quads) {
            this.quads = quads;
        }
    }

    public static RenderType material() {
        return RenderTypes.entityTranslucentEmissive(BLOB);
    }

    public static Frame prepare(ButterflySequence sequence, float seconds, DormeRioConfig config, Quaternionf cameraRotation, Vec3 cameraRelative) {
        SortedQuads quads = new SortedQuads(cameraRotation, cameraRelative);
        List<ButterflySequence.Butterfly> flock = sequence.butterflies(seconds);
        // Quality sets how many earlier positions trail behind each butterfly, as for the dust.
        int trailSteps = config.butterflyTrails ? switch (config.quality) {
            case LOW -> 1;
            case MEDIUM -> 2;
            case HIGH -> 3;
        } : 0;
        List<List<ButterflySequence.Butterfly>> past = new ArrayList<>(trailSteps);
        for (int step = 1; step <= trailSteps; step++) {
            // Clamped at zero, so early in the effect several trail steps repeat the opening
            // position instead of asking for negative time. With 3 steps at 0.05 s, a butterfly at
            // 0.08 s samples 0.03, 0 and 0.
            past.add(sequence.butterflies(Math.max(0F, seconds - step * TRAIL_STEP_SECONDS)));
        }
        for (int i = 0; i < flock.size(); i++) {
            ButterflySequence.Butterfly butterfly = flock.get(i);
            // A butterfly this faint is skipped whole, so its trail and glow are skipped with it.
            if (butterfly.alpha() <= 0.001F) {
                continue;
            }
            float size = config.butterflySize * butterfly.scale();
            float alpha = butterfly.alpha() * config.butterflyOpacity;
            for (int step = 1; step <= trailSteps; step++) {
                // Index i must name the same butterfly in every sample, so each past list has to
                // match the current flock in size and order.
                ButterflySequence.Butterfly earlier = past.get(step - 1).get(i);
                if (earlier.alpha() > 0.001F) {
                    // Trails fade with age. With 3 steps the alpha factors are 0.3 × 3/4 = 0.225,
                    // then 0.15, then 0.075, and the puffs are 0.3 of the wing size.
                    billboard(quads, earlier, size * 0.3F, argb(config.butterflyColor, alpha * 0.3F * (1F - (float) step / (trailSteps + 1))));
                }
            }
            if (config.butterflyGlow > 0F) {
                // The halo grows and brightens with butterflyGlow. At 0.5 its radius is 1.7 × size
                // and its alpha is 0.175 × alpha.
                billboard(quads, butterfly, size * (1.2F + config.butterflyGlow), argb(config.butterflyColor, alpha * config.butterflyGlow * 0.35F));
            }
            wing(quads, butterfly, size, -1F, argb(config.butterflyColor, alpha));
            wing(quads, butterfly, size, 1F, argb(config.butterflyColor, alpha));
        }
        return new Frame(quads.sort());
    }

    public static void draw(Frame frame, PoseStack.Pose pose, VertexConsumer buffer) {
        frame.quads.draw(pose, buffer);
    }

    /**
     * One wing on the given side: its inner edge lies along the body (local Z), its outer edge is
     * lifted by the flap angle about that hinge, and the butterfly's yaw turns it to its heading.
     */
    private static void wing(SortedQuads quads, ButterflySequence.Butterfly butterfly, float size, float side, int color) {
        // Flap 0 lays the tip flat at side × size along X. Flap π/2 raises it straight up to size
        // along Y.
        float outX = side * size * (float) Math.cos(butterfly.flap());
        float outY = size * (float) Math.sin(butterfly.flap());
        // The hinge runs from -0.5 to 0.5 size along Z, and the tip edge runs from -0.4 to 0.6, so
        // the outer edge is shifted forward.
        float[][] corners = {{0F, 0F, -size * 0.5F}, {0F, 0F, size * 0.5F},
            {outX, outY, size * 0.6F}, {outX, outY, -size * 0.4F}};
        Quaternionf yaw = new Quaternionf().rotationY(butterfly.yaw());
        Vector3f corner = new Vector3f();
        float[] positions = new float[12];
        for (int i = 0; i < 4; i++) {
            corner.set(corners[i][0], corners[i][1], corners[i][2]).rotate(yaw)
                .add(butterfly.x(), butterfly.y(), butterfly.z());
            positions[i * 3] = corner.x;
            positions[i * 3 + 1] = corner.y;
            positions[i * 3 + 2] = corner.z;
        }
        // The hinge takes the blob's centre column and the tip its edge on this wing's side.
        float edge = side < 0F ? 0F : 1F;
        quads.add(positions, new float[] {0.5F, 1F, 0.5F, 0F, edge, 0F, edge, 1F}, new int[] {color, color, color, color});
    }

    private static void billboard(SortedQuads quads, ButterflySequence.Butterfly at, float radius, int color) {
        // Offsets give a camera-facing square 2 × radius across, with corners listed
        // counter-clockwise from bottom-left.
        float[] corners = quads.facing(at.x(), at.y(), at.z(), new float[] {-radius, -radius, radius, -radius, radius, radius, -radius, radius});
        quads.add(corners, new float[] {0F, 1F, 1F, 1F, 1F, 0F, 0F, 0F}, new int[] {color, color, color, color});
    }

    private static int argb(int rgb, float alpha) {
        // Alpha 0.5 gives 128. The clamp keeps alpha above 1 or below 0 out of the colour bits,
        // and any alpha already in rgb is discarded.
        return Math.clamp(Math.round(alpha * 255F), 0, 255) << 24 | (rgb & 0x00FF_FFFF);
    }
}
