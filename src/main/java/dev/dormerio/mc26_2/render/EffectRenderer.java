/*
 * Renders one timed effect in one of four modes: abduction, supernova, butterflies, or a default
 * fragment burst with glow sprites. Each mode also draws a lightning bolt while the age is inside
 * the strike window. There are two matching entry points. The submit methods queue deferred
 * callbacks on a SubmitNodeCollector, and the draw methods write at once into VertexConsumers
 * looked up per RenderType. Both paths pick the mode the same way, reject ages outside [0,
 * totalDuration), turn the age into fragmentAge through EffectTimeline, and share the private
 * vertex writers, so both paths produce the same geometry.
 */
package dev.dormerio.mc26_2.render;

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

public final class EffectRenderer {
    /**
     * Texture for the camera-facing glow quads; glowType picks the emissive or plain translucent
     * entity render type with it.
     */
    private static final Identifier BLOB = Identifier.fromNamespaceAndPath("dormerio", "textures/effect/blob.png");

    private EffectRenderer() {
    }

    /**
     * Forwards a fixed cameraRelative of (0, 1, 1000). Only the abduction, supernova and butterfly
     * paths pass that value on; the default fragment path never reads it.
     */
    public static void submit(
            EffectInstance effect,
            float age,
            DormeRioConfig cfg,
            PoseStack pose,
            SubmitNodeCollector collector,
            Quaternionf cameraRotation
    ) {
        submit(effect, age, cfg, pose, collector, cameraRotation, new Vec3(0.0, 1.0, 1000.0));
    }

