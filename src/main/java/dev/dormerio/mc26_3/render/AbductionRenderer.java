/*
 * Turns an abduction sequence into depth-sorted draw batches and then writes their vertices.
 * prepareResources converts a UfoMesh into deduplicated vertices, faces and render-type groups,
 * and caches the result per mesh instance. prepare poses that model for the current state, culls
 * and sorts faces, adds the sampled beam quads and returns an immutable Frame. draw then emits
 * each batch to a VertexConsumer. Hull batches carry order 10, light batches 11 and the beam batch
 * 12, and each batch holds either mesh faces or beam quads, not both.
 */
package dev.dormerio.mc26_3.render;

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

public final class AbductionRenderer {

    /**
     * Texture for the beam batch; every beam vertex samples its centre UV of 0.5, 0.5.
     */
    private static final Identifier BLOB =
            Identifier.fromNamespaceAndPath("dormerio", "textures/effect/blob.png");

    /**
     * Written only inside the synchronized prepareResources and read without locking in prepare.
     * volatile makes the fully built Prepared visible to other threads.
     */
    private static volatile Prepared prepared;
    private AbductionRenderer() {}
    /**
     * Render types derived from one mesh material: a translucent body, a cutout solid (no-cull
     * when double-sided), and an emissive type that is null when the material has no emissive
     * texture.
     */
    private record Material(RenderType body, RenderType solid, RenderType emissive,
                             boolean doubleSided) {}
    /**
     * A mesh vertex paired with the joint of the face that referenced it; pose rotates joint-1
     * vertices with the engine.
     */
    private record ModelVertex(UfoMesh.Vertex source, int joint) {}
    /**
     * id is the face's index in Prepared.faces and indexes the per-frame visible and depth arrays;
     * a, b and c index Prepared.vertices.
     */
    private record Face(int id, int a, int b, int c, boolean doubleSided) {}
    /**
     * solid is null for emissive groups, which always draw with material.
     */
    private record Group(RenderType material, RenderType solid, Face[] faces, boolean emissive) {}
    private record Prepared(UfoMesh.Mesh mesh, ModelVertex[] vertices, Face[] faces,
                             List<Group> groups) {}
    /** Posed vertices are packed as six floats each: position x, y, z and normal x, y, z. */
    private record Posed(float[] vertices, boolean[] visible, ModelVertex[] source) {}
    /**
     * depth is the view-axis distance of the quad's centroid and is used only for sorting.
     */
    private record BeamQuad(AbductionGeometry.Quad quad, float depth) {}

    /**
     * Holds what one draw needs: posed mesh faces with beam null, or beam quads with posed and
     * faces null, plus a packed ARGB color and an order value exposed through order().
     */
    public static final class Batch {
        private final RenderType material;
        private final Posed posed;
        private final Face[] faces;
        private final int color;
        private final List<BeamQuad> beam;
        private final int order;

        private Batch(RenderType material, Posed posed, Face[] faces, int color,
                      List<BeamQuad> beam, int order) {
            this.material = material;
            this.posed = posed;
            this.faces = faces;
            this.color = color;
            this.beam = beam;
            this.order = order;
        }

        public RenderType material() { return material; }

        public int order() { return order; }
    }

    public record Frame(List<Batch> batches) {
        /**
         * Copying makes the frame's batch list immutable and independent of the caller's list.
         */
        public Frame { batches = List.copyOf(batches); }
    }

