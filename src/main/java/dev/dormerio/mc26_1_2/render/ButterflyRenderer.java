package dev.dormerio.mc26_1_2.render;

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
 * Draws the flock: each butterfly is two wings hinged along its body and flapping, with a glow halo
 * and short trails when the config asks for them, all back to front, full-bright, with the blob
 * texture (each wing takes one half of it).
 */
public final class ButterflyRenderer {
	private static final Identifier BLOB = Identifier.fromNamespaceAndPath("dormerio", "textures/effect/blob.png");
	/** How far back in time each trail step looks. */
	private static final float TRAIL_STEP_SECONDS = .05f;
	private ButterflyRenderer() {}

	/** One frame's quads, placed and sorted, so draw only writes their vertices. */
	public static final class Frame {
		private final SortedQuads quads;

		private Frame(final SortedQuads quads) {
			this.quads = quads;
		}
	}

	/** Full-bright and translucent, with the blob texture. */
	public static RenderType material() {
		return RenderTypes.entityTranslucentEmissive(BLOB);
	}

	public static Frame prepare(final ButterflySequence sequence, final float seconds, final DormeRioConfig config,
			final Quaternionf cameraRotation, final Vec3 cameraRelative) {
		final var quads = new SortedQuads(cameraRotation, cameraRelative);
		final List<ButterflySequence.Butterfly> flock = sequence.butterflies(seconds);
		// As for the dust, quality sets how many earlier positions trail each butterfly.
		final int trailSteps = config.butterflyTrails ? switch (config.quality) {
			case LOW -> 1;
			case MEDIUM -> 2;
			case HIGH -> 3;
		} : 0;
		final var past = new ArrayList<List<ButterflySequence.Butterfly>>(trailSteps);
		for (int step = 1; step <= trailSteps; step++)
			past.add(sequence.butterflies(Math.max(0f, seconds - step * TRAIL_STEP_SECONDS)));
		for (int i = 0; i < flock.size(); i++) {
			final var butterfly = flock.get(i);
			// A nearly invisible butterfly is skipped whole, with its trail and glow.
			if (butterfly.alpha() <= .001f) continue;
			final float size = config.butterflySize * butterfly.scale();
			final float alpha = butterfly.alpha() * config.butterflyOpacity;
			for (int step = 1; step <= trailSteps; step++) {
				// Index i must name the same butterfly in every sample, and every sample must be
				// at least as long as flock.
				final var earlier = past.get(step - 1).get(i);
				// A trail is a third of the size and fades with each step. With three steps, its
				// alpha is 0.3 times 0.75, 0.5 and 0.25 of the butterfly's.
				if (earlier.alpha() > .001f)
					billboard(quads, earlier, size * .3f,
							argb(config.butterflyColor, alpha * .3f * (1f - (float) step / (trailSteps + 1))));
			}
			// The glow grows with butterflyGlow. A value of 0.5 gives a radius of 1.7 times size
			// and 0.175 times the alpha.
			if (config.butterflyGlow > 0f)
				billboard(quads, butterfly, size * (1.2f + config.butterflyGlow),
						argb(config.butterflyColor, alpha * config.butterflyGlow * .35f));
			// Sides -1 and 1 mirror the two wings about the body.
			wing(quads, butterfly, size, -1f, argb(config.butterflyColor, alpha));
			wing(quads, butterfly, size, 1f, argb(config.butterflyColor, alpha));
		}
		return new Frame(quads.sort());
	}

	public static void draw(final Frame frame, final PoseStack.Pose pose, final VertexConsumer buffer) {
		frame.quads.draw(pose, buffer);
	}

	/**
	 * One wing on the given side: its inner edge lies along the body (local Z), its outer edge is
	 * raised by the flap angle about that hinge, and the butterfly's yaw turns it to its heading.
	 */
	private static void wing(final SortedQuads quads, final ButterflySequence.Butterfly butterfly, final float size,
			final float side, final int color) {
		// The flap lifts the outer edge. Flap 0 lays it flat, size out to the side; flap pi/2
		// points it straight up.
		final float outX = side * size * (float) Math.cos(butterfly.flap());
		final float outY = size * (float) Math.sin(butterfly.flap());
		final float[][] corners = {{0f, 0f, -size * .5f}, {0f, 0f, size * .5f}, {outX, outY, size * .6f},
				{outX, outY, -size * .4f}};
		final var yaw = new Quaternionf().rotationY(butterfly.yaw());
		final var corner = new Vector3f();
		final var positions = new float[12];
		// Each corner turns about the hinge's own origin before moving to the butterfly, so yaw
		// turns the wing in place.
		for (int i = 0; i < 4; i++) {
			corner.set(corners[i][0], corners[i][1], corners[i][2]).rotate(yaw)
					.add(butterfly.x(), butterfly.y(), butterfly.z());
			positions[i * 3] = corner.x;
			positions[i * 3 + 1] = corner.y;
			positions[i * 3 + 2] = corner.z;
		}
		// The hinge takes the blob's centre column, the tip its edge on this wing's side.
		final float edge = side < 0f ? 0f : 1f;
		quads.add(positions, new float[] {.5f, 1f, .5f, 0f, edge, 0f, edge, 1f}, new int[] {color, color, color, color});
	}

	private static void billboard(final SortedQuads quads, final ButterflySequence.Butterfly at, final float radius,
			final int color) {
		final float[] corners = quads.facing(at.x(), at.y(), at.z(),
				new float[] {-radius, -radius, radius, -radius, radius, radius, -radius, radius});
		// The billboard takes the whole texture, where a wing takes half.
		quads.add(corners, new float[] {0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f}, new int[] {color, color, color, color});
	}

	private static int argb(final int rgb, final float alpha) {
		// Alpha is clamped to a byte, and the input's own top byte is dropped. An alpha of 0.5
		// rounds to 128, giving 0x80 over the RGB.
		return Math.clamp(Math.round(alpha * 255f), 0, 255) << 24 | rgb & 0x00ff_ffff;
	}
}
