/*
 * Turns an abduction sequence state into sorted draw batches and writes them to a vertex consumer.
 * prepareResources converts a mesh once into render types, deduplicated vertices and face groups,
 * and caches the result in a volatile field. prepare poses that cached model each frame, culls and
 * depth-sorts its faces, samples and sorts the beam quads, and returns them as a Frame. draw then
 * emits the vertices of one batch. Each batch exposes its render type and an order value of 10 for
 * the hull, 11 for the glow and 12 for the beam.
 */
package dev.dormerio.mc26_1_2.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dormerio.core.AbductionGeometry;
import dev.dormerio.core.AbductionSequence;
import dev.dormerio.core.DormeRioConfig;
import dev.dormerio.core.UfoMesh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders the abduction ship mesh and its beam. */
public final class AbductionRenderer {
	private static final Identifier BLOB = Identifier.fromNamespaceAndPath("dormerio", "textures/effect/blob.png");
	/**
	 * This field is written under the class lock in prepareResources but read without the lock in
	 * prepare, so volatile makes a newly built record visible to other threads.
	 */
	private static volatile Prepared prepared;

	private AbductionRenderer() {}

	private record Material(RenderType body, RenderType solid, RenderType emissive, boolean doubleSided) {}
	/**
	 * A source vertex used under two different joints becomes two ModelVertex entries, because
	 * posing depends on the joint.
	 */
	private record ModelVertex(UfoMesh.Vertex source, int joint) {}
	/**
	 * a, b and c index Prepared.vertices. id is the face's position in Prepared.faces and indexes
	 * the per-face visible and depth arrays.
	 */
	private record Face(int id, int a, int b, int c, boolean doubleSided) {}
	private record Group(RenderType material, RenderType solid, Face[] faces, boolean emissive) {}
	private record Prepared(UfoMesh.Mesh mesh, ModelVertex[] vertices, Face[] faces, List<Group> groups) {}
	/**
	 * vertices holds six floats per model vertex: the posed x, y and z, followed by the normal x,
	 * y and z.
	 */
	private record Posed(float[] vertices, boolean[] visible, ModelVertex[] source) {}
	private record BeamQuad(AbductionGeometry.Quad quad, float depth) {}

	/** A set of faces or beam quads drawn with one render type, ordered by {@link #order()}. */
	public static final class Batch {
		private final RenderType material;
		private final Posed posed;
		private final Face[] faces;
		private final int color;
		/**
		 * A mesh batch has posed and faces set and beam null, while the beam batch is the reverse.
		 * The draw method checks beam first.
		 */
		private final List<BeamQuad> beam;
		private final int order;

		private Batch(
				final RenderType material,
				final Posed posed,
				final Face[] faces,
				final int color,
				final List<BeamQuad> beam,
				final int order) {
			this.material = material;
			this.posed = posed;
			this.faces = faces;
			this.color = color;
			this.beam = beam;
			this.order = order;
		}

		public RenderType material() {
			return material;
		}

		public int order() {
			return order;
		}
	}

	public record Frame(List<Batch> batches) {
		public Frame {
			// List.copyOf makes the frame's batch list unmodifiable and detached from the caller's
			// list.
			batches = List.copyOf(batches);
		}
	}