    /**
     * The early return compares mesh references, so an equal but distinct mesh instance causes a
     * rebuild.
     */
    public static synchronized void prepareResources(UfoMesh.Mesh mesh) {
        if (prepared != null && prepared.mesh == mesh) return;

        List<Material> materials = new ArrayList<>(mesh.materials().size());
        for (UfoMesh.Material material : mesh.materials()) {
            Identifier texture = Identifier.parse(material.textureId());
            RenderType body = RenderTypes.entityTranslucent(texture);
            RenderType solid = material.doubleSided() ? RenderTypes.entityCutoutNoCull(texture)
                    : RenderTypes.entityCutout(texture);
            // An empty emissive texture id means that material gets no emissive pass.
            RenderType emissive = material.emissiveTextureId().isEmpty() ? null
                    : RenderTypes.entityTranslucentEmissive(
                    Identifier.parse(material.emissiveTextureId()));
            materials.add(new Material(body, solid, emissive, material.doubleSided()));
        }

        // Keys are the joint and source vertex index packed into one long by index().
        Map<Long, Integer> indices = new HashMap<>();
        List<ModelVertex> vertices = new ArrayList<>(mesh.vertices().size());
        List<Face> faces = new ArrayList<>(mesh.faces().size());
        // Linked maps keep groups in first-seen material order, which is the order their batches
        // are later emitted.
        Map<RenderType, List<Face>> body = new LinkedHashMap<>();
        Map<RenderType, List<Face>> lights = new LinkedHashMap<>();
        Map<RenderType, RenderType> solids = new HashMap<>();
        for (UfoMesh.Face source : mesh.faces()) {
            Material material = materials.get(source.material());
            Face face = new Face(faces.size(),
                    index(source.a(), source.joint(), indices, vertices, mesh),
                    index(source.b(), source.joint(), indices, vertices, mesh),
                    index(source.c(), source.joint(), indices, vertices, mesh),
                    material.doubleSided());
            faces.add(face);
            body.computeIfAbsent(material.body(), key -> new ArrayList<>()).add(face);
            // When two materials yield the same body RenderType, their faces share one group and
            // the later solid mapping overwrites the earlier one.
            solids.put(material.body(), material.solid());
            if (material.emissive() != null) {
                lights.computeIfAbsent(material.emissive(), key -> new ArrayList<>()).add(face);
            }
        }

        // Body groups come first, then light groups, so a face with an emissive material appears
        // in one of each.
        List<Group> groups = new ArrayList<>(body.size() + lights.size());
        for (Map.Entry<RenderType, List<Face>> entry : body.entrySet()) {
            groups.add(new Group(entry.getKey(), solids.get(entry.getKey()),
                    entry.getValue().toArray(Face[]::new), false));
        }
        for (Map.Entry<RenderType, List<Face>> entry : lights.entrySet()) {
            groups.add(new Group(entry.getKey(), null,
                    entry.getValue().toArray(Face[]::new), true));
        }
        prepared = new Prepared(mesh, vertices.toArray(ModelVertex[]::new),
                faces.toArray(Face[]::new), List.copyOf(groups));
    }

    /** Deduplicates vertices per (joint, source index) pair. */
    private static int index(int source, int joint, Map<Long, Integer> indices,
                             List<ModelVertex> vertices, UfoMesh.Mesh mesh) {
        // The joint goes in the high 32 bits and the source index, masked to prevent sign
        // extension, in the low 32; for example, joint 1 and source 7 give 0x100000007. A source
        // vertex shared by faces of different joints therefore becomes two model vertices that are
        // posed separately.
        long key = ((long) joint << 32) | (source & 0xFFFFFFFFL);
        Integer known = indices.get(key);
        if (known != null) return known;
        int result = vertices.size();
        vertices.add(new ModelVertex(mesh.vertices().get(source), joint));
        indices.put(key, result);
        return result;
    }

