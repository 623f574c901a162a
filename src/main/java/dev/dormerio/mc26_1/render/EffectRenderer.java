/*
 * Draws a shatter effect for a captured mesh, using one of four variants chosen by which sequence
 * the effect carries: abduction, supernova, butterflies, or the default fragment burst with glow
 * sprites. Two public paths mirror each other. submit queues lambdas on a SubmitNodeCollector that
 * emit vertices later, while draw writes vertices at once into buffers looked up per RenderType.
 * Each variant turns the total age into a fragment age through EffectTimeline, then draws the mesh
 * pieces, then its extra layer, and finally the lightning bolt while the age is still inside the
 * strike duration. Lightning layers, billboard quads and smoothstep are shared helpers.
 */
package dev.dormerio.mc26_1.render;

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
 * Stateless holder of static render routines; the private constructor blocks instantiation.
 */
public final class EffectRenderer {
    /**
     * Sprite texture for the default variant's glow billboards; each quad maps it across UV 0..1.
     */
    private static final Identifier BLOB = Identifier.fromNamespaceAndPath("dormerio", "textures/effect/blob.png");

    private EffectRenderer() {
    }

    /**
     * Uses a default camera position of (0, 1, 1000) when the caller has none. Only the abduction,
     * supernova and butterfly paths use it.
     */
    public static void submit(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose, SubmitNodeCollector collector, Quaternionf rotation) {
        submit(effect, age, cfg, pose, collector, rotation, new Vec3(0, 1, 1000));
    }

    /**
     * Checks run in order abduction, supernova, butterflies, and the first non-null one wins and
     * returns, so only one variant is ever drawn per call. Only the default path checks the age
     * window here; each variant method checks it itself.
     */
    public static void submit(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose, SubmitNodeCollector collector, Quaternionf rotation, Vec3 cameraRelative) {
        if (effect.abduction() != null) {
            submitAbduction(effect, age, cfg, pose, collector, rotation, cameraRelative);
            return;
        }
        if (effect.supernova() != null) {
            submitSupernova(effect, age, cfg, pose, collector, rotation, cameraRelative);
            return;
        }
        if (effect.butterflies() != null) {
            submitButterflies(effect, age, cfg, pose, collector, rotation, cameraRelative);
            return;
        }
        // Outside [0, totalDuration) nothing is queued at all, including the lightning.
        if (age < 0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        // One submission per batch because a batch shares one material; the lambda captures the
        // batch and the already computed fragment age and runs when the collector calls it.
        for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
            RenderType material = effect.mesh().materials().get(batch.material());
            collector.submitCustomGeometry(pose, material,
                (p, buffer) -> body(batch, fragmentAge, cfg, p, buffer));
        }
        // A copy is taken because the glow lambda reads the rotation later, and the copy pins the
        // value from submission time even if the caller's quaternion object changes afterwards.
        // The draw path uses rotation directly because it consumes it immediately.
        Quaternionf cameraRotation = new Quaternionf(rotation);
        collector.submitCustomGeometry(pose, glowType(cfg),
            (p, buffer) -> glow(effect, fragmentAge, cfg, p, buffer, cameraRotation));
        // The strike test uses the raw age rather than the fragment age.
        if (age < EffectTimeline.strikeDuration(cfg)) {
            collector.submitCustomGeometry(pose, RenderTypes.lightning(),
                (p, buffer) -> lightning(effect.lightning(), age, cfg, p, buffer));
        }
    }

    public static void draw(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose, Function<RenderType, VertexConsumer> buffers, Quaternionf rotation) {
        draw(effect, age, cfg, pose, buffers, rotation, new Vec3(0, 1, 1000));
    }