	/** Builds the render types and face groups for a mesh, once per mesh instance. */
	public static synchronized void prepareResources(final UfoMesh.Mesh mesh) {
		// This is an identity check, so a different Mesh instance with equal contents is prepared
		// again.
		if (prepared != null && prepared.mesh == mesh) return;
		final var materials = new ArrayList<Material>(mesh.materials().size());
		for (final var source : mesh.materials()) {
			final var texture = Identifier.parse(source.textureId());
			// Each material yields a translucent body type, a cutout type used when the ship is
			// fully opaque (no-cull when double-sided), and an emissive type only when
			// emissiveTextureId is non-empty.
			final RenderType body = RenderTypes.entityTranslucent(texture);
			final RenderType solid = source.doubleSided() ? RenderTypes.entityCutoutNoCull(texture)
					: RenderTypes.entityCutout(texture);
			final RenderType emissive = source.emissiveTextureId().isEmpty() ? null
					: RenderTypes.entityTranslucentEmissive(Identifier.parse(source.emissiveTextureId()));
			materials.add(new Material(body, solid, emissive, source.doubleSided()));
		}
		final var indices = new HashMap<Long, Integer>();
		final var vertices = new ArrayList<ModelVertex>(mesh.vertices().size());
		final var faces = new ArrayList<Face>(mesh.faces().size());
		// LinkedHashMap keeps the groups in the order their render type first appears among the
		// faces, so batch order is the same every frame.
		final var body = new LinkedHashMap<RenderType, List<Face>>();
		final var lights = new LinkedHashMap<RenderType, List<Face>>();
		// If several materials share a body render type, the last face processed decides its solid
		// type, because put overwrites the entry.
		final var solids = new HashMap<RenderType, RenderType>();
		for (final var source : mesh.faces()) {
			final var material = materials.get(source.material());
			// The id is taken before the add, so it always equals the face's index in faces.
			final var face = new Face(faces.size(), index(source.a(), source.joint(), indices, vertices, mesh),
					index(source.b(), source.joint(), indices, vertices, mesh),
					index(source.c(), source.joint(), indices, vertices, mesh), material.doubleSided);
			faces.add(face);
			body.computeIfAbsent(material.body, key -> new ArrayList<>()).add(face);
			solids.put(material.body, material.solid);
			if (material.emissive != null)
				lights.computeIfAbsent(material.emissive, key -> new ArrayList<>()).add(face);
		}
		// Body groups are added before emissive groups, so each glow batch follows the hull
		// batches in the frame.
		final var groups = new ArrayList<Group>(body.size() + lights.size());
		for (final var entry : body.entrySet())
			groups.add(new Group(entry.getKey(), solids.get(entry.getKey()), entry.getValue().toArray(Face[]::new),
					false));
		for (final var entry : lights.entrySet())
			groups.add(new Group(entry.getKey(), null, entry.getValue().toArray(Face[]::new), true));
		prepared = new Prepared(mesh, vertices.toArray(ModelVertex[]::new), faces.toArray(Face[]::new),
				List.copyOf(groups));
	}

	private static int index(final int source, final int joint, final Map<Long, Integer> indices,
			final List<ModelVertex> vertices, final UfoMesh.Mesh mesh) {
		// The key packs the joint into the high 32 bits and the source index into the low 32, and
		// the mask stops a sign extension. For example, joint 1 and source 5 give the key
		// 0x0000_0001_0000_0005.
		final long key = (long) joint << 32 | source & 0xffff_ffffL;
		final Integer known = indices.get(key);
		if (known != null) return known;
		final int result = vertices.size();
		vertices.add(new ModelVertex(mesh.vertices().get(source), joint));
		indices.put(key, result);
		return result;
	}

