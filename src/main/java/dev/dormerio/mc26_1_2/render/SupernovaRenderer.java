package dev.dormerio.mc26_1_2.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dormerio.core.DormeRioConfig;
import dev.dormerio.core.SupernovaGeometry;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Draws the supernova's sparks, core and shock ring as camera-facing billboards, back to front. */
public final class SupernovaRenderer {
	private static final Identifier BLOB = Identifier.fromNamespaceAndPath("dormerio", "textures/effect/blob.png");
	private SupernovaRenderer() {}

	/** One frame's billboards, placed and sorted, so draw only writes their vertices. */
	public static final class Frame {
		private final SortedQuads quads;

		/**
		 * Private, so that only prepare makes a Frame, and prepare always sorts first.
		 */
		private Frame(final SortedQuads quads) {
			this.quads = quads;
		}
	}

	/** Full-bright and translucent, with the blob texture. */
	public static RenderType material() {
		return RenderTypes.entityTranslucentEmissive(BLOB);
	}

	public static Frame prepare(final SupernovaGeometry geometry, final float seconds, final DormeRioConfig config,
			final Quaternionf cameraRotation, final Vec3 cameraRelative) {
		// A new collector for every frame, since its depths hold only for this frame's camera.
		final var quads = new SortedQuads(cameraRotation, cameraRelative);
		for (final var quad : geometry.sample(seconds, config)) {
			final SupernovaGeometry.Vertex[] corners = {quad.a(), quad.b(), quad.c(), quad.d()};
			// The corners are offsets around the quad's centre, in the camera's right/up plane.
			final var offsets = new float[8];
			// Fresh arrays for each quad, since SortedQuads stores the references it is given.
			final var uvs = new float[8];
			final var colors = new int[4];
			for (int i = 0; i < 4; i++) {
				offsets[i * 2] = corners[i].x();
				offsets[i * 2 + 1] = corners[i].y();
				uvs[i * 2] = corners[i].u();
				uvs[i * 2 + 1] = corners[i].v();
				colors[i] = corners[i].color();
			}
			// facing places the corners around the centre before add takes their depth.
			quads.add(quads.facing(quad.center().x(), quad.center().y(), quad.center().z(), offsets), uvs, colors);
		}
		return new Frame(quads.sort());
	}

	/**
	 * Vertex writes only; placement and order were settled in prepare.
	 */
	public static void draw(final Frame frame, final PoseStack.Pose pose, final VertexConsumer buffer) {
		frame.quads.draw(pose, buffer);
	}
}