    /**
     * The mode checks run in a fixed order: abduction, then supernova, then butterflies. If more
     * than one sequence is set, the earliest one wins and the others are ignored.
     */
    public static void submit(
            EffectInstance effect,
            float age,
            DormeRioConfig cfg,
            PoseStack pose,
            SubmitNodeCollector collector,
            Quaternionf cameraRotation,
            Vec3 cameraRelative
    ) {
        if (effect.abduction() != null) {
            submitAbduction(effect, age, cfg, pose, collector, cameraRotation, cameraRelative);
            return;
        }
        if (effect.supernova() != null) {
            submitSupernova(effect, age, cfg, pose, collector, cameraRotation, cameraRelative);
            return;
        }
        if (effect.butterflies() != null) {
            submitButterflies(effect, age, cfg, pose, collector, cameraRotation, cameraRelative);
            return;
        }
        // An age equal to totalDuration is already out of range, so nothing is submitted on the
        // final instant.
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) return;
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        // There is one submission per batch, because each batch can use a different RenderType
        // taken from the mesh's materials.
        for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
            RenderType material = effect.mesh().materials().get(batch.material());
            // The lambda runs later, when the collector flushes. It captures batch and
            // fragmentAge, which are fixed for this frame.
            collector.submitCustomGeometry(pose, material,
                    (entry, buffer) -> body(batch, fragmentAge, cfg, entry, buffer));
        }
        // The deferred glow callback gets a copy of the camera rotation, so later changes to the
        // caller's quaternion cannot reach it. The draw path passes the original, because it uses
        // it at once.
        Quaternionf rotation = new Quaternionf(cameraRotation);
        collector.submitCustomGeometry(pose, glowType(cfg),
                (entry, buffer) -> glow(effect, fragmentAge, cfg, entry, buffer, rotation));
        // Lightning is drawn only for the first strikeDuration of the effect; the fragments can
        // outlive it.
        if (age < EffectTimeline.strikeDuration(cfg)) {
            collector.submitCustomGeometry(pose, RenderTypes.lightning(),
                    (entry, buffer) -> lightning(effect.lightning(), age, cfg, entry, buffer));
        }
    }

    /**
     * Same fixed cameraRelative default as the submit overload, for immediate drawing.
     */
    public static void draw(
            EffectInstance effect,
            float age,
            DormeRioConfig cfg,
            PoseStack pose,
            Function<RenderType, VertexConsumer> buffers,
            Quaternionf cameraRotation
    ) {
        draw(effect, age, cfg, pose, buffers, cameraRotation, new Vec3(0.0, 1.0, 1000.0));
    }

    /**
     * Immediate mirror of submit. The buffers function is applied once per material, and the
     * writes run in order: bodies, glow, then lightning.
     */
    public static void draw(
            EffectInstance effect,
            float age,
            DormeRioConfig cfg,
            PoseStack pose,
            Function<RenderType, VertexConsumer> buffers,
            Quaternionf cameraRotation,
            Vec3 cameraRelative
    ) {
        if (effect.abduction() != null) {
            drawAbduction(effect, age, cfg, pose, buffers, cameraRotation, cameraRelative);
            return;
        }
        if (effect.supernova() != null) {
            drawSupernova(effect, age, cfg, pose, buffers, cameraRotation, cameraRelative);
            return;
        }
        if (effect.butterflies() != null) {
            drawButterflies(effect, age, cfg, pose, buffers, cameraRotation, cameraRelative);
            return;
        }
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) return;
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
            body(batch, fragmentAge, cfg, pose.last(),
                    buffers.apply(effect.mesh().materials().get(batch.material())));
        }
        glow(effect, fragmentAge, cfg, pose.last(), buffers.apply(glowType(cfg)), cameraRotation);
        if (age < EffectTimeline.strikeDuration(cfg)) {
            lightning(effect.lightning(), age, cfg, pose.last(), buffers.apply(RenderTypes.lightning()));
        }
    }

    private static void submitAbduction(
            EffectInstance effect,
            float age,
            DormeRioConfig cfg,
            PoseStack pose,
            SubmitNodeCollector collector,
            Quaternionf cameraRotation,
            Vec3 cameraRelative
    ) {
        // The same [0, totalDuration) guard as the default path. It comes before sampling, so
        // sample never sees an out-of-range age.
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) return;
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        AbductionSequence sequence = effect.abduction();
        // The state is sampled once and shared by the player-body callbacks and
        // AbductionRenderer.prepare, so the mesh and the extra layers agree on the same moment.
        AbductionSequence.State state = sequence.sample(fragmentAge);
        // The player mesh is skipped when it is too small or too faint to see. A scale or alpha of
        // 0.001 or below counts as hidden.
        if (state.playerScale() > 0.001F && state.playerAlpha() > 0.001F) {
            for (MeshSnapshot.Part part : effect.mesh().geometry().parts()) {
                collector.submitCustomGeometry(pose, effect.mesh().materials().get(part.material()),
                        (entry, buffer) -> abductionBody(part, sequence, state, entry, buffer));
            }
        }
        // The frame is built now, outside the callbacks. Its batches and materials are therefore
        // fixed before anything is flushed.
        AbductionRenderer.Frame frame = AbductionRenderer.prepare(
                sequence, effect.abductionGeometry(), state, cfg, cameraRotation, cameraRelative);
        for (AbductionRenderer.Batch batch : frame.batches()) {
            // Each batch is submitted with its own order value from the frame, so
            // AbductionRenderer decides how its layers are ordered. drawAbduction simply writes
            // the batches in list order.
            collector.order(batch.order()).submitCustomGeometry(pose, batch.material(),
                    (entry, buffer) -> AbductionRenderer.draw(batch, entry, buffer));
        }
        if (age < EffectTimeline.strikeDuration(cfg)) {
            collector.submitCustomGeometry(pose, RenderTypes.lightning(),
                    (entry, buffer) -> lightning(effect.lightning(), age, cfg, entry, buffer));
        }
    }

    private static void drawAbduction(
            EffectInstance effect,
            float age,
            DormeRioConfig cfg,
            PoseStack pose,
            Function<RenderType, VertexConsumer> buffers,
            Quaternionf cameraRotation,
            Vec3 cameraRelative
    ) {
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) return;
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        AbductionSequence sequence = effect.abduction();
        AbductionSequence.State state = sequence.sample(fragmentAge);
        if (state.playerScale() > 0.001F && state.playerAlpha() > 0.001F) {
            for (MeshSnapshot.Part part : effect.mesh().geometry().parts()) {
                abductionBody(part, sequence, state, pose.last(),
                        buffers.apply(effect.mesh().materials().get(part.material())));
            }
        }
        AbductionRenderer.Frame frame = AbductionRenderer.prepare(
                sequence, effect.abductionGeometry(), state, cfg, cameraRotation, cameraRelative);
        for (AbductionRenderer.Batch batch : frame.batches()) {
            AbductionRenderer.draw(batch, pose.last(), buffers.apply(batch.material()));
        }
        if (age < EffectTimeline.strikeDuration(cfg)) {
            lightning(effect.lightning(), age, cfg, pose.last(), buffers.apply(RenderTypes.lightning()));
        }
    }

    /**
     * Places the whole player mesh. Each vertex is moved so the source pivot is the origin, scaled
     * uniformly, turned about Y by playerYaw, then moved to the player position. Normals are only
     * rotated, because a uniform scale does not change their direction.
     */
    private static void abductionBody(
            MeshSnapshot.Part part,
            AbductionSequence sequence,
            AbductionSequence.State state,
            PoseStack.Pose pose,
            VertexConsumer output
    ) {
        AbductionSequence.Point pivot = sequence.sourcePivot();
        Quaternionf rotation = new Quaternionf().rotationY(state.playerYaw());
        Vector3f position = new Vector3f();
        Vector3f normal = new Vector3f();
        for (MeshSnapshot.Vertex vertex : part.vertices()) {
            // Translation comes last, so the yaw turns the mesh about its pivot. For example, a
            // vertex at pivot + (1, 0, 0), scaled by 0.5 and turned a quarter turn, becomes (0, 0,
            // -0.5) before the player offset is added.
            position.set(vertex.x() - pivot.x(), vertex.y() - pivot.y(), vertex.z() - pivot.z())
                    .mul(state.playerScale())
                    .rotate(rotation)
                    .add(state.playerX(), state.playerY(), state.playerZ());
            normal.set(vertex.nx(), vertex.ny(), vertex.nz()).rotate(rotation);
            // The alpha byte is read with an unsigned shift and faded by playerAlpha. For example,
            // 255 × 0.5 rounds to 128. The clamp keeps the result in 0..255 even if playerAlpha
            // leaves [0, 1].
            int alpha = Math.clamp(Math.round((vertex.color() >>> 24) * state.playerAlpha()), 0, 255);
            output.addVertex(pose, position.x, position.y, position.z)
                    .setColor((vertex.color() & 0x00FFFFFF) | (alpha << 24))
                    .setUv(vertex.u(), vertex.v())
                    .setOverlay(vertex.overlay())
                    .setLight(vertex.light())
                    .setNormal(pose, normal.x, normal.y, normal.z);
        }
    }

    private static void submitSupernova(
            EffectInstance effect,
            float age,
            DormeRioConfig cfg,
            PoseStack pose,
            SubmitNodeCollector collector,
            Quaternionf cameraRotation,
            Vec3 cameraRelative
    ) {
        // Range guard shared by all modes; the supernova layer is not drawn outside the total
        // duration either.
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) return;
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        // Fragment bodies stop at fragmentAge 0.98. After that only the SupernovaRenderer frame
        // and, while it lasts, the lightning are drawn.
        if (fragmentAge < 0.98F) {
            for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
                RenderType material = effect.mesh().materials().get(batch.material());
                collector.submitCustomGeometry(pose, material,
                        (entry, buffer) -> supernovaBody(batch, effect.supernova(), fragmentAge, cfg, entry, buffer));
            }
        }
        // The supernova frame comes from the effect's supernova geometry, not from the fragment
        // batches. It is submitted with a single material.
        SupernovaRenderer.Frame frame = SupernovaRenderer.prepare(
                effect.supernovaGeometry(), fragmentAge, cfg, cameraRotation, cameraRelative);
        collector.submitCustomGeometry(pose, SupernovaRenderer.material(),
                (entry, buffer) -> SupernovaRenderer.draw(frame, entry, buffer));
        if (age < EffectTimeline.strikeDuration(cfg)) {
            collector.submitCustomGeometry(pose, RenderTypes.lightning(),
                    (entry, buffer) -> lightning(effect.lightning(), age, cfg, entry, buffer));
        }
    }

    private static void drawSupernova(
            EffectInstance effect,
            float age,
            DormeRioConfig cfg,
            PoseStack pose,
            Function<RenderType, VertexConsumer> buffers,
            Quaternionf cameraRotation,
            Vec3 cameraRelative
    ) {
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) return;
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        if (fragmentAge < 0.98F) {
            for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
                supernovaBody(batch, effect.supernova(), fragmentAge, cfg, pose.last(),
                        buffers.apply(effect.mesh().materials().get(batch.material())));
            }
        }
        SupernovaRenderer.Frame frame = SupernovaRenderer.prepare(
                effect.supernovaGeometry(), fragmentAge, cfg, cameraRotation, cameraRelative);
        SupernovaRenderer.draw(frame, pose.last(), buffers.apply(SupernovaRenderer.material()));
        if (age < EffectTimeline.strikeDuration(cfg)) {
            lightning(effect.lightning(), age, cfg, pose.last(), buffers.apply(RenderTypes.lightning()));
        }
    }

    /**
     * Unlike body, each piece here is also spun. The piece's vertices are taken relative to its
     * centre, scaled, rotated by the sampled Euler angles, then placed at the sampled absolute
     * position. The piece's own position is not added back.
     */
    private static void supernovaBody(
            FragmentGeometry.Batch batch,
            SupernovaSequence sequence,
            float age,
            DormeRioConfig cfg,
            PoseStack.Pose pose,
            VertexConsumer output
    ) {
        Vector3f position = new Vector3f();
        Vector3f normal = new Vector3f();
        // One quaternion is reused. rotationXYZ overwrites it for each piece rather than adding to
        // the last one, so no rotation carries over between pieces.
        Quaternionf rotation = new Quaternionf();
        for (FragmentGeometry.Piece piece : batch.pieces()) {
            SupernovaSequence.PieceState state = sequence.sample(piece, age);
            // Pieces that are almost invisible are skipped whole, to save vertex writes.
            if (state.scale() < 0.001F || state.alpha() < 0.002F) continue;
            rotation.rotationXYZ(state.rotationX(), state.rotationY(), state.rotationZ());
            for (MeshSnapshot.Vertex vertex : piece.vertices()) {
                position.set(vertex.x() - piece.x(), vertex.y() - piece.y(), vertex.z() - piece.z())
                        .mul(state.scale())
                        .rotate(rotation);
                normal.set(vertex.nx(), vertex.ny(), vertex.nz()).rotate(rotation);
                // The colour moves toward the configured supernova colour by colorMix × 0.90. The
                // alpha is then ORed into the top byte.
                int color = FragmentMotion.blendRgb(vertex.color(), cfg.supernovaColor, state.colorMix() * 0.90F);
                int alpha = Math.round((vertex.color() >>> 24) * state.alpha());
                output.addVertex(pose,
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

    private static void submitButterflies(
            EffectInstance effect,
            float age,
            DormeRioConfig cfg,
            PoseStack pose,
            SubmitNodeCollector collector,
            Quaternionf cameraRotation,
            Vec3 cameraRelative
    ) {
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) return;
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        // In butterfly mode the fragment bodies last only until fragmentAge 0.65. After that only
        // the butterfly frame and lightning remain.
        if (fragmentAge < 0.65F) {
            for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
                RenderType material = effect.mesh().materials().get(batch.material());
                collector.submitCustomGeometry(pose, material,
                        (entry, buffer) -> butterflyBody(
                                batch, effect.butterflies(), fragmentAge, cfg, entry, buffer));
            }
        }
        // The butterfly frame is built from the butterfly sequence itself, not from separate
        // geometry.
        ButterflyRenderer.Frame frame = ButterflyRenderer.prepare(
                effect.butterflies(), fragmentAge, cfg, cameraRotation, cameraRelative);
        collector.submitCustomGeometry(pose, ButterflyRenderer.material(),
                (entry, buffer) -> ButterflyRenderer.draw(frame, entry, buffer));
        if (age < EffectTimeline.strikeDuration(cfg)) {
            collector.submitCustomGeometry(pose, RenderTypes.lightning(),
                    (entry, buffer) -> lightning(effect.lightning(), age, cfg, entry, buffer));
        }
    }

    private static void drawButterflies(
            EffectInstance effect,
            float age,
            DormeRioConfig cfg,
            PoseStack pose,
            Function<RenderType, VertexConsumer> buffers,
            Quaternionf cameraRotation,
            Vec3 cameraRelative
    ) {
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) return;
        float fragmentAge = EffectTimeline.fragmentAge(age, cfg);
        if (fragmentAge < 0.65F) {
            for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
                butterflyBody(batch, effect.butterflies(), fragmentAge, cfg, pose.last(),
                        buffers.apply(effect.mesh().materials().get(batch.material())));
            }
        }
        ButterflyRenderer.Frame frame = ButterflyRenderer.prepare(
                effect.butterflies(), fragmentAge, cfg, cameraRotation, cameraRelative);
        ButterflyRenderer.draw(frame, pose.last(), buffers.apply(ButterflyRenderer.material()));
        if (age < EffectTimeline.strikeDuration(cfg)) {
            lightning(effect.lightning(), age, cfg, pose.last(), buffers.apply(RenderTypes.lightning()));
        }
    }

    /**
     * Each piece gets its motion from the sequence's release sample instead of
     * FragmentMotion.sample. The piece is offset, then scaled about its own centre. It is never
     * rotated, so the vertex normals are passed through unchanged.
     */
    private static void butterflyBody(
            FragmentGeometry.Batch batch,
            ButterflySequence sequence,
            float age,
            DormeRioConfig cfg,
            PoseStack.Pose pose,
            VertexConsumer output
    ) {
        for (FragmentGeometry.Piece piece : batch.pieces()) {
            FragmentMotion.Sample motion = sequence.release(piece, age);
            float scale = motion.scale();
            if (scale < 0.001F || motion.alpha() < 0.002F) continue;
            float x = piece.x() + (float) motion.offset().x();
            float y = piece.y() + (float) motion.offset().y();
            float z = piece.z() + (float) motion.offset().z();
            for (MeshSnapshot.Vertex vertex : piece.vertices()) {
                // The blend factor toward the butterfly colour is colorMix × 0.85.
                int color = FragmentMotion.blendRgb(vertex.color(), cfg.butterflyColor, motion.colorMix() * 0.85F);
                int alpha = Math.round((vertex.color() >>> 24) * motion.alpha());
                output.addVertex(pose,
                                x + (vertex.x() - piece.x()) * scale,
                                y + (vertex.y() - piece.y()) * scale,
                                z + (vertex.z() - piece.z()) * scale)
                        .setColor(color | (alpha << 24))
                        .setUv(vertex.u(), vertex.v())
                        .setOverlay(vertex.overlay())
                        .setLight(vertex.light())
                        .setNormal(pose, vertex.nx(), vertex.ny(), vertex.nz());
            }
        }
    }

    /**
     * The bolt is drawn as up to four layers built from the same geometry, each with a different
     * width, colour and opacity.
     */
    private static void lightning(
            LightningGeometry geometry,
            float age,
            DormeRioConfig cfg,
            PoseStack.Pose pose,
            VertexConsumer output
    ) {
        // progress runs from 0 at the strike to 1 at strikeDuration. The clamp holds it at 1 if
        // age passes the window.
        float progress = Math.clamp(age / EffectTimeline.strikeDuration(cfg), 0.0F, 1.0F);
        // The bolt stays fully opaque until 12% of the strike, then fades smoothly to 0. For
        // example, progress 0.56 gives t = 0.5, smooth = 0.5, and alpha 0.5.
        float alpha = 1.0F - smooth(0.12F, 1.0F, progress);
        int color = EffectTimeline.effectiveLightningColor(cfg);
        float radius = cfg.lightningThickness * 0.5F;
        // Bright core, main bolt, then optional wider glow layers.
        lightningLayer(geometry, pose, output, radius * 0.28F,
                FragmentMotion.blendRgb(color, 0xFFFFFF, 0.84F), alpha * 0.9F);
        lightningLayer(geometry, pose, output, radius, color, alpha * 0.6F);
        // The two wider layers are only added when lightningGlow is positive. With lightningGlow
        // 0.5 their radii are 1.9 × and 4.0 × the main radius, and their opacities are alpha ×
        // 0.11 and alpha × 0.04.
        if (cfg.lightningGlow > 0.0F) {
            lightningLayer(geometry, pose, output, radius * (1.4F + cfg.lightningGlow),
                    color, alpha * cfg.lightningGlow * 0.22F);
            lightningLayer(geometry, pose, output, radius * (2.0F + cfg.lightningGlow * 4.0F),
                    color, alpha * cfg.lightningGlow * 0.08F);
        }
    }

    /**
     * Each geometry vertex is a point on the bolt plus an offset direction. Scaling the offset by
     * radius widens the same shape without rebuilding it. Only position and colour are written.
     */
    private static void lightningLayer(
            LightningGeometry geometry,
            PoseStack.Pose pose,
            VertexConsumer output,
            float radius,
            int color,
            float opacity
    ) {
        // A layer that rounds to zero alpha is skipped. For example, opacity 0.001 gives
        // round(0.255) = 0. The colour is ORed with alpha, so it must have an empty top byte.
        int alpha = Math.clamp(Math.round(opacity * 255.0F), 0, 255);
        if (alpha == 0) return;
        int rgba = color | (alpha << 24);
        for (LightningGeometry.Vertex vertex : geometry.vertices()) {
            output.addVertex(pose,
                            vertex.x() + vertex.offsetX() * radius,
                            vertex.y() + vertex.offsetY() * radius,
                            vertex.z() + vertex.offsetZ() * radius)
                    .setColor(rgba);
        }
    }

    /**
     * A positive glow setting switches the glow quads to the emissive translucent type; otherwise
     * they use plain entity translucency.
     */
    private static RenderType glowType(DormeRioConfig cfg) {
        return cfg.glow > 0.0F ? RenderTypes.entityTranslucentEmissive(BLOB) : RenderTypes.entityTranslucent(BLOB);
    }

    /**
     * Default fragment body. morph (colorMix) moves the colour toward cfg.color by morph × 0.85,
     * and shrinks the piece by a smoothstep over morph 0.20 to 0.95. For example, morph 0.575
     * halves the scale, and at 0.95 or above the piece is skipped.
     */
    private static void body(
            FragmentGeometry.Batch batch,
            float age,
            DormeRioConfig cfg,
            PoseStack.Pose pose,
            VertexConsumer output
    ) {
        for (FragmentGeometry.Piece piece : batch.pieces()) {
            FragmentMotion.Sample motion = FragmentMotion.sample(piece.seed(), age, cfg);
            float morph = motion.colorMix();
            float scale = motion.scale() * (1.0F - smooth(0.20F, 0.95F, morph));
            if (scale < 0.001F || motion.alpha() < 0.002F) continue;
            // The piece centre plus the sampled offset is the new centre. Each vertex keeps its
            // distance from the centre, times scale.
            float x = piece.x() + (float) motion.offset().x();
            float y = piece.y() + (float) motion.offset().y();
            float z = piece.z() + (float) motion.offset().z();
            for (MeshSnapshot.Vertex vertex : piece.vertices()) {
                int color = FragmentMotion.blendRgb(vertex.color(), cfg.color, morph * 0.85F);
                int alpha = Math.round((vertex.color() >>> 24) * motion.alpha());
                output.addVertex(pose,
                                x + (vertex.x() - piece.x()) * scale,
                                y + (vertex.y() - piece.y()) * scale,
                                z + (vertex.z() - piece.z()) * scale)
                        .setColor(color | (alpha << 24))
                        .setUv(vertex.u(), vertex.v())
                        .setOverlay(vertex.overlay())
                        .setLight(vertex.light())
                        .setNormal(pose, vertex.nx(), vertex.ny(), vertex.nz());
            }
        }
    }

    /**
     * Draws camera-facing sprites, one per glow fragment. The right and up vectors come from the
     * camera rotation, so each quad always faces the viewer. Trails are older samples of the same
     * seed, drawn smaller and fainter behind the current sprite.
     */
    private static void glow(
            EffectInstance effect,
            float age,
            DormeRioConfig cfg,
            PoseStack.Pose pose,
            VertexConsumer output,
            Quaternionf rotation
    ) {
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(rotation);
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(rotation);
        // Trails are controlled by both the trails flag and quality. LOW, MEDIUM and HIGH give 1,
        // 2 and 3 earlier samples, and 0 when trails are off.
        int trailSteps = cfg.trails ? switch (cfg.quality) {
            case LOW -> 1;
            case MEDIUM -> 2;
            case HIGH -> 3;
        } : 0;
        for (FragmentGeometry.Glow fragment : effect.fragments().glows()) {
            FragmentMotion.Sample current = FragmentMotion.sample(fragment.seed(), age, cfg);
            // birth rises over colorMix 0.01 to 0.55 and scales every layer's opacity. Sprites
            // appear while the fragment bodies are still shrinking.
            float birth = smooth(0.01F, 0.55F, current.colorMix());
            if (birth <= 0.001F || current.alpha() <= 0.001F) continue;
            MeshSnapshot.Vertex origin = fragment.origin();
            // The loop counts down, so the oldest trail is written first and the current sprite
            // last.
            for (int trail = trailSteps; trail >= 0; trail--) {
                // Each trail step looks back 0.045 age units. The age is clamped at 0, so early
                // trails repeat the first pose instead of sampling a negative age.
                float previousAge = Math.max(0.0F, age - trail * 0.045F);
                FragmentMotion.Sample motion = trail == 0
                        ? current
                        : FragmentMotion.sample(fragment.seed(), previousAge, cfg);
                float radius = cfg.fragmentSize * motion.scale() * fragment.seed().size()
                        * (trail == 0 ? 1.0F : 0.72F);
                // All layers use the current alpha and birth, not the past ones. Trail opacity
                // falls with distance; with HIGH quality, trails 3, 2 and 1 get 0.025, 0.05 and
                // 0.075 before those factors.
                float opacity = current.alpha() * birth
                        * (trail == 0 ? 0.75F + cfg.glow * 0.25F : 0.10F * (1.0F - (float) trail / (trailSteps + 1)));
                if (radius < 0.0005F || opacity < 0.002F) continue;
                // The rounded opacity becomes the alpha byte and is ORed with cfg.color, so
                // cfg.color must leave the top byte empty.
                int color = (Math.clamp(Math.round(opacity * 255.0F), 0, 255) << 24) | cfg.color;
                float x = origin.x() + (float) motion.offset().x();
                float y = origin.y() + (float) motion.offset().y();
                float z = origin.z() + (float) motion.offset().z();
                // Full-bright light when glowing, otherwise the source vertex light.
                int light = cfg.glow > 0.0F ? 15728880 : origin.light();
                quad(output, pose, right, up, x, y, z, radius, color, light);
                // Only the current sprite gets a halo, and only when glow exceeds 0.01. The halo
                // is (2.2 + glow) times wider, and its alpha is opacity × glow × 65; for example,
                // opacity 1 and glow 1 give 65.
                if (trail == 0 && cfg.glow > 0.01F) {
                    int halo = (Math.round(opacity * cfg.glow * 65.0F) << 24) | cfg.color;
                    quad(output, pose, right, up, x, y, z, radius * (2.2F + cfg.glow), halo, light);
                }
            }
        }
    }

    /**
     * The corners are written in the order (-,-), (+,-), (+,+), (-,+) in the right/up plane,
     * forming one quad. v is 1 at the bottom corners, so the texture shows upright.
     */
    private static void quad(
            VertexConsumer output,
            PoseStack.Pose pose,
            Vector3f right,
            Vector3f up,
            float x,
            float y,
            float z,
            float radius,
            int color,
            int light
    ) {
        vertex(output, pose, right, up, x, y, z, -radius, -radius, 0.0F, 1.0F, color, light);
        vertex(output, pose, right, up, x, y, z, radius, -radius, 1.0F, 1.0F, color, light);
        vertex(output, pose, right, up, x, y, z, radius, radius, 1.0F, 0.0F, color, light);
        vertex(output, pose, right, up, x, y, z, -radius, radius, 0.0F, 0.0F, color, light);
    }

    /**
     * Places a corner at the centre plus right × sx plus up × sy. The normal is a fixed (0, 0, 1)
     * through the pose, whatever the camera direction.
     */
    private static void vertex(
            VertexConsumer output,
            PoseStack.Pose pose,
            Vector3f right,
            Vector3f up,
            float x,
            float y,
            float z,
            float sx,
            float sy,
            float u,
            float v,
            int color,
            int light
    ) {
        output.addVertex(pose,
                        x + right.x * sx + up.x * sy,
                        y + right.y * sx + up.y * sy,
                        z + right.z * sx + up.z * sy)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Hermite smoothstep: 0 at or below from, 1 at or above to, and 0.5 at the midpoint. Every
     * call in this class passes from < to, so the division is never by zero.
     */
    private static float smooth(float from, float to, float value) {
        float t = Math.clamp((value - from) / (to - from), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
