package dev.dormerio.mc26_1_2.render;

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
 * Full-bright translucent quads gathered for one frame and drawn back to front, as the abduction
 * beam is. The supernova and butterfly renderers share it.
 */
final class SortedQuads {
	/** Four corners: x, y, z triples for the positions, u, v pairs for the UVs, an ARGB colour each. */
	private record Quad(float[] positions, float[] uvs, int[] colors, float depth) {}

	/**
	 * Axes of the camera's rotation. facing places corners along right and up, and add measures
	 * depth along view.
	 */
	private final Vector3f view;
	private final Vector3f right;
	private final Vector3f up;
	private final Vec3 camera;
	private final List<Quad> quads = new ArrayList<>();

	SortedQuads(final Quaternionf cameraRotation, final Vec3 cameraRelative) {
		// Depth is measured from the camera along its forward axis, as AbductionRenderer does.
		view = new Vector3f(0f, 0f, 1f).rotate(cameraRotation);
		right = new Vector3f(1f, 0f, 0f).rotate(cameraRotation);
		up = new Vector3f(0f, 1f, 0f).rotate(cameraRotation);
		// The camera relative to the effect origin. Quad positions must use that origin too, or
		// the depths are wrong.
		camera = cameraRelative;
	}

	/**
	 * Places a camera-facing quad around x, y, z: offsets are four (right, up) pairs in the camera's
	 * plane, and the result four x, y, z triples for add.
	 */
	float[] facing(final float x, final float y, final float z, final float[] offsets) {
		final var positions = new float[12];
		for (int i = 0; i < 4; i++) {
			final float sx = offsets[i * 2];
			final float sy = offsets[i * 2 + 1];
			// Centre plus sx along right and sy along up. Offsets (r, r) put the corner r to the
			// right of and r above the centre on screen.
			positions[i * 3] = x + right.x * sx + up.x * sy;
			positions[i * 3 + 1] = y + right.y * sx + up.y * sy;
			positions[i * 3 + 2] = z + right.z * sx + up.z * sy;
		}
		return positions;
	}

	void add(final float[] positions, final float[] uvs, final int[] colors) {
		// Depth is taken at the mean of the corners. Corner y values of 0, 0, 2, 2 give 1.
		final float x = (positions[0] + positions[3] + positions[6] + positions[9]) * .25f;
		final float y = (positions[1] + positions[4] + positions[7] + positions[10]) * .25f;
		final float z = (positions[2] + positions[5] + positions[8] + positions[11]) * .25f;
		// The centre-to-camera offset along view. A centre at the origin, a camera at (0, 0, 5)
		// and a view of (0, 0, 1) give 5.
		final float depth = (float) ((camera.x - x) * view.x + (camera.y - y) * view.y + (camera.z - z) * view.z);
		// The arrays are kept as given, so a caller must not reuse them after add.
		quads.add(new Quad(positions, uvs, colors, depth));
	}

	/** Farthest first; the sort is stable, so quads at one depth keep the order they came in. */
	SortedQuads sort() {
		quads.sort(Comparator.comparingDouble(Quad::depth).reversed());
		return this;
	}

	void draw(final PoseStack.Pose pose, final VertexConsumer buffer) {
		// Drawn in list order, which is back to front only after sort. 0x00f0_00f0 sets block and
		// sky light to their maximum.
		for (final var quad : quads)
			for (int i = 0; i < 4; i++)
				buffer.addVertex(pose, quad.positions[i * 3], quad.positions[i * 3 + 1], quad.positions[i * 3 + 2])
						.setColor(quad.colors[i])
						.setUv(quad.uvs[i * 2], quad.uvs[i * 2 + 1])
						.setOverlay(OverlayTexture.NO_OVERLAY)
						.setLight(0x00f0_00f0)
						.setNormal(pose, 0f, 1f, 0f);
	}
}
