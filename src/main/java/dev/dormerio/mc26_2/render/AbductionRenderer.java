/*
 * Turns a UFO mesh and an abduction animation state into per-frame draw batches and writes them to
 * a vertex consumer. prepareResources converts a mesh once into deduplicated vertices, triangles
 * and render-type groups, and caches the result until a different mesh instance arrives. prepare
 * poses every vertex for the current state, culls and depth-sorts the faces, and picks opaque or
 * translucent materials from the hull alpha. It then appends a back-to-front batch of beam quads.
 * draw emits one batch at a time, reading the posed arrays shared by all hull batches of the same
 * frame.
 */
package dev.dormerio.mc26_2.render;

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
     * Texture for every beam quad; beam vertices all sample its centre at UV 0.5, 0.5.
     */
    private static final Identifier BLOB = Identifier.fromNamespaceAndPath("dormerio", "textures/effect/blob.png");
    /**
     * Cached conversion of the last mesh; it is volatile so prepare can read it without the lock,
     * and it is written only inside synchronized prepareResources.
     */
    private static volatile Prepared prepared;

    private AbductionRenderer() {}

    /**
     * Holds either mesh faces with their posed vertices (beam null) or beam quads (posed and faces
     * null); draw tells them apart by the beam field. order is 10 for hull groups, 11 for emissive
     * groups and 12 for the beam.
     */
    public static final class Batch {

        private final RenderType material;
        private final Posed posed;
        private final Face[] faces;
        /**
         * ARGB colour for mesh vertices; for beam batches it is the tint that each beam vertex ORs
         * its own alpha into.
         */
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

        public RenderType material() {
            return material;
        }

        public int order() {
            return order;
        }
    }

    public record Frame(List<Batch> batches) {

        public Frame {
            // List.copyOf makes the frame's batch list unmodifiable and rejects null batches.
            batches = List.copyOf(batches);
        }
    }

    /**
     * The early return compares mesh identity, not equality, so a new mesh object always triggers
     * a rebuild; synchronization stops two callers from building at once.
     */
    public static synchronized void prepareResources(UfoMesh.Mesh mesh) {
        if (prepared != null && prepared.mesh == mesh) return;
        List<Material> materials = new ArrayList<>(mesh.materials().size());
        for (UfoMesh.Material material : mesh.materials()) {
            // Each source material yields a translucent body type, a cutout type (no-cull when
            // double sided) for a fully opaque hull, and an emissive type only when an emissive
            // texture id is non-empty.
            Identifier texture = Identifier.parse(material.textureId());
            RenderType body = RenderTypes.entityTranslucent(texture);
            RenderType solid = material.doubleSided() ? RenderTypes.entityCutoutNoCull(texture)
                    : RenderTypes.entityCutout(texture);
            RenderType emissive = material.emissiveTextureId().isEmpty() ? null
                    : RenderTypes.entityTranslucentEmissive(Identifier.parse(material.emissiveTextureId()));
            materials.add(new Material(body, solid, emissive, material.doubleSided()));
        }
        // Maps packed (joint, source index) keys to output vertex indices; see index.
        Map<Long, Integer> indices = new HashMap<>();
        List<ModelVertex> vertices = new ArrayList<>(mesh.vertices().size());
        List<Face> faces = new ArrayList<>(mesh.faces().size());
        // Linked maps keep groups in the order their materials first appear in the faces, which
        // becomes the batch order within a frame.
        Map<RenderType, List<Face>> body = new LinkedHashMap<>();
        Map<RenderType, List<Face>> lights = new LinkedHashMap<>();
        // Records the cutout counterpart of each body render type, so the Group built below can
        // switch to it.
        Map<RenderType, RenderType> solids = new HashMap<>();
        for (UfoMesh.Face source : mesh.faces()) {
            Material material = materials.get(source.material());
            // A face's id is its position in faces; prepare uses it to index the per-frame visible
            // and depth arrays.
            Face face = new Face(faces.size(),
                    index(source.a(), source.joint(), indices, vertices, mesh),
                    index(source.b(), source.joint(), indices, vertices, mesh),
                    index(source.c(), source.joint(), indices, vertices, mesh),
                    material.doubleSided());
            faces.add(face);
            body.computeIfAbsent(material.body(), key -> new ArrayList<>()).add(face);
            solids.put(material.body(), material.solid());
            // Faces with an emissive texture are listed twice: once in their body group and again
            // in a light group.
            if (material.emissive() != null) {
                lights.computeIfAbsent(material.emissive(), key -> new ArrayList<>()).add(face);
            }
        }
        // All body groups are added before any light group.
        List<Group> groups = new ArrayList<>(body.size() + lights.size());
        for (Map.Entry<RenderType, List<Face>> entry : body.entrySet()) {
            groups.add(new Group(entry.getKey(), solids.get(entry.getKey()),
                    entry.getValue().toArray(Face[]::new), false));
        }
        for (Map.Entry<RenderType, List<Face>> entry : lights.entrySet()) {
            groups.add(new Group(entry.getKey(), null, entry.getValue().toArray(Face[]::new), true));
        }
        // The cache is assigned only after everything is built, so readers of prepared never see a
        // partial model.
        prepared = new Prepared(mesh, vertices.toArray(ModelVertex[]::new), faces.toArray(Face[]::new), List.copyOf(groups));
    }

    // Vertices are deduplicated per (joint, source index) pair
    private static int index(int source, int joint, Map<Long, Integer> indices, List<ModelVertex> vertices,
                             UfoMesh.Mesh mesh) {
        // The joint goes in the high 32 bits and the source index in the low 32, masked as
        // unsigned. For example, joint 1 with source 7 gives 0x100000007, distinct from joint 0
        // with source 7, so a source vertex used by both hull and engine gets two copies.
        long key = ((long) joint << 32) | source & 0xffffffffL;
        Integer known = indices.get(key);
        if (known != null) return known;
        // New vertices are numbered in first-use order, so the returned index equals their
        // position in vertices.
        int result = vertices.size();
        vertices.add(new ModelVertex(mesh.vertices().get(source), joint));
        indices.put(key, result);
        return result;
    }

    /**
     * Builds one frame's batches; prepareResources runs first so the cache matches
     * sequence.mesh().
     */
    public static Frame prepare(AbductionSequence sequence, AbductionGeometry geometry, AbductionSequence.State state,
                                DormeRioConfig config, Quaternionf cameraRotation, Vec3 cameraRelative) {
        prepareResources(sequence.mesh());
        // The local copy pins one Prepared for the whole call even if another thread replaces the
        // cache meanwhile.
        Prepared model = prepared;
        // The camera's local +Z turned into world space; it is used only as the direction for
        // depth values.
        Vector3f view = new Vector3f(0.0F, 0.0F, 1.0F).rotate(cameraRotation);
        List<Batch> batches = new ArrayList<>(model.groups.size() + 1);
        // Alphas are scaled to 0..255 and clamped. For example, shipAlpha 0.5 gives 128 (127.5
        // rounded), and a glow of 0.5 on top gives lightAlpha 64 (63.75 rounded).
        int hullAlpha = Math.clamp(Math.round(state.shipAlpha() * 255.0F), 0, 255);
        int lightAlpha = Math.clamp(Math.round(state.shipAlpha() * config.abductionGlow * 255.0F), 0, 255);
        // With hull alpha 0 no vertices are posed, and the frame holds at most the beam batch.
        if (hullAlpha > 0) {
            float[] positions = pose(model, state);
            boolean[] visible = new boolean[model.faces.length];
            float[] depths = new float[model.faces.length];
            for (Face face : model.faces) {
                // Vertex indices times six give offsets into the packed position/normal array.
                int a = face.a * 6;
                int b = face.b * 6;
                int c = face.c * 6;
                // Double-sided faces are never culled; other faces stay visible only if their
                // front side faces the camera.
                visible[face.id] = face.doubleSided || frontFacing(positions, a, b, c, cameraRelative);
                // Depth is measured at the triangle's centroid.
                depths[face.id] = depth((positions[a] + positions[b] + positions[c]) / 3.0F,
                        (positions[a + 1] + positions[b + 1] + positions[c + 1]) / 3.0F,
                        (positions[a + 2] + positions[b + 2] + positions[c + 2]) / 3.0F,
                        view, cameraRelative);
            }
            Posed posed = new Posed(positions, visible, model.vertices);
            // Descending depth puts faces with the largest depth value first, for back-to-front
            // translucent drawing.
            Comparator<Face> order = Comparator.<Face>comparingDouble(face -> depths[face.id]).reversed();
            for (Group group : model.groups) {
                // Light groups are dropped when their alpha rounds to zero.
                if (group.emissive && lightAlpha == 0) continue;
                // The group array is cloned so that sorting never reorders the cached group.
                Face[] faces = group.faces.clone();
                // Sorting is skipped only for hull groups of a fully opaque ship, which switch to
                // the cutout material below.
                if (hullAlpha < 255 || group.emissive) Arrays.sort(faces, order);
                // Hull colour is white with the hull alpha, so the texture shows unchanged. Light
                // colour is the configured tint with the light alpha; for example, alpha 64 with
                // tint 0x33ccff gives 0x4033ccff.
                int color = group.emissive ? (lightAlpha << 24) | config.abductionColor : (hullAlpha << 24) | 0xffffff;
                // Only non-emissive groups of a fully opaque hull use the cutout type; every other
                // group keeps its translucent or emissive type.
                RenderType material = !group.emissive && hullAlpha == 255 ? group.solid : group.material;
                batches.add(new Batch(material, posed, faces, color, null, group.emissive ? 11 : 10));
            }
        }
        List<BeamQuad> beam = new ArrayList<>();
        // Beam quads are sampled regardless of hull alpha, and each is tagged with the depth of
        // its four-corner centre.
        for (AbductionGeometry.Quad quad : geometry.sample(state, config)) {
            float depth = depth((quad.a().x() + quad.b().x() + quad.c().x() + quad.d().x()) * 0.25F,
                    (quad.a().y() + quad.b().y() + quad.c().y() + quad.d().y()) * 0.25F,
                    (quad.a().z() + quad.b().z() + quad.c().z() + quad.d().z()) * 0.25F,
                    view, cameraRelative);
            beam.add(new BeamQuad(quad, depth));
        }
        // An empty sample adds no beam batch at all.
        if (!beam.isEmpty()) {
            beam.sort(Comparator.comparingDouble(BeamQuad::depth).reversed());
            batches.add(new Batch(RenderTypes.entityTranslucentEmissive(BLOB), null, null, config.abductionColor, List.copyOf(beam), 12));
        }
        return new Frame(batches);
    }

    // Each posed vertex occupies six floats: position xyz followed by normal xyz
    private static float[] pose(Prepared model, AbductionSequence.State state) {
        float[] result = new float[model.vertices.length * 6];
        UfoMesh.Point axis = model.mesh.engineAxis();
        UfoMesh.Point pivot = model.mesh.enginePivot();
        // The engine rotation turns joint-1 vertices by engineAngle about the engine axis through
        // the pivot. The ship rotation applies the tilt about X first and then the yaw about Y.
        Quaternionf engineRotation = new Quaternionf().rotationAxis(state.engineAngle(), axis.x(), axis.y(), axis.z());
        Quaternionf shipRotation = new Quaternionf().rotationY(state.shipYaw()).rotateX(state.shipTilt());
        // Two scratch vectors are reused for every vertex instead of allocating one per vertex.
        Vector3f position = new Vector3f();
        Vector3f normal = new Vector3f();
        for (int i = 0; i < model.vertices.length; ++i) {
            ModelVertex vertex = model.vertices[i];
            UfoMesh.Vertex source = vertex.source;
            position.set(source.x(), source.y(), source.z());
            normal.set(source.nx(), source.ny(), source.nz());
            // Only joint 1 moves with the engine; any other joint value is posed as rigid hull.
            if (vertex.joint == 1) {
                position.sub(pivot.x(), pivot.y(), pivot.z()).rotate(engineRotation).add(pivot.x(), pivot.y(), pivot.z());
                normal.rotate(engineRotation);
            }
            // The order is scale about the model origin, then rotate, then move to the ship
            // position; normals are rotated but never scaled.
            position.mul(state.shipScale()).rotate(shipRotation).add(state.shipX(), state.shipY(), state.shipZ());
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
     * Takes the cross product AB × AC as the face normal and tests whether the camera lies on its
     * positive side, so a triangle wound counter-clockwise as seen from the camera counts as
     * front. A zero result, from a camera in the face plane or a degenerate triangle, counts as
     * back.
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
                + (abX * acY - abY * acX) * (camera.z - vertices[a + 2]) > 0.0D;
    }

    /**
     * Projects the vector from the point to the camera onto view; prepare sorts larger values
     * first.
     */
    private static float depth(float x, float y, float z, Vector3f view, Vec3 camera) {
        return (float) ((camera.x - x) * view.x + (camera.y - y) * view.y + (camera.z - z) * view.z);
    }

    /**
     * Beam batches write four corners per quad; mesh batches skip faces culled in this frame.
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
        for (Face face : batch.faces) {
            if (!batch.posed.visible[face.id]) continue;
            // Triangles are emitted as degenerate quads
            draw(face.a, batch, pose, output);
            draw(face.b, batch, pose, output);
            draw(face.c, batch, pose, output);
            // The fourth corner repeats c, so every face still supplies exactly four vertices.
            draw(face.c, batch, pose, output);
        }
    }

    /**
     * Position and normal come from the posed array, and UV from the vertex's source mesh data.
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
                .setNormal(pose, vertices[index + 3], vertices[index + 4], vertices[index + 5]);
    }

    /**
     * Each beam vertex supplies its own alpha, clamped to 0..255 and placed above the tint; for
     * example, alpha 0.2 gives 51 (0x33) in the top byte. The normal always points straight up.
     */
    private static void draw(AbductionGeometry.Vertex vertex, int rgb, PoseStack.Pose pose, VertexConsumer output) {
        int color = (Math.clamp(Math.round(vertex.alpha() * 255.0F), 0, 255) << 24) | rgb;
        output.addVertex(pose, vertex.x(), vertex.y(), vertex.z())
                .setColor(color)
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    /**
     * emissive is null when the source material has no emissive texture.
     */
    private record Material(RenderType body, RenderType solid, RenderType emissive, boolean doubleSided) {}

    /**
     * Joint 1 marks engine vertices that pose rotates about the engine pivot.
     */
    private record ModelVertex(UfoMesh.Vertex source, int joint) {}

    /**
     * a, b and c index the prepared vertices; id indexes faces and the per-frame visible and depth
     * arrays.
     */
    private record Face(int id, int a, int b, int c, boolean doubleSided) {}

    /**
     * solid is null for emissive groups, which never use it.
     */
    private record Group(RenderType material, RenderType solid, Face[] faces, boolean emissive) {}

    private record Prepared(UfoMesh.Mesh mesh, ModelVertex[] vertices, Face[] faces, List<Group> groups) {}

    /**
     * vertices holds six floats per prepared vertex, and visible is indexed by face id.
     */
    private record Posed(float[] vertices, boolean[] visible, ModelVertex[] source) {}

    private record BeamQuad(AbductionGeometry.Quad quad, float depth) {}
}