    /**
     * Immediate twin of the submit overload; any change to a variant's steps or thresholds has to
     * be made in both paths to keep them matching.
     */
    public static void draw(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose, Function<RenderType, VertexConsumer> buffers, Quaternionf rotation, Vec3 cameraRelative) {
        if (effect.abduction() != null) {
            drawAbduction(effect, age, cfg, pose, buffers, rotation, cameraRelative);
            return;
        }
        if (effect.supernova() != null) {
            drawSupernova(effect, age, cfg, pose, buffers, rotation, cameraRelative);
            return;
        }
        if (effect.butterflies() != null) {
            drawButterflies(effect, age, cfg, pose, buffers, rotation, cameraRelative);
            return;
        }
        if (age < 0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
            body(batch, fragmentAge, cfg, pose.last(), buffers.apply(effect.mesh().materials().get(batch.material())));
        }
        glow(effect, fragmentAge, cfg, pose.last(), buffers.apply(glowType(cfg)), rotation);
        if (age < EffectTimeline.strikeDuration(cfg)) {
            lightning(effect.lightning(), age, cfg, pose.last(), buffers.apply(RenderTypes.lightning()));
        }
    }

    /**
     * The abduction variant draws the whole player mesh by parts rather than fragments, moved and
     * shrunk by the sequence state, then the batches prepared by AbductionRenderer.
     */
    private static void submitAbduction(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose, SubmitNodeCollector collector, Quaternionf rotation, Vec3 cameraRelative) {
        if (age < 0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        var sequence = effect.abduction();
        var state = sequence.sample(fragmentAge);
        // A near-zero scale or alpha (at most 0.001) skips every part, so an invisible player
        // emits no vertices.
        if (state.playerScale() > 0.001F && state.playerAlpha() > 0.001F) {
            for (var part : effect.mesh().geometry().parts()) {
                collector.submitCustomGeometry(pose, effect.mesh().materials().get(part.material()),
                    (entry, buffer) -> abductionBody(part, sequence, state, entry, buffer));
            }
        }
        // prepare runs here at submission rather than inside a lambda, so the frame is built once
        // with the current rotation and camera, and the lambdas only emit it.
        var frame = AbductionRenderer.prepare(sequence, effect.abductionGeometry(), state, cfg, rotation, cameraRelative);
        for (var batch : frame.batches()) {
            // In the submit path each batch goes through the collector at its own order value; the
            // draw path below just emits the batches in list order.
            collector.order(batch.order()).submitCustomGeometry(pose, batch.material(),
                (entry, buffer) -> AbductionRenderer.draw(batch, entry, buffer));
        }
        if (age < EffectTimeline.strikeDuration(cfg)) {
            collector.submitCustomGeometry(pose, RenderTypes.lightning(),
                (entry, buffer) -> lightning(effect.lightning(), age, cfg, entry, buffer));
        }
    }


    private static void drawAbduction(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose, Function<RenderType, VertexConsumer> buffers, Quaternionf rotation, Vec3 cameraRelative) {
        if (age < 0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        var sequence = effect.abduction();
        var state = sequence.sample(fragmentAge);
        if (state.playerScale() > 0.001F && state.playerAlpha() > 0.001F) {
            for (var part : effect.mesh().geometry().parts()) {
                abductionBody(part, sequence, state, pose.last(), buffers.apply(effect.mesh().materials().get(part.material())));
            }
        }
        var frame = AbductionRenderer.prepare(sequence, effect.abductionGeometry(), state, cfg, rotation, cameraRelative);
        for (var batch : frame.batches()) {
            AbductionRenderer.draw(batch, pose.last(), buffers.apply(batch.material()));
        }
        if (age < EffectTimeline.strikeDuration(cfg)) {
            lightning(effect.lightning(), age, cfg, pose.last(), buffers.apply(RenderTypes.lightning()));
        }
    }

    /**
     * Each vertex is moved relative to the sequence's source pivot, scaled by playerScale, rotated
     * about Y by playerYaw, then placed at the player position from the state. Normals only get
     * the rotation, since a uniform scale does not change their direction.
     */
    private static void abductionBody(MeshSnapshot.Part part, AbductionSequence sequence, AbductionSequence.State state, PoseStack.Pose pose, VertexConsumer buffer) {
        var origin = sequence.sourcePivot();
        Quaternionf rotation = new Quaternionf().rotationY(state.playerYaw());
        Vector3f point = new Vector3f();
        Vector3f normal = new Vector3f();
        for (MeshSnapshot.Vertex vertex : part.vertices()) {
            point.set(vertex.x() - origin.x(), vertex.y() - origin.y(), vertex.z() - origin.z())
                .mul(state.playerScale())
                .rotate(rotation)
                .add(state.playerX(), state.playerY(), state.playerZ());
            normal.set(vertex.nx(), vertex.ny(), vertex.nz()).rotate(rotation);
            // The vertex alpha byte is scaled by playerAlpha and clamped to a byte so the shift
            // into bits 24 to 31 cannot spill. Example: alpha 255 with playerAlpha 0.5 gives
            // round(127.5) = 128.
            int alpha = Math.clamp(Math.round((vertex.color() >>> 24) * state.playerAlpha()), 0, 255);
            buffer.addVertex(pose, point.x, point.y, point.z)
                .setColor((vertex.color() & 0x00FFFFFF) | (alpha << 24))
                .setUv(vertex.u(), vertex.v())
                .setOverlay(vertex.overlay())
                .setLight(vertex.light())
                .setNormal(pose, normal.x, normal.y, normal.z);
        }
    }

    /**
     * The supernova variant draws the fragment pieces only while the fragment age is below 0.98,
     * but the SupernovaRenderer frame for the whole window.
     */
    private static void submitSupernova(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose, SubmitNodeCollector collector, Quaternionf rotation, Vec3 cameraRelative) {
        if (age < 0F || age >= EffectTimeline.totalDuration(cfg)) return;
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        if (fragmentAge < 0.98F) {
            for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
                RenderType material = effect.mesh().materials().get(batch.material());
                collector.submitCustomGeometry(pose, material,
                    (entry, buffer) -> supernovaBody(batch, effect.supernova(), fragmentAge, cfg, entry, buffer));
            }
        }
        // The frame is built eagerly for the same reason as the abduction frame, so the lambda
        // only emits it.
        var frame = SupernovaRenderer.prepare(effect.supernovaGeometry(), fragmentAge, cfg, rotation, cameraRelative);
        collector.submitCustomGeometry(pose, SupernovaRenderer.material(),
            (entry, buffer) -> SupernovaRenderer.draw(frame, entry, buffer));
        if (age < EffectTimeline.strikeDuration(cfg)) {
            collector.submitCustomGeometry(pose, RenderTypes.lightning(),
                (entry, buffer) -> lightning(effect.lightning(), age, cfg, entry, buffer));
        }
    }

    private static void drawSupernova(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose, Function<RenderType, VertexConsumer> buffers, Quaternionf rotation, Vec3 cameraRelative) {
        if (age < 0F || age >= EffectTimeline.totalDuration(cfg)) return;
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        if (fragmentAge < 0.98F) {
            for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
                supernovaBody(batch, effect.supernova(), fragmentAge, cfg, pose.last(),
                    buffers.apply(effect.mesh().materials().get(batch.material())));
            }
        }
        var frame = SupernovaRenderer.prepare(effect.supernovaGeometry(), fragmentAge, cfg, rotation, cameraRelative);
        SupernovaRenderer.draw(frame, pose.last(), buffers.apply(SupernovaRenderer.material()));
        if (age < EffectTimeline.strikeDuration(cfg)) {
            lightning(effect.lightning(), age, cfg, pose.last(), buffers.apply(RenderTypes.lightning()));
        }
    }

