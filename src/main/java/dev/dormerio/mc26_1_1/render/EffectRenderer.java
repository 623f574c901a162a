/*
 * Writes the vertices for one shattering-mesh effect at a given age. It picks one of four
 * variants: abduction, supernova, butterflies, or the default fragment burst with glowing sparks.
 * Each variant has two paths. The submit methods queue lambdas on a SubmitNodeCollector that write
 * vertices later. The draw methods write at once into buffers looked up per RenderType. Both paths
 * share the same private vertex writers, so they produce the same geometry. Every variant draws
 * nothing outside ages [0, totalDuration) and adds lightning layers only while age is below the
 * strike duration.
 */
package dev.dormerio.mc26_1_1.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dormerio.core.AbductionSequence;
import dev.dormerio.core.ButterflySequence;
import dev.dormerio.core.DormeRioConfig;
import dev.dormerio.core.EffectTimeline;
import dev.dormerio.core.FragmentGeometry;
import dev.dormerio.core.FragmentMotion;
import dev.dormerio.core.LightningGeometry;
import dev.dormerio.core.MeshSnapshot;
import dev.dormerio.core.SupernovaSequence;

import java.util.function.Function;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Stateless holder of static render helpers, so the private constructor keeps it from being
 * instantiated.
 */
public final class EffectRenderer {
    /**
     * Soft sprite texture used by the glow quads under both the emissive and the plain translucent
     * render type chosen in glowType.
     */
    private static final Identifier BLOB = Identifier.fromNamespaceAndPath("dormerio", "textures/effect/blob.png");

    private EffectRenderer() {
    }

    /**
     * Convenience overload that forwards a fixed camera position of (0, 1, 1000). Only the
     * abduction, supernova and butterfly preparers receive that position; the default fragment
     * path never reads it.
     */
    public static void submit(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack poses,
            SubmitNodeCollector collector, Quaternionf camera) {
        submit(effect, age, cfg, poses, collector, camera, new Vec3(0.0D, 1.0D, 1000.0D));
    }