    public static Frame prepare(AbductionSequence sequence, AbductionGeometry geometry,
                                AbductionSequence.State state, DormeRioConfig config,
                                Quaternionf cameraRotation, Vec3 cameraRelative) {
        // The local copy keeps one Prepared for the whole frame even if another thread replaces
        // the cache.
        prepareResources(sequence.mesh());
        Prepared model = prepared;
        // The axis onto which depth() projects camera-to-point offsets.
        Vector3f view = new Vector3f(0.0F, 0.0F, 1.0F).rotate(cameraRotation);
        List<Batch> batches = new ArrayList<>(model.groups.size() + 1);

        // Ship alpha in 0..1 maps to 0..255; for example, 0.5 gives round(127.5) = 128. Light
        // alpha is also scaled by abductionGlow, so glow 0.4 at alpha 0.5 gives 51.
        int hullAlpha = Math.clamp(Math.round(state.shipAlpha() * 255.0F), 0, 255);
        int lightAlpha = Math.clamp(
                Math.round(state.shipAlpha() * config.abductionGlow * 255.0F), 0, 255);
        // A fully transparent hull skips posing altogether, which also drops the light batches.
        if (hullAlpha > 0) {
            float[] positions = pose(model, state);
            boolean[] visible = new boolean[model.faces.length];
            float[] depths = new float[model.faces.length];
            for (Face face : model.faces) {
                int a = face.a * 6;
                int b = face.b * 6;
                int c = face.c * 6;
                // Double-sided faces are never culled; all other faces must face the camera.
                visible[face.id] = face.doubleSided || frontFacing(positions, a, b, c, cameraRelative);
                depths[face.id] = depth(
                        (positions[a] + positions[b] + positions[c]) / 3.0F,
                        (positions[a + 1] + positions[b + 1] + positions[c + 1]) / 3.0F,
                        (positions[a + 2] + positions[b + 2] + positions[c + 2]) / 3.0F,
                        view, cameraRelative);
            }
            Posed posed = new Posed(positions, visible, model.vertices);
            // Sorts faces by descending depth value.
            Comparator<Face> order = Comparator.comparingDouble(
                    (Face face) -> depths[face.id]).reversed();
            for (Group group : model.groups) {
                if (group.emissive && lightAlpha == 0) continue;
                // Cloned so that sorting never reorders the cached group array reused across
                // frames.
                Face[] faces = group.faces.clone();
                // An opaque hull draws with the cutout type and is left unsorted; translucent hull
                // groups and all light groups are sorted.
                if (hullAlpha < 255 || group.emissive) Arrays.sort(faces, order);
                // Lights OR abductionColor under lightAlpha in the top byte. The hull uses white,
                // so hullAlpha 128 gives 0x80FFFFFF and leaves the texture colour unchanged.
                int color = group.emissive ? (lightAlpha << 24) | config.abductionColor
                        : (hullAlpha << 24) | 0x00FFFFFF;
                // A fully opaque hull switches to the solid cutout type; any transparency, or an
                // emissive group, keeps the translucent type.
                RenderType material = group.emissive || hullAlpha != 255
                        ? group.material : group.solid;
                batches.add(new Batch(material, posed, faces, color,
                        null, group.emissive ? 11 : 10));
            }
        }

        List<BeamQuad> beam = new ArrayList<>();
        // Beam quads are sampled every frame, whatever the hull alpha.
        for (AbductionGeometry.Quad quad : geometry.sample(state, config)) {
            float depth = depth(
                    (quad.a().x() + quad.b().x() + quad.c().x() + quad.d().x()) * 0.25F,
                    (quad.a().y() + quad.b().y() + quad.c().y() + quad.d().y()) * 0.25F,
                    (quad.a().z() + quad.b().z() + quad.c().z() + quad.d().z()) * 0.25F,
                    view, cameraRelative);
            beam.add(new BeamQuad(quad, depth));
        }
        // No beam batch is added when sampling yields no quads. Its colour carries only
        // abductionColor because draw adds each vertex's alpha.
        if (!beam.isEmpty()) {
            beam.sort(Comparator.comparingDouble(BeamQuad::depth).reversed());
            batches.add(new Batch(RenderTypes.entityTranslucentEmissive(BLOB), null, null,
                    config.abductionColor, List.copyOf(beam), 12));
        }
        return new Frame(batches);
    }

    /**
     * Engine-joint vertices are first rotated by engineAngle around engineAxis through the engine
     * pivot. Every vertex is then scaled, rotated by tilt about X and then yaw about Y, and
     * translated to the ship position. Normals receive the rotations but not the scale or the
     * translation.
     */
    private static float[] pose(Prepared model, AbductionSequence.State state) {
        float[] result = new float[model.vertices.length * 6];
        UfoMesh.Point axis = model.mesh.engineAxis();
        UfoMesh.Point pivot = model.mesh.enginePivot();
        Quaternionf engineRotation = new Quaternionf().rotationAxis(state.engineAngle(),
                axis.x(), axis.y(), axis.z());
        Quaternionf shipRotation = new Quaternionf()
                .rotationY(state.shipYaw())
                .rotateX(state.shipTilt());
        Vector3f position = new Vector3f();
        Vector3f normal = new Vector3f();
        for (int i = 0; i < model.vertices.length; i++) {
            ModelVertex vertex = model.vertices[i];
            UfoMesh.Vertex source = vertex.source;
            position.set(source.x(), source.y(), source.z());
            normal.set(source.nx(), source.ny(), source.nz());
            // Joint 1 is the engine part, rotated around its pivot.
            if (vertex.joint == 1) {
                // Subtracting and then re-adding the pivot makes the rotation happen about the
                // pivot instead of the model origin.
                position.sub(pivot.x(), pivot.y(), pivot.z())
                        .rotate(engineRotation).add(pivot.x(), pivot.y(), pivot.z());
                normal.rotate(engineRotation);
            }
            position.mul(state.shipScale()).rotate(shipRotation)
                    .add(state.shipX(), state.shipY(), state.shipZ());
            normal.rotate(shipRotation);
            int index = i * 6;
            result[index] = position.x;
            result[index + 1] = position.y;
            result[index + 2] = position.z;
            result[index + 3] = normal.x;
            result[index + 4] = normal.y;
            result[index + 5] = normal.z;
        }
        return result;
    }

