/*
 * Turns a UFO mesh and the current abduction state into ordered draw batches, then writes those
 * batches out as vertices. prepareResources converts the mesh into render types, deduplicated
 * vertices and per-material face groups, caches the result in a static field, and rebuilds it only
 * when a different mesh object is passed. prepare poses every vertex for the frame, culls and
 * depth-sorts the faces, and collects hull, glow and beam batches into an immutable Frame. draw
 * then emits one batch at a time into a VertexConsumer. All mesh batches of a frame share one
 * posed array holding six floats per vertex, position followed by normal.
 */
package dev.dormerio.mc26_1.render;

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
     * This texture is used for every beam quad; beam vertices always sample it at UV 0.5, 0.5.
     */
    private static final Identifier BLOB = Identifier.fromNamespaceAndPath("dormerio", "textures/effect/blob.png");

    private AbductionRenderer() {
    }

    /**
     * Each mesh material gets a translucent type for a fading hull and a cutout type for a fully
     * opaque hull. Its emissive glow type is null when the material has no emissive texture.
     */
    private record Material(RenderType body, RenderType solid, RenderType emissive, boolean doubleSided) {}
    /**
     * Vertices with joint 1 follow the engine rotation in pose.
     */
    private record ModelVertex(UfoMesh.Vertex source, int joint) {}
    /**
     * The indices point into Prepared.vertices. id is the face's position in Prepared.faces and
     * also indexes the per-frame visible and depth arrays.
     */
    private record Face(int id, int a, int b, int c, boolean doubleSided) {}
    /**
     * solid is the opaque alternative for hull groups and is null for emissive groups.
     */
    private record Group(RenderType material, RenderType solid, Face[] faces, boolean emissive) {}
    private record Prepared(UfoMesh.Mesh mesh, ModelVertex[] vertices, Face[] faces, List<Group> groups) {}
    /**
     * vertices holds six floats for each entry of source, and visible is indexed by Face.id.
     */
    private record Posed(float[] vertices, boolean[] visible, ModelVertex[] source) {}
    private record BeamQuad(AbductionGeometry.Quad quad, float depth) {}

    /**
     * A batch carries either mesh faces with their shared Posed, or beam quads; in the beam case
     * posed and faces are null.
     */
    public static final class Batch {
        private final RenderType material;
        private final Posed posed;
        private final Face[] faces;
        /**
         * Beam batches pass only RGB here, because each beam vertex ORs in its own alpha.
         */
        private final int color;
        private final List<BeamQuad> beam;
        /**
         * The value is 10 for hull, 11 for glow and 12 for beam, matching the order in which
         * prepare appends them.
         */
        private final int order;

        private Batch(RenderType material, Posed posed, Face[] faces, int color, List<BeamQuad> beam, int order) {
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
            // List.copyOf gives an immutable copy and rejects null elements.
            batches = List.copyOf(batches);
        }
    }

    /**
     * Only the synchronized prepareResources writes this field; volatile lets prepare read the
     * finished model without taking the lock.
     */
    private static volatile Prepared prepared;

    /**
     * The cache check uses reference identity, so an equal but distinct mesh object triggers a
     * full rebuild.
     */
    public static synchronized void prepareResources(UfoMesh.Mesh mesh) {
        if (prepared != null && prepared.mesh == mesh) {
            return;
        }
        List<Material> materials = new ArrayList<>(mesh.materials().size());
        for (UfoMesh.Material material : mesh.materials()) {
            Identifier texture = Identifier.parse(material.textureId());
            RenderType body = RenderTypes.entityTranslucent(texture);
            // Double-sided materials take the no-cull variant, so the GPU keeps the back faces
            // that the manual culling in prepare leaves visible.
            RenderType solid = material.doubleSided() ? RenderTypes.entityCutoutNoCull(texture) : RenderTypes.entityCutout(texture);
            RenderType emissive = material.emissiveTextureId().isEmpty() ? null : RenderTypes.entityTranslucentEmissive(Identifier.parse(material.emissiveTextureId()));
            materials.add(new Material(body, solid, emissive, material.doubleSided()));
        }

        // Each joint and source-vertex pair maps to one index, so a source vertex gets one
        // ModelVertex for each joint that uses it.
        Map<Long, Integer> indices = new HashMap<>();
        List<ModelVertex> vertices = new ArrayList<>(mesh.vertices().size());
        List<Face> faces = new ArrayList<>(mesh.faces().size());
        // LinkedHashMap keeps groups in the order their first face appears, which fixes the batch
        // order within each layer.
        Map<RenderType, List<Face>> body = new LinkedHashMap<>();
        Map<RenderType, List<Face>> lights = new LinkedHashMap<>();
        Map<RenderType, RenderType> solids = new HashMap<>();
        for (UfoMesh.Face source : mesh.faces()) {
            Material material = materials.get(source.material());
            // All three corners are resolved with the face's joint, so every corner of a face
            // moves the same way.
            Face face = new Face(faces.size(), index(source.a(), source.joint(), indices, vertices, mesh), index(source.b(), source.joint(), indices, vertices, mesh),
                index(source.c(), source.joint(), indices, vertices, mesh), material.doubleSided());
            faces.add(face);
            // Every face joins its material's hull group, and faces with an emissive texture also
            // join a glow group, so those faces are drawn twice.
            body.computeIfAbsent(material.body(), ignored -> new ArrayList<>()).add(face);
            solids.put(material.body(), material.solid());
            if (material.emissive() != null) {
                lights.computeIfAbsent(material.emissive(), ignored -> new ArrayList<>()).add(face);
            }
        }
        // Hull groups are added first and glow groups after them; glow groups are marked emissive.
        List<Group> groups = new ArrayList<>(body.size() + lights.size());
        for (Map.Entry<RenderType, List<Face>> entry : body.entrySet()) {
            groups.add(new Group(entry.getKey(), solids.get(entry.getKey()), entry.getValue().toArray(Face[]::new), false));
        }
        for (Map.Entry<RenderType, List<Face>> entry : lights.entrySet()) {
            groups.add(new Group(entry.getKey(), null, entry.getValue().toArray(Face[]::new), true));
        }
        // The model is published in one assignment, so a reader sees either the old model or the
        // new one, complete.
        prepared = new Prepared(mesh, vertices.toArray(ModelVertex[]::new), faces.toArray(Face[]::new), List.copyOf(groups));
    }

    /**
     * Returns the deduplicated index for source under joint, appending a new ModelVertex the first
     * time a pair is seen.
     */
    private static int index(int source, int joint, Map<Long, Integer> indices, List<ModelVertex> vertices, UfoMesh.Mesh mesh) {
        // The joint goes in the high 32 bits and the source index, read as unsigned, in the low
        // 32; for example joint 1 and source 5 give 0x1_0000_0005.
        long key = (long) joint << 32 | (source & 0xFFFF_FFFFL);
        Integer known = indices.get(key);
        if (known != null) {
            return known;
        }
        int result = vertices.size();
        vertices.add(new ModelVertex(mesh.vertices().get(source), joint));
        indices.put(key, result);
        return result;
    }

    public static Frame prepare(AbductionSequence sequence, AbductionGeometry geometry, AbductionSequence.State state, DormeRioConfig config, Quaternionf cameraRotation, Vec3 cameraRelative) {
        prepareResources(sequence.mesh());
        Prepared model = prepared;
        // Unit +Z rotated by the camera rotation; every depth value is a projection onto this
        // axis.
        Vector3f view = new Vector3f(0F, 0F, 1F).rotate(cameraRotation);
        List<Batch> batches = new ArrayList<>(model.groups.size() + 1);
        // A ship alpha of 0.5 gives round(127.5) = 128; the clamp keeps inputs outside 0..1 within
        // byte range.
        int hullAlpha = Math.clamp(Math.round(state.shipAlpha() * 255F), 0, 255);
        // Glow alpha scales ship alpha by the configured glow; for example 0.5 × 0.4 × 255 = 51.
        int lightAlpha = Math.clamp(Math.round(state.shipAlpha() * config.abductionGlow * 255F), 0, 255);

        // When hull alpha is 0, the glow is skipped as well, whatever lightAlpha is.
        if (hullAlpha > 0) {
            // The vertices are posed once per frame and shared by every hull and glow batch.
            float[] positions = pose(model, state);
            boolean[] visible = new boolean[model.faces.length];
            float[] depths = new float[model.faces.length];
            for (Face face : model.faces) {
                int a = face.a * 6;
                int b = face.b * 6;
                int c = face.c * 6;
                // Double-sided faces skip the winding test; other faces are kept only when the
                // camera lies on their front side.
                visible[face.id] = face.doubleSided || frontFacing(positions, a, b, c, cameraRelative);
                depths[face.id] = depth((positions[a] + positions[b] + positions[c]) / 3F, (positions[a + 1] + positions[b + 1] + positions[c + 1]) / 3F,
                    (positions[a + 2] + positions[b + 2] + positions[c + 2]) / 3F, view, cameraRelative);
            }
            Posed posed = new Posed(positions, visible, model.vertices);
            // Faces are ordered by decreasing centroid depth value.
            Comparator<Face> order = Comparator.comparingDouble((Face face) -> depths[face.id]).reversed();
            for (Group group : model.groups) {
                if (group.emissive && lightAlpha == 0) {
                    continue;
                }
                // The group's array is cloned so that sorting never reorders the cached group,
                // which is reused across frames.
                Face[] faces = group.faces.clone();
                // A fully opaque hull keeps mesh order. Translucent hull and glow batches are
                // sorted.
                if (hullAlpha < 255 || group.emissive) {
                    Arrays.sort(faces, order);
                }
                // For example, hull alpha 128 gives 0x80FFFFFF, a white tint. Glow uses the
                // configured colour under the light alpha instead.
                int color = group.emissive ? (lightAlpha << 24) | config.abductionColor : (hullAlpha << 24) | 0xFFFFFF;
                // Only a fully opaque hull switches to the cutout type; glow groups always keep
                // their emissive type.
                RenderType material = !group.emissive && hullAlpha == 255 ? group.solid : group.material;
                batches.add(new Batch(material, posed, faces, color, null, group.emissive ? 11 : 10));
            }
        }

        List<BeamQuad> beam = new ArrayList<>();
        // Each beam quad gets the depth of its four-corner centroid and is sorted the same way as
        // the faces.
        for (AbductionGeometry.Quad quad : geometry.sample(state, config)) {
            float depth = depth((quad.a().x() + quad.b().x() + quad.c().x() + quad.d().x()) * 0.25F, (quad.a().y() + quad.b().y() + quad.c().y() + quad.d().y()) * 0.25F,
                (quad.a().z() + quad.b().z() + quad.c().z() + quad.d().z()) * 0.25F, view, cameraRelative);
            beam.add(new BeamQuad(quad, depth));
        }
        if (!beam.isEmpty()) {
            beam.sort(Comparator.comparingDouble(BeamQuad::depth).reversed());
            // A single batch holds every beam quad.
            batches.add(new Batch(RenderTypes.entityTranslucentEmissive(BLOB), null, null, config.abductionColor, List.copyOf(beam), 12));
        }
        return new Frame(batches);
    }

    /**
     * Engine vertices (joint 1) are first rotated by engineAngle about the engine axis through the
     * pivot. Every vertex is then scaled, rotated, and moved to the ship position.
     */
    private static float[] pose(Prepared model, AbductionSequence.State state) {
        float[] result = new float[model.vertices.length * 6];
        UfoMesh.Point axis = model.mesh.engineAxis();
        UfoMesh.Point pivot = model.mesh.enginePivot();
        Quaternionf engineRotation = new Quaternionf().rotationAxis(state.engineAngle(), axis.x(), axis.y(), axis.z());
        // The quaternion is yaw times tilt, so when applied to a vector the tilt about X acts
        // first and the yaw about Y second.
        Quaternionf shipRotation = new Quaternionf().rotationY(state.shipYaw()).rotateX(state.shipTilt());
        Vector3f position = new Vector3f();
        Vector3f normal = new Vector3f();
        for (int i = 0; i < model.vertices.length; i++) {
            ModelVertex vertex = model.vertices[i];
            UfoMesh.Vertex source = vertex.source;
            position.set(source.x(), source.y(), source.z());
            normal.set(source.nx(), source.ny(), source.nz());
            if (vertex.joint == 1) {
                // Subtracting the pivot before rotating and adding it back afterwards makes the
                // engine turn about the pivot instead of the model origin.
                position.sub(pivot.x(), pivot.y(), pivot.z()).rotate(engineRotation).add(pivot.x(), pivot.y(), pivot.z());
                normal.rotate(engineRotation);
            }
            position.mul(state.shipScale()).rotate(shipRotation).add(state.shipX(), state.shipY(), state.shipZ());
            // Normals receive the rotation only, not the scale or the translation.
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
     * The cross product of ab and ac gives the face normal from its winding, and its dot with the
     * vector from a to the camera is positive only when the camera is in front. Edge-on and
     * degenerate faces give zero and count as back-facing.
     */
    private static boolean frontFacing(float[] vertices, int a, int b, int c, Vec3 camera) {
        float abX = vertices[b] - vertices[a];
        float abY = vertices[b + 1] - vertices[a + 1];
        float abZ = vertices[b + 2] - vertices[a + 2];
        float acX = vertices[c] - vertices[a];
        float acY = vertices[c + 1] - vertices[a + 1];
        float acZ = vertices[c + 2] - vertices[a + 2];
        double normalX = abY * acZ - abZ * acY;
        double normalY = abZ * acX - abX * acZ;
        double normalZ = abX * acY - abY * acX;
        double toCameraX = camera.x - vertices[a];
        double toCameraY = camera.y - vertices[a + 1];
        double toCameraZ = camera.z - vertices[a + 2];
        return normalX * toCameraX + normalY * toCameraY + normalZ * toCameraZ > 0.0;
    }

    /**
     * This is the dot of camera minus point with view; for example, the point camera − 2·view
     * gives 2.
     */
    private static float depth(float x, float y, float z, Vector3f view, Vec3 camera) {
        return (float) ((camera.x - x) * view.x + (camera.y - y) * view.y + (camera.z - z) * view.z);
    }

    /**
     * Beam batches emit four vertices per quad and return early; mesh batches emit only the faces
     * marked visible.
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
            if (!batch.posed.visible[face.id]) {
                continue;
            }
            draw(face.a, batch, pose, output);
            draw(face.b, batch, pose, output);
            draw(face.c, batch, pose, output);
            // c is emitted twice so that each triangle fills four vertex slots, as the quad-based
            // entity render types expect.
            draw(face.c, batch, pose, output);
        }
    }

    /**
     * Writes one posed mesh vertex with the batch colour, its mesh UV and a fixed light value.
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

    private static void draw(AbductionGeometry.Vertex vertex, int rgb, PoseStack.Pose pose, VertexConsumer output) {
        // For example, vertex alpha 0.25 gives round(63.75) = 64, which is shifted above the RGB
        // bits as 0x40 << 24 | rgb.
        int color = (Math.clamp(Math.round(vertex.alpha() * 255F), 0, 255) << 24) | rgb;
        output.addVertex(pose, vertex.x(), vertex.y(), vertex.z())
            .setColor(color)
            .setUv(0.5F, 0.5F)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(15728880)
            .setNormal(pose, 0F, 1F, 0F);
    }
}