    public static void submit(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack poses,
            SubmitNodeCollector collector, Quaternionf camera, Vec3 cameraPosition) {
        // Variant checks run in this order, so an effect carrying more than one sequence renders
        // only the first non-null one: abduction, then supernova, then butterflies.
        if (effect.abduction() != null) {
            submitAbduction(effect, age, cfg, poses, collector, camera, cameraPosition);
            return;
        }
        if (effect.supernova() != null) {
            submitSupernova(effect, age, cfg, poses, collector, camera, cameraPosition);
            return;
        }
        if (effect.butterflies() != null) {
            submitButterflies(effect, age, cfg, poses, collector, camera, cameraPosition);
            return;
        }
        // Ages before the effect starts or at and after its total duration produce no geometry at
        // all, lightning included.
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }
        // Computed once here and captured by every lambda below, so nodes that run later still use
        // this frame's age.
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        // One geometry node per batch, because each batch's material index selects its own
        // RenderType from the mesh materials.
        for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
            var material = effect.mesh().materials().get(batch.material());
            collector.submitCustomGeometry(
                    poses,
                    material,
                    (pose, buffer) -> body(batch, fragmentAge, cfg, pose, buffer));
        }
        // The lambda runs after this method returns, so the camera orientation is copied now to
        // freeze it at submit time.
        Quaternionf rotation = new Quaternionf(camera);
        collector.submitCustomGeometry(poses, glowType(cfg),
                (pose, buffer) -> glow(effect, fragmentAge, cfg, pose, buffer, rotation));
        // Strike layers are submitted only during the first strikeDuration of the effect;
        // lightning() itself fades them to zero alpha by the end of that window.
        if (age < EffectTimeline.strikeDuration(cfg)) {
            collector.submitCustomGeometry(poses, RenderTypes.lightning(),
                    (pose, buffer) -> lightning(effect.lightning(), age, cfg, pose, buffer));
        }
    }

    public static void draw(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack poses,
            Function<RenderType, VertexConsumer> buffers, Quaternionf camera) {
        draw(effect, age, cfg, poses, buffers, camera, new Vec3(0.0D, 1.0D, 1000.0D));
    }

    /**
     * Immediate path: the same steps as the collector overload, but every writer runs
     * synchronously against poses.last(), and buffers.apply is called once per batch or layer.
     */
    public static void draw(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack poses,
            Function<RenderType, VertexConsumer> buffers, Quaternionf camera, Vec3 cameraPosition) {
        if (effect.abduction() != null) {
            drawAbduction(effect, age, cfg, poses, buffers, camera, cameraPosition);
            return;
        }
        if (effect.supernova() != null) {
            drawSupernova(effect, age, cfg, poses, buffers, camera, cameraPosition);
            return;
        }
        if (effect.butterflies() != null) {
            drawButterflies(effect, age, cfg, poses, buffers, camera, cameraPosition);
            return;
        }
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
            body(batch, fragmentAge, cfg, poses.last(),
                    buffers.apply(effect.mesh().materials().get(batch.material())));
        }
        // No quaternion copy is needed here because glow runs before this call returns.
        glow(effect, fragmentAge, cfg, poses.last(), buffers.apply(glowType(cfg)), camera);
        if (age < EffectTimeline.strikeDuration(cfg)) {
            lightning(effect.lightning(), age, cfg, poses.last(), buffers.apply(RenderTypes.lightning()));
        }
    }

    /**
     * Samples the abduction sequence once and shares that state between the player body, the
     * prepared frame and its batches. All preparation happens eagerly; the queued lambdas only
     * write vertices.
     */
    private static void submitAbduction(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack poses,
            SubmitNodeCollector collector, Quaternionf camera, Vec3 cameraPosition) {
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        AbductionSequence sequence = effect.abduction();
        AbductionSequence.State state = sequence.sample(fragmentAge);
        // The player mesh is skipped once it has shrunk or faded to almost nothing, below 0.001 in
        // either scale or alpha.
        if (state.playerScale() > 0.001F && state.playerAlpha() > 0.001F) {
            for (MeshSnapshot.Part part : effect.mesh().geometry().parts()) {
                collector.submitCustomGeometry(
                        poses,
                        effect.mesh().materials().get(part.material()),
                        (pose, buffer) -> abductionBody(part, sequence, state, pose, buffer));
            }
        }
        // The frame is built before any lambda runs, so every batch in it reflects this call's
        // state and camera.
        AbductionRenderer.Frame frame = AbductionRenderer.prepare(sequence, effect.abductionGeometry(), state,
                cfg, camera, cameraPosition);
        for (AbductionRenderer.Batch batch : frame.batches()) {
            // Each batch is routed through the order slot it carries. The immediate path below has
            // no such slot and writes batches in list order.
            collector.order(batch.order()).submitCustomGeometry(
                    poses,
                    batch.material(),
                    (pose, buffer) -> AbductionRenderer.draw(batch, pose, buffer));
        }
        if (age < EffectTimeline.strikeDuration(cfg)) {
            collector.submitCustomGeometry(poses, RenderTypes.lightning(),
                    (pose, buffer) -> lightning(effect.lightning(), age, cfg, pose, buffer));
        }
    }

    private static void drawAbduction(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack poses,
            Function<RenderType, VertexConsumer> buffers, Quaternionf camera, Vec3 cameraPosition) {
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        AbductionSequence sequence = effect.abduction();
        AbductionSequence.State state = sequence.sample(fragmentAge);
        if (state.playerScale() > 0.001F && state.playerAlpha() > 0.001F) {
            for (MeshSnapshot.Part part : effect.mesh().geometry().parts()) {
                abductionBody(part, sequence, state, poses.last(),
                        buffers.apply(effect.mesh().materials().get(part.material())));
            }
        }
        AbductionRenderer.Frame frame = AbductionRenderer.prepare(sequence, effect.abductionGeometry(), state,
                cfg, camera, cameraPosition);
        for (AbductionRenderer.Batch batch : frame.batches()) {
            AbductionRenderer.draw(batch, poses.last(), buffers.apply(batch.material()));
        }
        if (age < EffectTimeline.strikeDuration(cfg)) {
            lightning(effect.lightning(), age, cfg, poses.last(), buffers.apply(RenderTypes.lightning()));
        }
    }

    /**
     * Moves each mesh vertex into the pivot's local space, scales it by playerScale, turns it
     * about Y by playerYaw, then places it at the player position. Normals get only the rotation,
     * since a uniform scale does not change their direction.
     */
    private static void abductionBody(MeshSnapshot.Part part, AbductionSequence sequence,
            AbductionSequence.State state, PoseStack.Pose pose, VertexConsumer out) {
        AbductionSequence.Point source = sequence.sourcePivot();
        Quaternionf rotation = new Quaternionf().rotationY(state.playerYaw());
        Vector3f position = new Vector3f();
        Vector3f normal = new Vector3f();
        for (MeshSnapshot.Vertex vertex : part.vertices()) {
            position.set(vertex.x() - source.x(), vertex.y() - source.y(),
                            vertex.z() - source.z())
                    .mul(state.playerScale())
                    .rotate(rotation)
                    .add(state.playerX(), state.playerY(), state.playerZ());
            normal.set(vertex.nx(), vertex.ny(), vertex.nz()).rotate(rotation);
            // Fades only the top byte of the packed color. For example, a vertex alpha of 255 with
            // playerAlpha 0.5 gives round(127.5) = 128. The clamp keeps the result inside one
            // byte.
            int alpha = Math.clamp(Math.round((vertex.color() >>> 24) * state.playerAlpha()), 0, 255);
            // The low 24 bits keep the vertex RGB, and the faded alpha replaces the top byte.
            out.addVertex(pose, position.x, position.y, position.z)
                    .setColor((vertex.color() & 0x00FFFFFF) | (alpha << 24))
                    .setUv(vertex.u(), vertex.v())
                    .setOverlay(vertex.overlay())
                    .setLight(vertex.light())
                    .setNormal(pose, normal.x, normal.y, normal.z);
        }
    }

    /**
     * Supernova path: fragment pieces are drawn only while fragmentAge is below 0.98, then the
     * prepared SupernovaRenderer frame and any remaining strike layers.
     */
    private static void submitSupernova(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack poses,
            SubmitNodeCollector collector, Quaternionf camera, Vec3 cameraPosition) {
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        // From fragmentAge 0.98 onward only the supernova frame remains, so the piece loop is
        // skipped entirely.
        if (fragmentAge < 0.98F) {
            for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
                var material = effect.mesh().materials().get(batch.material());
                collector.submitCustomGeometry(poses, material,
                        (pose, buffer) -> supernovaBody(batch, effect.supernova(), fragmentAge, cfg,
                                pose, buffer));
            }
        }
        SupernovaRenderer.Frame supernova = SupernovaRenderer.prepare(effect.supernovaGeometry(), fragmentAge, cfg,
                camera, cameraPosition);
        collector.submitCustomGeometry(poses, SupernovaRenderer.material(),
                (pose, buffer) -> SupernovaRenderer.draw(supernova, pose, buffer));
        if (age < EffectTimeline.strikeDuration(cfg)) {
            collector.submitCustomGeometry(poses, RenderTypes.lightning(),
                    (pose, buffer) -> lightning(effect.lightning(), age, cfg, pose, buffer));
        }
    }

    private static void drawSupernova(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack poses,
            Function<RenderType, VertexConsumer> buffers, Quaternionf camera, Vec3 cameraPosition) {
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        // Same 0.98 cutoff as the collector path, keeping both paths in step.
        if (fragmentAge < 0.98F) {
            for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
                supernovaBody(batch, effect.supernova(), fragmentAge, cfg, poses.last(),
                        buffers.apply(effect.mesh().materials().get(batch.material())));
            }
        }
        SupernovaRenderer.Frame supernova = SupernovaRenderer.prepare(effect.supernovaGeometry(), fragmentAge, cfg,
                camera, cameraPosition);
        SupernovaRenderer.draw(supernova, poses.last(), buffers.apply(SupernovaRenderer.material()));
        if (age < EffectTimeline.strikeDuration(cfg)) {
            lightning(effect.lightning(), age, cfg, poses.last(), buffers.apply(RenderTypes.lightning()));
        }
    }

    /**
     * Each piece gets its own sampled state. Pieces below 0.001 scale or 0.002 alpha are skipped.
     * Every vertex is taken relative to the piece center, scaled, rotated, then placed at the
     * state position. Colors blend toward cfg.supernovaColor.
     */
    private static void supernovaBody(FragmentGeometry.Batch batch, SupernovaSequence sequence, float age,
            DormeRioConfig cfg, PoseStack.Pose pose, VertexConsumer out) {
        Vector3f position = new Vector3f();
        Vector3f normal = new Vector3f();
        Quaternionf rotation = new Quaternionf();
        for (FragmentGeometry.Piece piece : batch.pieces()) {
            SupernovaSequence.PieceState state = sequence.sample(piece, age);
            if (state.scale() < 0.001F || state.alpha() < 0.002F) {
                continue;
            }
            // rotationXYZ overwrites the quaternion, so the single instance can be reused across
            // pieces without carrying rotation over.
            rotation.rotationXYZ(state.rotationX(), state.rotationY(), state.rotationZ());
            for (MeshSnapshot.Vertex vertex : piece.vertices()) {
                // Example: a vertex 0.2 right of the piece center with scale 0.5 ends 0.1 from the
                // center before rotation, then lands at state.x plus the rotated offset.
                position.set(vertex.x() - piece.x(), vertex.y() - piece.y(), vertex.z() - piece.z())
                        .mul(state.scale())
                        .rotate(rotation);
                normal.set(vertex.nx(), vertex.ny(), vertex.nz()).rotate(rotation);
                // The blend factor is colorMix times 0.9, so a colorMix of 1.0 gives a factor of
                // 0.9.
                int color = FragmentMotion.blendRgb(vertex.color(), cfg.supernovaColor, state.colorMix() * 0.9F);
                // The vertex alpha byte is scaled by the sampled alpha. For example, 200 at alpha
                // 0.5 gives 100.
                int alpha = Math.round((vertex.color() >>> 24) * state.alpha());
                out.addVertex(pose,
                                state.x() + position.x,
                                state.y() + position.y,
                                state.z() + position.z)
                        .setColor(color | (alpha << 24))
                        .setUv(vertex.u(), vertex.v())
                        .setOverlay(vertex.overlay())
                        .setLight(vertex.light())
                        .setNormal(pose, normal.x, normal.y, normal.z);
            }
        }
    }

    /**
     * Butterfly path: the original fragments stay visible only while fragmentAge is below 0.65,
     * then only the butterfly frame and the strike layers are drawn.
     */
    private static void submitButterflies(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack poses,
            SubmitNodeCollector collector, Quaternionf camera, Vec3 cameraPosition) {
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        if (fragmentAge < 0.65F) {
            for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
                var material = effect.mesh().materials().get(batch.material());
                collector.submitCustomGeometry(poses, material,
                        (pose, buffer) -> butterflyBody(batch, effect.butterflies(), fragmentAge, cfg,
                                pose, buffer));
            }
        }
        ButterflyRenderer.Frame butterflies = ButterflyRenderer.prepare(effect.butterflies(), fragmentAge, cfg,
                camera, cameraPosition);
        collector.submitCustomGeometry(poses, ButterflyRenderer.material(),
                (pose, buffer) -> ButterflyRenderer.draw(butterflies, pose, buffer));
        if (age < EffectTimeline.strikeDuration(cfg)) {
            collector.submitCustomGeometry(poses, RenderTypes.lightning(),
                    (pose, buffer) -> lightning(effect.lightning(), age, cfg, pose, buffer));
        }
    }

    private static void drawButterflies(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack poses,
            Function<RenderType, VertexConsumer> buffers, Quaternionf camera, Vec3 cameraPosition) {
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        // Same 0.65 cutoff as submitButterflies, so both paths hide the fragments at the same
        // moment.
        if (fragmentAge < 0.65F) {
            for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
                butterflyBody(batch, effect.butterflies(), fragmentAge, cfg, poses.last(),
                        buffers.apply(effect.mesh().materials().get(batch.material())));
            }
        }
        ButterflyRenderer.Frame butterflies = ButterflyRenderer.prepare(effect.butterflies(), fragmentAge, cfg,
                camera, cameraPosition);
        ButterflyRenderer.draw(butterflies, poses.last(), buffers.apply(ButterflyRenderer.material()));
        if (age < EffectTimeline.strikeDuration(cfg)) {
            lightning(effect.lightning(), age, cfg, poses.last(), buffers.apply(RenderTypes.lightning()));
        }
    }

    /**
     * Like body, but motion comes from the butterfly sequence's release sample. Pieces are scaled
     * about their centers and shifted by the sample offset, without rotation, so the original
     * normals are written unchanged.
     */
    private static void butterflyBody(FragmentGeometry.Batch batch, ButterflySequence sequence, float age,
            DormeRioConfig cfg, PoseStack.Pose pose, VertexConsumer out) {
        for (FragmentGeometry.Piece piece : batch.pieces()) {
            FragmentMotion.Sample motion = sequence.release(piece, age);
            float scale = motion.scale();
            if (scale < 0.001F || motion.alpha() < 0.002F) {
                continue;
            }
            // The new piece center is the old center plus the motion offset. For example, center x
            // 2.0, offset 0.5, scale 0.5 and vertex x 2.4 give 2.5 + 0.4 × 0.5 = 2.7.
            float originX = piece.x() + (float) motion.offset().x();
            float originY = piece.y() + (float) motion.offset().y();
            float originZ = piece.z() + (float) motion.offset().z();
            for (MeshSnapshot.Vertex vertex : piece.vertices()) {
                // The blend factor is colorMix times 0.85 toward cfg.butterflyColor.
                int color = FragmentMotion.blendRgb(vertex.color(), cfg.butterflyColor, motion.colorMix() * 0.85F);
                int alpha = Math.round((vertex.color() >>> 24) * motion.alpha());
                out.addVertex(pose,
                                originX + (vertex.x() - piece.x()) * scale,
                                originY + (vertex.y() - piece.y()) * scale,
                                originZ + (vertex.z() - piece.z()) * scale)
                        .setColor(color | (alpha << 24))
                        .setUv(vertex.u(), vertex.v())
                        .setOverlay(vertex.overlay())
                        .setLight(vertex.light())
                        .setNormal(pose, vertex.nx(), vertex.ny(), vertex.nz());
            }
        }
    }

    /**
     * Draws the strike as stacked shells around the same path: a thin pale core, the main colored
     * band, and, when lightningGlow is positive, two wider faint glow shells. All of them share
     * one fade driven by strike progress.
     */
    private static void lightning(LightningGeometry geometry, float age, DormeRioConfig cfg,
            PoseStack.Pose pose, VertexConsumer out) {
        // Alpha stays at 1 for the first 12% of the strike, then smooth-steps to 0 at the end. At
        // progress 0.5: t = 0.38 / 0.88 ≈ 0.432, smooth ≈ 0.398, alpha ≈ 0.60.
        float progress = Math.clamp(age / EffectTimeline.strikeDuration(cfg), 0.0F, 1.0F);
        float alpha = 1.0F - smooth(0.12F, 1.00F, progress);
        int color = EffectTimeline.effectiveLightningColor(cfg);
        float width = cfg.lightningThickness * 0.5F;
        // Mixes the strike color with white at factor 0.84 to tint the narrow inner core, drawn at
        // 0.28 of the half-width.
        int white = FragmentMotion.blendRgb(color, 0xFFFFFF, 0.84F);
        lightningLayer(geometry, pose, out, width * 0.28F, white, alpha * 0.90F);
        lightningLayer(geometry, pose, out, width, color, alpha * 0.60F);
        if (cfg.lightningGlow > 0.0F) {
            // Both glow shells grow with lightningGlow in width and in alpha. For example, glow
            // 0.5 gives widths of 1.9× and 4× the half-width, with alphas 0.11 and 0.04 of the
            // base fade.
            lightningLayer(geometry, pose, out, width * (1.4F + cfg.lightningGlow), color,
                    alpha * cfg.lightningGlow * 0.22F);
            lightningLayer(geometry, pose, out, width * (2.0F + cfg.lightningGlow * 4.0F), color,
                    alpha * cfg.lightningGlow * 0.08F);
        }
    }

    /**
     * Pushes each path vertex out along its own offset direction by radius, so one geometry serves
     * every shell width. A layer whose alpha rounds to 0 (below about 0.002) writes nothing.
     */
    private static void lightningLayer(LightningGeometry geometry, PoseStack.Pose pose, VertexConsumer out,
            float radius, int color, float alpha) {
        int alphaBits = Math.clamp(Math.round(alpha * 255.0F), 0, 255);
        if (alphaBits == 0) {
            return;
        }
        // Only position and color are written for each vertex. The RGB color takes the computed
        // alpha in its top byte.
        int rgba = color | (alphaBits << 24);
        for (LightningGeometry.Vertex vertex : geometry.vertices()) {
            out.addVertex(pose,
                            vertex.x() + vertex.offsetX() * radius,
                            vertex.y() + vertex.offsetY() * radius,
                            vertex.z() + vertex.offsetZ() * radius)
                    .setColor(rgba);
        }
    }

    /**
     * Glow sprites use the emissive translucent type whenever cfg.glow is above zero and the plain
     * translucent type otherwise, both with the blob texture.
     */
    private static RenderType glowType(DormeRioConfig cfg) {
        return cfg.glow > 0.0F
                ? RenderTypes.entityTranslucentEmissive(BLOB)
                : RenderTypes.entityTranslucent(BLOB);
    }

    /**
     * Default fragment writer. Each piece's motion comes from its seed. As colorMix rises from
     * 0.20 to 0.95, the piece shrinks to nothing and is then skipped. Over a similar range the
     * glow sprites fade in, from colorMix 0.010 to 0.550, so pieces visually turn into sparks.
     */
    private static void body(FragmentGeometry.Batch batch, float age, DormeRioConfig cfg,
            PoseStack.Pose pose, VertexConsumer out) {
        for (FragmentGeometry.Piece piece : batch.pieces()) {
            FragmentMotion.Sample motion = FragmentMotion.sample(piece.seed(), age, cfg);
            float colorMix = motion.colorMix();
            // Example: colorMix 0.575 is halfway through the 0.20 to 0.95 range, so smooth returns
            // 0.5 and the sampled scale is halved.
            float scale = motion.scale() * (1.0F - smooth(0.20F, 0.95F, colorMix));
            if (scale < 0.001F || motion.alpha() < 0.002F) {
                continue;
            }
            float originX = piece.x() + (float) motion.offset().x();
            float originY = piece.y() + (float) motion.offset().y();
            float originZ = piece.z() + (float) motion.offset().z();
            for (MeshSnapshot.Vertex vertex : piece.vertices()) {
                // Vertex RGB is blended toward cfg.color by colorMix times 0.85, matching the tint
                // the glow sprites use.
                int color = FragmentMotion.blendRgb(vertex.color(), cfg.color, colorMix * 0.85F);
                int alpha = Math.round((vertex.color() >>> 24) * motion.alpha());
                out.addVertex(pose,
                                originX + (vertex.x() - piece.x()) * scale,
                                originY + (vertex.y() - piece.y()) * scale,
                                originZ + (vertex.z() - piece.z()) * scale)
                        .setColor(color | (alpha << 24))
                        .setUv(vertex.u(), vertex.v())
                        .setOverlay(vertex.overlay())
                        .setLight(vertex.light())
                        .setNormal(pose, vertex.nx(), vertex.ny(), vertex.nz());
            }
        }
    }

    /**
     * Draws camera-facing sprites for each glow fragment, plus optional trailing copies from
     * earlier ages. The right and up axes come from the camera orientation, so every quad faces
     * the viewer.
     */
    private static void glow(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack.Pose pose,
            VertexConsumer out, Quaternionf orientation) {
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(orientation);
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(orientation);
        // Trail copies per fragment by quality: 1, 2 or 3. None when trails are off.
        int trailSteps = cfg.trails ? switch (cfg.quality) {
            case LOW -> 1;
            case MEDIUM -> 2;
            case HIGH -> 3;
        } : 0;
        for (FragmentGeometry.Glow fragment : effect.fragments().glows()) {
            FragmentMotion.Sample current = FragmentMotion.sample(fragment.seed(), age, cfg);
            // Sprites appear only as colorMix grows. Below 0.010 the visibility is 0, and the
            // fragment is skipped.
            float visibility = smooth(0.010F, 0.550F, current.colorMix());
            if (visibility <= 0.001F || current.alpha() <= 0.001F) {
                continue;
            }
            MeshSnapshot.Vertex source = fragment.origin();
            // Steps run from the oldest trail copy down to the head at step 0, so the head quad is
            // written last.
            for (int step = trailSteps; step >= 0; step--) {
                // Each trail step looks back 0.045 more, clamped at age 0. On HIGH quality at age
                // 1.0 the samples are 0.865, 0.91, 0.955, then the head at 1.0.
                float sampleAge = Math.max(0.0F, age - step * 0.045F);
                FragmentMotion.Sample sample = step == 0
                        ? current
                        : FragmentMotion.sample(fragment.seed(), sampleAge, cfg);
                float radius = cfg.fragmentSize * sample.scale() * fragment.seed().size()
                        * (step == 0 ? 1.0F : 0.72F);
                // The head uses 0.75 + glow × 0.25. Trails use 0.10 × (1 − step / (trailSteps +
                // 1)). On HIGH, step 3 gives 0.025 and step 1 gives 0.075, so older copies are
                // fainter. All of this is scaled by the current alpha and visibility.
                float alpha = current.alpha() * visibility
                        * (step == 0 ? 0.75F + cfg.glow * 0.25F
                        : 0.10F * (1.0F - step / (float) (trailSteps + 1)));
                // Sprites too small or too faint to matter are skipped before any vertex is
                // written.
                if (radius < 0.0005F || alpha < 0.002F) {
                    continue;
                }
                // The alpha byte is placed above cfg.color's RGB bits.
                int color = (Math.clamp(Math.round(alpha * 255.0F), 0, 255) << 24) | cfg.color;
                float x = source.x() + (float) sample.offset().x();
                float y = source.y() + (float) sample.offset().y();
                float z = source.z() + (float) sample.offset().z();
                // With glow enabled the sprite uses full-bright packed light; otherwise it reuses
                // the source vertex's light.
                int light = cfg.glow > 0.0F ? 0x00F000F0 : source.light();
                quad(out, pose, right, up, x, y, z, radius, color, light);
                // Only the head gets a halo, and only when glow exceeds 0.01. The halo radius
                // grows by 2.2 + glow, and its alpha byte is alpha × glow × 65.
                if (step == 0 && cfg.glow > 0.01F) {
                    int halo = (Math.round(alpha * cfg.glow * 65.0F) << 24) | cfg.color;
                    quad(out, pose, right, up, x, y, z,
                            radius * (2.2F + cfg.glow), halo, light);
                }
            }
        }
    }

    /**
     * Writes the four corners of a square of half-size radius in the right/up plane, in order
     * (−,−), (+,−), (+,+), (−,+). The v coordinate runs 1 to 0 from the bottom to the top.
     */
    private static void quad(VertexConsumer out, PoseStack.Pose pose, Vector3f right, Vector3f up,
            float x, float y, float z, float radius, int color, int light) {
        vertex(out, pose, right, up, x, y, z, -radius, -radius, 0.0F, 1.0F, color, light);
        vertex(out, pose, right, up, x, y, z, radius, -radius, 1.0F, 1.0F, color, light);
        vertex(out, pose, right, up, x, y, z, radius, radius, 1.0F, 0.0F, color, light);
        vertex(out, pose, right, up, x, y, z, -radius, radius, 0.0F, 0.0F, color, light);
    }

    /**
     * Offsets the center along the camera right and up axes. It writes a fixed no-overlay value
     * and a normal of (0, 0, 1) through the pose, since sprites need no per-vertex lighting
     * direction.
     */
    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vector3f right, Vector3f up,
            float x, float y, float z, float rightOffset, float upOffset, float u, float v,
            int color, int light) {
        out.addVertex(pose,
                        x + right.x * rightOffset + up.x * upOffset,
                        y + right.y * rightOffset + up.y * upOffset,
                        z + right.z * rightOffset + up.z * upOffset)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Cubic smoothstep: value is mapped to [0, 1] between min and max and eased as t²(3 − 2t). For
     * example, the midpoint gives 0.5, and anything past max gives 1.
     */
    private static float smooth(float min, float max, float value) {
        float t = Math.clamp((value - min) / (max - min), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