    /**
     * a, b and c are offsets into the packed array. The face normal is AB × AC, and a positive dot
     * product with the vector from a to the camera means the side on which a, b, c wind
     * counter-clockwise faces the camera. A zero result, from an edge-on or degenerate triangle,
     * counts as back-facing.
     */
    private static boolean frontFacing(float[] vertices, int a, int b, int c, Vec3 camera) {
        float abX = vertices[b] - vertices[a];
        float abY = vertices[b + 1] - vertices[a + 1];
        float abZ = vertices[b + 2] - vertices[a + 2];
        float acX = vertices[c] - vertices[a];
        float acY = vertices[c + 1] - vertices[a + 1];
        float acZ = vertices[c + 2] - vertices[a + 2];
        return (abY * acZ - abZ * acY) * (camera.x - vertices[a])
                + (abZ * acX - abX * acZ) * (camera.y - vertices[a + 1])
                + (abX * acY - abY * acX) * (camera.z - vertices[a + 2]) > 0.0;
    }

    /**
     * Signed distance of the point measured along view, computed as (camera − point) · view.
     */
    private static float depth(float x, float y, float z, Vector3f view, Vec3 camera) {
        return (float) ((camera.x - x) * view.x + (camera.y - y) * view.y
                + (camera.z - z) * view.z);
    }

    /**
     * Beam batches emit each quad's four corners as given; mesh batches skip faces culled in
     * prepare.
     */
    public static void draw(Batch batch, PoseStack.Pose pose, VertexConsumer output) {
        if (batch.beam != null) {
            for (BeamQuad value : batch.beam) {
                AbductionGeometry.Quad quad = value.quad;
                draw(quad.a(), batch.color, pose, output);
                draw(quad.b(), batch.color, pose, output);
                draw(quad.c(), batch.color, pose, output);
                draw(quad.d(), batch.color, pose, output);
            }
            return;
        }
        // Triangles are emitted as quads by repeating the last vertex.
        for (Face face : batch.faces) {
            // visible is indexed by face id and shared by every batch built from the same Posed.
            if (!batch.posed.visible[face.id]) continue;
            draw(face.a, batch, pose, output);
            draw(face.b, batch, pose, output);
            draw(face.c, batch, pose, output);
            draw(face.c, batch, pose, output);
        }
    }

    /**
     * Position and normal come from the posed array and UV from the original mesh vertex. The
     * overlay and light values are the same constants for every vertex.
     */
    private static void draw(int vertex, Batch batch, PoseStack.Pose pose, VertexConsumer output) {
        float[] vertices = batch.posed.vertices;
        int index = vertex * 6;
        UfoMesh.Vertex source = batch.posed.source[vertex].source;
        output.addVertex(pose, vertices[index], vertices[index + 1], vertices[index + 2])
                .setColor(batch.color)
                .setUv(source.u(), source.v())
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(pose, vertices[index + 3], vertices[index + 4], vertices[index + 5])
                .setUv3(0.0F, 0.0F);
    }

    /**
     * The geometry's per-vertex alpha goes in the top byte over the batch RGB; for example, alpha
     * 0.25 gives round(63.75) = 64, that is 0x40 << 24. Every beam vertex shares the centre UV and
     * an upward normal.
     */
    private static void draw(AbductionGeometry.Vertex vertex, int rgb,
                             PoseStack.Pose pose, VertexConsumer output) {
        int color = (Math.clamp(Math.round(vertex.alpha() * 255.0F), 0, 255) << 24) | rgb;
        output.addVertex(pose, vertex.x(), vertex.y(), vertex.z())
                .setColor(color)
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(pose, 0.0F, 1.0F, 0.0F)
                .setUv3(0.0F, 0.0F);
    }
}