	/** Poses the ship and sorts its faces and the beam quads back to front. */
	public static Frame prepare(final AbductionSequence sequence, final AbductionGeometry geometry, final AbductionSequence.State state,
			final DormeRioConfig config, final Quaternionf cameraRotation, final Vec3 cameraRelative) {
		// Resources are rebuilt only when the sequence's mesh instance changes. The local copy
		// then keeps one model for the rest of this call.
		prepareResources(sequence.mesh());
		final var model = prepared;
		// view is the +Z axis turned by the camera rotation, and depth projects each
		// camera-to-point offset onto it.
		final var view = new Vector3f(0f, 0f, 1f).rotate(cameraRotation);
		final var batches = new ArrayList<Batch>(model.groups.size() + 1);
		// For example, a shipAlpha of 0.5 gives round(127.5) = 128. With abductionGlow at 0.4,
		// glowAlpha is round(51) = 51.
		final int shipAlpha = Math.clamp(Math.round(state.shipAlpha() * 255f), 0, 255);
		final int glowAlpha = Math.clamp(Math.round(state.shipAlpha() * config.abductionGlow * 255f), 0, 255);
		// At zero ship alpha the mesh is neither posed nor batched, but the beam below is still
		// sampled.
		if (shipAlpha > 0) {
			final float[] compact = pose(model, state);
			final var visible = new boolean[model.faces.length];
			final var sortDepth = new float[model.faces.length];
			for (final var face : model.faces) {
				final int a = face.a * 6;
				final int b = face.b * 6;
				final int c = face.c * 6;
				// Double-sided faces skip back-face culling and are always visible.
				visible[face.id] = face.doubleSided || frontFacing(compact, a, b, c, cameraRelative);
				// Faces are sorted by the depth of their triangle's centroid.
				sortDepth[face.id] = depth((compact[a] + compact[b] + compact[c]) / 3f,
						(compact[a + 1] + compact[b + 1] + compact[c + 1]) / 3f,
						(compact[a + 2] + compact[b + 2] + compact[c + 2]) / 3f, view, cameraRelative);
			}
			final var posed = new Posed(compact, visible, model.vertices);
			// The comparator is reversed, so faces with larger depth values come first.
			final Comparator<Face> order = Comparator.comparingDouble((Face face) -> sortDepth[face.id]).reversed();
			for (final var group : model.groups) {
				if (group.emissive && glowAlpha == 0) continue;
				// The clone keeps sorting from reordering the cached group arrays shared by every
				// frame.
				final var faces = group.faces.clone();
				// An opaque hull uses the cutout type and keeps the mesh order. Translucent hulls
				// and glow groups are sorted.
				if (shipAlpha < 255 || group.emissive) Arrays.sort(faces, order);
				// Glow takes the configured colour under glowAlpha. The hull is white under
				// shipAlpha, so an alpha of 128 gives 0x80ffffff.
				final int color = group.emissive ? glowAlpha << 24 | config.abductionColor : shipAlpha << 24 | 0x00ff_ffff;
				// A fully opaque hull switches to the cutout type, while partial alpha needs the
				// translucent type.
				final var material = !group.emissive && shipAlpha == 255 ? group.solid : group.material;
				batches.add(new Batch(material, posed, faces, color, null, group.emissive ? 11 : 10));
			}
		}
		final var beam = new ArrayList<BeamQuad>();
		// Each beam quad is sorted by the depth of the average of its four corners.
		for (final var quad : geometry.sample(state, config))
			beam.add(new BeamQuad(quad, depth((quad.a().x() + quad.b().x() + quad.c().x() + quad.d().x()) * .25f,
					(quad.a().y() + quad.b().y() + quad.c().y() + quad.d().y()) * .25f,
					(quad.a().z() + quad.b().z() + quad.c().z() + quad.d().z()) * .25f, view, cameraRelative)));
		if (!beam.isEmpty()) {
			beam.sort(Comparator.comparingDouble(BeamQuad::depth).reversed());
			// The beam batch uses the configured colour, and draw puts each vertex's own alpha
			// into the top byte.
			batches.add(new Batch(RenderTypes.entityTranslucentEmissive(BLOB), null, null, config.abductionColor,
					List.copyOf(beam), 12));
		}
		return new Frame(batches);
	}

	/**
	 * Joint 1 vertices are first rotated by engineAngle about engineAxis through the engine pivot.
	 * Every vertex is then scaled, turned by the hull rotation and moved to the ship position.
	 * Normals receive only the rotations.
	 */
	private static float[] pose(final Prepared model, final AbductionSequence.State state) {
		final var result = new float[model.vertices.length * 6];
		final var axis = model.mesh.engineAxis();
		final var pivot = model.mesh.enginePivot();
		final var engine = new Quaternionf().rotationAxis(state.engineAngle(), axis.x(), axis.y(), axis.z());
		// The rotation is yaw times tilt, so a vector is tilted about X first and then yawed about
		// Y.
		final var hull = new Quaternionf().rotationY(state.shipYaw()).rotateX(state.shipTilt());
		// These scratch vectors are reused for every vertex, so the loop allocates nothing per
		// vertex.
		final var point = new Vector3f();
		final var normal = new Vector3f();
		for (int i = 0; i < model.vertices.length; ++i) {
			final var vertex = model.vertices[i];
			final var source = vertex.source;
			point.set(source.x(), source.y(), source.z());
			normal.set(source.nx(), source.ny(), source.nz());
			if (vertex.joint == 1) {
				point.sub(pivot.x(), pivot.y(), pivot.z()).rotate(engine).add(pivot.x(), pivot.y(), pivot.z());
				normal.rotate(engine);
			}
			point.mul(state.shipScale()).rotate(hull).add(state.shipX(), state.shipY(), state.shipZ());
			normal.rotate(hull);
			final int offset = i * 6;
			result[offset] = point.x;
			result[offset + 1] = point.y;
			result[offset + 2] = point.z;
			result[offset + 3] = normal.x;
			result[offset + 4] = normal.y;
			result[offset + 5] = normal.z;
		}
		return result;
	}