    /**
     * Each piece is sampled from the sequence, rotated by its Euler angles about its own centre,
     * scaled, and then placed at the absolute position returned by the sample; unlike body, the
     * piece centre is not added back.
     */
    private static void supernovaBody(FragmentGeometry.Batch batch, SupernovaSequence sequence, float age, DormeRioConfig cfg, PoseStack.Pose pose, VertexConsumer buffer) {
        Vector3f point = new Vector3f();
        Vector3f normal = new Vector3f();
        // The quaternion and vectors are reused across pieces and vertices; rotationXYZ and set
        // overwrite them each time, so no state leaks between pieces.
        Quaternionf rotation = new Quaternionf();
        for (FragmentGeometry.Piece piece : batch.pieces()) {
            var state = sequence.sample(piece, age);
            // Pieces that are nearly shrunk away (scale below 0.001) or nearly invisible (alpha
            // below 0.002) are skipped entirely.
            if (state.scale() < 0.001F || state.alpha() < 0.002F) continue;
            rotation.rotationXYZ(state.rotationX(), state.rotationY(), state.rotationZ());
            for (var vertex : piece.vertices()) {
                point.set(vertex.x() - piece.x(), vertex.y() - piece.y(), vertex.z() - piece.z()).mul(state.scale()).rotate(rotation);
                normal.set(vertex.nx(), vertex.ny(), vertex.nz()).rotate(rotation);
                // The blend toward supernovaColor is capped at 90% of colorMix, so for colorMix 1
                // a tenth of the vertex colour remains.
                int color = FragmentMotion.blendRgb(vertex.color(), cfg.supernovaColor, state.colorMix() * 0.9F);
                int alpha = Math.round((vertex.color() >>> 24) * state.alpha());
                buffer.addVertex(pose, state.x() + point.x, state.y() + point.y, state.z() + point.z)
                    .setColor(color | (alpha << 24))
                    .setUv(vertex.u(), vertex.v())
                    .setOverlay(vertex.overlay())
                    .setLight(vertex.light())
                    .setNormal(pose, normal.x, normal.y, normal.z);
            }
        }
    }

    /**
     * The butterfly variant draws the fragment pieces only while the fragment age is below 0.65,
     * then the ButterflyRenderer frame, which is built from the butterfly sequence itself rather
     * than from stored geometry.
     */
    private static void submitButterflies(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose, SubmitNodeCollector collector, Quaternionf rotation, Vec3 cameraRelative) {
        if (age < 0F || age >= EffectTimeline.totalDuration(cfg)) return;
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        if (fragmentAge < 0.65F) {
            for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
                RenderType material = effect.mesh().materials().get(batch.material());
                collector.submitCustomGeometry(pose, material,
                    (entry, buffer) -> butterflyBody(batch, effect.butterflies(), fragmentAge, cfg, entry, buffer));
            }
        }
        var frame = ButterflyRenderer.prepare(effect.butterflies(), fragmentAge, cfg, rotation, cameraRelative);
        collector.submitCustomGeometry(pose, ButterflyRenderer.material(),
            (entry, buffer) -> ButterflyRenderer.draw(frame, entry, buffer));
        if (age < EffectTimeline.strikeDuration(cfg)) {
            collector.submitCustomGeometry(pose, RenderTypes.lightning(),
                (entry, buffer) -> lightning(effect.lightning(), age, cfg, entry, buffer));
        }
    }

    private static void drawButterflies(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose, Function<RenderType, VertexConsumer> buffers, Quaternionf rotation, Vec3 cameraRelative) {
        if (age < 0F || age >= EffectTimeline.totalDuration(cfg)) return;
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        if (fragmentAge < 0.65F) {
            for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
                butterflyBody(batch, effect.butterflies(), fragmentAge, cfg, pose.last(),
                    buffers.apply(effect.mesh().materials().get(batch.material())));
            }
        }
        var frame = ButterflyRenderer.prepare(effect.butterflies(), fragmentAge, cfg, rotation, cameraRelative);
        ButterflyRenderer.draw(frame, pose.last(), buffers.apply(ButterflyRenderer.material()));
        if (age < EffectTimeline.strikeDuration(cfg)) {
            lightning(effect.lightning(), age, cfg, pose.last(), buffers.apply(RenderTypes.lightning()));
        }
    }

    /**
     * This matches body, except that motion comes from the butterfly sequence's release and there
     * is no extra shrink by colour mix. Pieces are scaled about their centre and moved by the
     * sample offset, and normals are left unrotated.
     */
    private static void butterflyBody(FragmentGeometry.Batch batch, ButterflySequence sequence, float age, DormeRioConfig cfg, PoseStack.Pose pose, VertexConsumer buffer) {
        for (FragmentGeometry.Piece piece : batch.pieces()) {
            FragmentMotion.Sample motion = sequence.release(piece, age);
            float scale = motion.scale();
            if (scale < 0.001F || motion.alpha() < 0.002F) continue;
            float x = piece.x() + (float) motion.offset().x();
            float y = piece.y() + (float) motion.offset().y();
            float z = piece.z() + (float) motion.offset().z();
            for (MeshSnapshot.Vertex vertex : piece.vertices()) {
                // The blend toward butterflyColor is capped at 85% of colorMix.
                int color = FragmentMotion.blendRgb(vertex.color(), cfg.butterflyColor, motion.colorMix() * 0.85F);
                int alpha = Math.round((vertex.color() >>> 24) * motion.alpha());
                buffer.addVertex(pose, x + (vertex.x() - piece.x()) * scale, y + (vertex.y() - piece.y()) * scale, z + (vertex.z() - piece.z()) * scale)
                    .setColor(color | (alpha << 24))
                    .setUv(vertex.u(), vertex.v())
                    .setOverlay(vertex.overlay())
                    .setLight(vertex.light())
                    .setNormal(pose, vertex.nx(), vertex.ny(), vertex.nz());
            }
        }
    }

    /**
     * progress runs from 0 to 1 over the strike, and the alpha fades by smoothstep from progress
     * 0.12 to 1. Example: progress 0.56 gives t = 0.44 / 0.88 = 0.5 and smooth 0.5, so the alpha
     * is 0.5. Layers are drawn from the thin core outward.
     */
    private static void lightning(LightningGeometry geometry, float age, DormeRioConfig cfg, PoseStack.Pose pose, VertexConsumer buffer) {
        float progress = Math.clamp(age / EffectTimeline.strikeDuration(cfg), 0F, 1F);
        float alpha = 1F - smooth(0.12F, 1F, progress);
        int color = EffectTimeline.effectiveLightningColor(cfg);
        // The configured thickness is treated as a diameter and halved into a radius.
        float radius = cfg.lightningThickness * 0.5F;
        // The core is 28% of the radius, blended 84% toward white and at 90% of the alpha.
        lightningLayer(geometry, pose, buffer, radius * 0.28F, FragmentMotion.blendRgb(color, 0xFFFFFF, 0.84F), alpha * 0.9F);
        lightningLayer(geometry, pose, buffer, radius, color, alpha * 0.6F);
        if (cfg.lightningGlow > 0F) {
            // The two glow layers grow with lightningGlow. Example: at 0.5 they use radius times
            // 1.9 at alpha times 0.11, and radius times 4 at alpha times 0.04.
            lightningLayer(geometry, pose, buffer, radius * (1.4F + cfg.lightningGlow), color, alpha * cfg.lightningGlow * 0.22F);
            lightningLayer(geometry, pose, buffer, radius * (2F + 4F * cfg.lightningGlow), color, alpha * cfg.lightningGlow * 0.08F);
        }
    }

    /**
     * Every vertex is pushed along its stored offset direction by radius, so one geometry serves
     * every layer thickness. Only position and colour are written per vertex.
     */
    private static void lightningLayer(LightningGeometry geometry, PoseStack.Pose pose, VertexConsumer buffer, float radius, int color, float opacity) {
        int alpha = Math.clamp(Math.round(opacity * 255F), 0, 255);
        // An opacity that rounds to zero (below about 0.002) skips the whole layer.
        if (alpha == 0) return;
        // The OR assumes color carries only RGB in its low 24 bits.
        int rgba = color | (alpha << 24);
        for (LightningGeometry.Vertex vertex : geometry.vertices()) {
            buffer.addVertex(pose, vertex.x() + vertex.offsetX() * radius, vertex.y() + vertex.offsetY() * radius, vertex.z() + vertex.offsetZ() * radius)
                .setColor(rgba);
        }
    }

    /**
     * When glow is on the emissive variant is used, which pairs with the fixed light value that
     * glow() uses in that case.
     */
    private static RenderType glowType(DormeRioConfig cfg) {
        return cfg.glow > 0F ? RenderTypes.entityTranslucentEmissive(BLOB) : RenderTypes.entityTranslucent(BLOB);
    }

    /**
     * The default burst. The piece scale from the motion sample is further shrunk by smoothstep of
     * colorMix from 0.2 to 0.95, so a piece vanishes once colorMix reaches 0.95. Example: colorMix
     * 0.575 gives t = 0.5, which halves the scale. Vertices are scaled about the piece centre and
     * moved by the sample offset; normals are unrotated.
     */
    private static void body(FragmentGeometry.Batch batch, float age, DormeRioConfig cfg, PoseStack.Pose pose, VertexConsumer buffer) {
        for (FragmentGeometry.Piece piece : batch.pieces()) {
            FragmentMotion.Sample motion = FragmentMotion.sample(piece.seed(), age, cfg);
            float morph = motion.colorMix();
            float scale = motion.scale() * (1F - smooth(0.2F, 0.95F, morph));
            if (scale < 0.001F || motion.alpha() < 0.002F) continue;
            float x = piece.x() + (float) motion.offset().x();
            float y = piece.y() + (float) motion.offset().y();
            float z = piece.z() + (float) motion.offset().z();
            for (MeshSnapshot.Vertex vertex : piece.vertices()) {
                // The blend toward cfg.color uses the same morph value, capped at 85%.
                int color = FragmentMotion.blendRgb(vertex.color(), cfg.color, morph * 0.85F);
                int alpha = Math.round((vertex.color() >>> 24) * motion.alpha());
                buffer.addVertex(pose, x + (vertex.x() - piece.x()) * scale, y + (vertex.y() - piece.y()) * scale, z + (vertex.z() - piece.z()) * scale)
                    .setColor(color | (alpha << 24))
                    .setUv(vertex.u(), vertex.v())
                    .setOverlay(vertex.overlay())
                    .setLight(vertex.light())
                    .setNormal(pose, vertex.nx(), vertex.ny(), vertex.nz());
            }
        }
    }

    /**
     * Camera-facing sprites for each glow point. right and up are the camera axes, so the quads
     * face the viewer. When trails are on, quality sets 1 to 3 trailing copies sampled at earlier
     * ages, drawn oldest first with the current head last.
     */
    private static void glow(EffectInstance effect, float age, DormeRioConfig cfg, PoseStack.Pose pose, VertexConsumer buffer, Quaternionf rotation) {
        Vector3f right = new Vector3f(1F, 0F, 0F).rotate(rotation);
        Vector3f up = new Vector3f(0F, 1F, 0F).rotate(rotation);
        // With trails off, trailSteps is 0 and the loop below runs once for the head only.
        int trailSteps = cfg.trails ? switch (cfg.quality) {
            case LOW -> 1;
            case MEDIUM -> 2;
            case HIGH -> 3;
        } : 0;
        for (FragmentGeometry.Glow glow : effect.fragments().glows()) {
            FragmentMotion.Sample current = FragmentMotion.sample(glow.seed(), age, cfg);
            // birth fades a glow in as colorMix goes from 0.01 to 0.55. Together with
            // current.alpha it also gates and scales every trail copy.
            float birth = smooth(0.01F, 0.55F, current.colorMix());
            if (birth <= 0.001F || current.alpha() <= 0.001F) continue;
            MeshSnapshot.Vertex origin = glow.origin();
            for (int trail = trailSteps; trail >= 0; trail--) {
                // Each trail step looks 0.045 fragment-age units back, floored at 0.
                float previousAge = Math.max(0F, age - trail * 0.045F);
                FragmentMotion.Sample motion = trail == 0 ? current : FragmentMotion.sample(glow.seed(), previousAge, cfg);
                float radius = cfg.fragmentSize * motion.scale() * glow.seed().size() * (trail == 0 ? 1F : 0.72F);
                // The head is at full size with opacity 0.75 + glow × 0.25. Trails are at 72% size
                // with opacity 0.10 × (1 − trail / (steps + 1)). Example on HIGH (3 steps): trail
                // 3 is 0.025, trail 2 is 0.05 and trail 1 is 0.075, each times alpha and birth.
                float opacity = current.alpha() * birth * (trail == 0 ? 0.75F + cfg.glow * 0.25F : 0.10F * (1F - (float) trail / (trailSteps + 1)));
                if (radius < 0.0005F || opacity < 0.002F) continue;
                // The alpha is clamped to a byte and ORed over cfg.color, which is assumed to hold
                // only RGB.
                int color = (Math.clamp(Math.round(opacity * 255F), 0, 255) << 24) | cfg.color;
                float x = origin.x() + (float) motion.offset().x();
                float y = origin.y() + (float) motion.offset().y();
                float z = origin.z() + (float) motion.offset().z();
                // With glow on, a fixed light value replaces the origin vertex's sampled light.
                int light = cfg.glow > 0F ? 15728880 : origin.light();
                quad(buffer, pose, right, up, x, y, z, radius, color, light);
                if (trail == 0 && cfg.glow > 0.01F) {
                    // The halo is drawn only on the head, at radius × (2.2 + glow). Its alpha is
                    // opacity × glow × 65; for example, opacity 0.8 and glow 1 give 52.
                    int halo = (Math.round(opacity * cfg.glow * 65F) << 24) | cfg.color;
                    quad(buffer, pose, right, up, x, y, z, radius * (2.2F + cfg.glow), halo, light);
                }
            }
        }
    }

    /**
     * Corners go (−,−), (+,−), (+,+), (−,+) in the right/up plane, with V flipped so the texture's
     * top row lands on the up side.
     */
    private static void quad(VertexConsumer buffer, PoseStack.Pose pose, Vector3f right, Vector3f up, float x, float y, float z, float radius, int color, int light) {
        vertex(buffer, pose, right, up, x, y, z, -radius, -radius, 0F, 1F, color, light);
        vertex(buffer, pose, right, up, x, y, z, radius, -radius, 1F, 1F, color, light);
        vertex(buffer, pose, right, up, x, y, z, radius, radius, 1F, 0F, color, light);
        vertex(buffer, pose, right, up, x, y, z, -radius, radius, 0F, 0F, color, light);
    }

    /**
     * Position is the centre plus right × sx plus up × sy. Overlay is none and the normal is fixed
     * at (0, 0, 1) regardless of facing.
     */
    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vector3f right, Vector3f up, float x, float y, float z, float sx, float sy, float u, float v, int color, int light) {
        buffer.addVertex(pose, x + right.x * sx + up.x * sy, y + right.y * sx + up.y * sy, z + right.z * sx + up.z * sy)
            .setColor(color)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, 0F, 0F, 1F);
    }

    /**
     * Smoothstep: value is mapped to t in [0,1] between from and to, then eased as 3t² − 2t³.
     * Example: from 0.2, to 0.95, value 0.575 gives t 0.5 and a result of 0.5. from must differ
     * from to.
     */
    private static float smooth(float from, float to, float value) {
        float t = Math.clamp((value - from) / (to - from), 0F, 1F);
        return t * t * (3F - 2F * t);
    }
}