	/**
	 * Takes the cross product of (b - a) and (c - a) and dots it with the offset from a to the
	 * camera. A positive result means the camera lies on the side the winding normal points to,
	 * and a zero result, as for a degenerate triangle or a camera in the plane, counts as not
	 * facing.
	 */
	private static boolean frontFacing(final float[] vertices, final int a, final int b, final int c,
			final Vec3 camera) {
		final var x1 = vertices[b] - vertices[a];
		final var y1 = vertices[b + 1] - vertices[a + 1];
		final var z1 = vertices[b + 2] - vertices[a + 2];
		final var x2 = vertices[c] - vertices[a];
		final var y2 = vertices[c + 1] - vertices[a + 1];
		final var z2 = vertices[c + 2] - vertices[a + 2];
		final double facing = (y1 * z2 - z1 * y2) * (camera.x - vertices[a])
				+ (z1 * x2 - x1 * z2) * (camera.y - vertices[a + 1])
				+ (x1 * y2 - y1 * x2) * (camera.z - vertices[a + 2]);
		return facing > 0d;
	}

	/**
	 * Returns the offset from the point to the camera, projected onto the view vector.
	 */
	private static float depth(final float x, final float y, final float z, final Vector3f view, final Vec3 camera) {
		return (float) ((camera.x - x) * view.x + (camera.y - y) * view.y + (camera.z - z) * view.z);
	}

	/**
	 * Writes four vertices per beam quad. For mesh faces it skips those culled in prepare, so a
	 * batch's vertex count depends on visibility.
	 */
	public static void draw(final Batch batch, final PoseStack.Pose pose, final VertexConsumer output) {
		if (batch.beam != null) {
			for (final var value : batch.beam) {
				final var quad = value.quad;
				draw(quad.a(), batch.color, pose, output);
				draw(quad.b(), batch.color, pose, output);
				draw(quad.c(), batch.color, pose, output);
				draw(quad.d(), batch.color, pose, output);
			}
			return;
		}
		for (final var face : batch.faces) {
			if (!batch.posed.visible[face.id]) continue;
			// Triangles are emitted as quads by repeating the last vertex.
			draw(face.a, batch, pose, output);
			draw(face.b, batch, pose, output);
			draw(face.c, batch, pose, output);
			draw(face.c, batch, pose, output);
		}
	}

	/**
	 * Position and normal come from the posed array, while UV comes from the unposed mesh vertex.
	 * Light is a fixed value, so the ship ignores world lighting.
	 */
	private static void draw(final int vertex, final Batch batch, final PoseStack.Pose pose, final VertexConsumer output) {
		final float[] compact = batch.posed.vertices;
		final int index = vertex * 6;
		final var source = batch.posed.source[vertex].source;
		output.addVertex(pose, compact[index], compact[index + 1], compact[index + 2])
				.setColor(batch.color)
				.setUv(source.u(), source.v())
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(15728880)
				.setNormal(pose, compact[index + 3], compact[index + 4], compact[index + 5]);
	}

	private static void draw(final AbductionGeometry.Vertex vertex, final int rgb, final PoseStack.Pose pose,
			final VertexConsumer output) {
		// For example, a vertex alpha of 0.25 gives round(63.75) = 64, so 0x40 goes into the top
		// byte above the RGB.
		final int color = Math.clamp(Math.round(vertex.alpha() * 255f), 0, 255) << 24 | rgb;
		output.addVertex(pose, vertex.x(), vertex.y(), vertex.z())
				.setColor(color)
				.setUv(.5f, .5f)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(15728880)
				.setNormal(pose, 0f, 1f, 0f);
	}
}
