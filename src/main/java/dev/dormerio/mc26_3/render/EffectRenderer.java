/*
 * Animates a captured player mesh breaking apart, with dust sprites and a lightning bolt, and has
 * three alternate variants: abduction, supernova and butterflies. The submit overloads queue
 * deferred writers with a SubmitNodeCollector, while the draw overloads write at once into buffers
 * looked up by render type; both make the same choices in the same order. Each path returns early
 * outside [0, total duration) and converts the raw age into a fragment time with
 * EffectTimeline.fragmentAge. It then emits mesh pieces, then the variant's own particles, then
 * lightning while the age is still inside the strike window. All per-call state passes through
 * parameters and lambda captures, so the class keeps no mutable fields.
 */
package dev.dormerio.mc26_3.render;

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
 * Static-only holder for the render paths; every method takes the effect, its age and the config
 * explicitly.
 */
public final class EffectRenderer {
    /**
     * Texture used by both glow render types, so every dust and halo quad samples this one image.
     */
    private static final Identifier BLOB =
            Identifier.fromNamespaceAndPath("dormerio", "textures/effect/blob.png");

    /**
     * Private so the class is never instantiated.
     */
    private EffectRenderer() {
    }

    /**
     * Convenience overload that passes a fixed default camera-relative vector to the full
     * overload, for callers that have none.
     */
    public static void submit(
            EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose,
            SubmitNodeCollector nodes, Quaternionf cameraRotation) {
        submit(effect, age, cfg, pose, nodes, cameraRotation, new Vec3(0, 1, 1_000));
    }

    /**
     * Dispatch order matters: abduction is checked before supernova, and supernova before
     * butterflies, so if several are set only the first non-null one renders. The age check below
     * applies only to the default shatter path, because each variant method performs its own
     * check.
     */
    public static void submit(
            EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose,
            SubmitNodeCollector nodes, Quaternionf cameraRotation, Vec3 cameraRelative) {
        if (effect.abduction() != null) {
            submitAbduction(effect, age, cfg, pose, nodes, cameraRotation, cameraRelative);
            return;
        }
        if (effect.supernova() != null) {
            submitSupernova(effect, age, cfg, pose, nodes, cameraRotation, cameraRelative);
            return;
        }
        if (effect.butterflies() != null) {
            submitButterflies(effect, age, cfg, pose, nodes, cameraRotation, cameraRelative);
            return;
        }

        // Nothing is queued outside the effect's lifetime; for example, an age of -0.1, or one
        // exactly equal to the total duration, returns here.
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }

        // This one fragment time is captured by both the body lambdas and the glow lambda, so
        // pieces and dust stay in step when the collector runs them later.
        float simAge = EffectTimeline.fragmentAge(age, cfg);
        for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
            // Each batch draws with the render type that its material index names in the mesh.
            RenderType type = effect.mesh().materials().get(batch.material());
            // The lambda only captures batch and simAge; the collector calls it later with the
            // entry pose and the buffer for this batch's render type.
            nodes.submitCustomGeometry(
                    pose,
                    type,
                    (entryPose, buffer) -> body(batch, simAge, cfg, entryPose, buffer)
            );
        }

        // Copied because the lambda runs later; the copy keeps the rotation from this call even if
        // the caller changes its quaternion before the collector flushes.
        Quaternionf orientation = new Quaternionf(cameraRotation);
        nodes.submitCustomGeometry(
                pose,
                glowType(cfg),
                (entryPose, buffer) -> glow(effect, simAge, cfg, entryPose, buffer, orientation)
        );

        // Lightning fades on the raw age against the strike duration, not on fragment time, and is
        // skipped entirely once the strike window has passed.
        if (age < EffectTimeline.strikeDuration(cfg)) {
            nodes.submitCustomGeometry(
                    pose,
                    RenderTypes.lightning(),
                    (entryPose, buffer) -> lightning(effect.lightning(), age, cfg, entryPose, buffer)
            );
        }
    }

    public static void draw(
            EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose,
            Function<RenderType, VertexConsumer> buffers, Quaternionf cameraRotation) {
        draw(effect, age, cfg, pose, buffers, cameraRotation, new Vec3(0, 1, 1_000));
    }

    /**
     * Immediate counterpart of the submit path: the same dispatch, age gate and drawing order, but
     * each buffer is fetched from the function for its render type and written at once, so the
     * camera rotation needs no copy.
     */
    public static void draw(
            EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose,
            Function<RenderType, VertexConsumer> buffers, Quaternionf cameraRotation, Vec3 cameraRelative) {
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

        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }

        float simAge = EffectTimeline.fragmentAge(age, cfg);
        for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
            // Buffer lookup happens per batch, so batches with different materials land in
            // different buffers.
            VertexConsumer buffer = buffers.apply(effect.mesh().materials().get(batch.material()));
            body(batch, simAge, cfg, pose.last(), buffer);
        }
        glow(effect, simAge, cfg, pose.last(), buffers.apply(glowType(cfg)), cameraRotation);

        if (age < EffectTimeline.strikeDuration(cfg)) {
            lightning(effect.lightning(), age, cfg, pose.last(), buffers.apply(RenderTypes.lightning()));
        }
    }

    /**
     * Draws the player mesh transformed by the sampled abduction state, then the abduction frame's
     * batches, then lightning during the strike.
     */
    private static void submitAbduction(
            EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose,
            SubmitNodeCollector nodes, Quaternionf cameraRotation, Vec3 cameraRelative) {
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }

        float simAge = EffectTimeline.fragmentAge(age, cfg);
        AbductionSequence sequence = effect.abduction();
        AbductionSequence.State state = sequence.sample(simAge);
        // An almost invisible or almost zero-size player (scale or alpha at or below 0.001) is not
        // drawn at all, which saves a full pass over the mesh.
        if (state.playerScale() > 0.001F && state.playerAlpha() > 0.001F) {
            for (MeshSnapshot.Part part : effect.mesh().geometry().parts()) {
                nodes.submitCustomGeometry(
                        pose,
                        effect.mesh().materials().get(part.material()),
                        (entryPose, buffer) -> abductionBody(part, sequence, state, entryPose, buffer)
                );
            }
        }
        // The frame is prepared now, outside any lambda, so it reflects this call's state and
        // camera; the deferred lambdas only write the prepared batches.
        AbductionRenderer.Frame frame = AbductionRenderer.prepare(
                sequence, effect.abductionGeometry(), state, cfg, cameraRotation, cameraRelative
        );
        for (AbductionRenderer.Batch batch : frame.batches()) {
            // Each batch goes through the collector's order(...) view with the order value it
            // carries, rather than the default submission order.
            nodes.order(batch.order()).submitCustomGeometry(
                    pose,
                    batch.material(),
                    (entryPose, buffer) -> AbductionRenderer.draw(batch, entryPose, buffer)
            );
        }

        if (age < EffectTimeline.strikeDuration(cfg)) {
            nodes.submitCustomGeometry(
                    pose,
                    RenderTypes.lightning(),
                    (entryPose, buffer) -> lightning(effect.lightning(), age, cfg, entryPose, buffer)
            );
        }
    }

    /**
     * Immediate-mode twin of submitAbduction with the same thresholds and sequence of steps.
     */
    private static void drawAbduction(
            EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose,
            Function<RenderType, VertexConsumer> buffers, Quaternionf cameraRotation, Vec3 cameraRelative) {
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }

        float simAge = EffectTimeline.fragmentAge(age, cfg);
        AbductionSequence sequence = effect.abduction();
        AbductionSequence.State state = sequence.sample(simAge);
        if (state.playerScale() > 0.001F && state.playerAlpha() > 0.001F) {
            for (MeshSnapshot.Part part : effect.mesh().geometry().parts()) {
                abductionBody(
                        part,
                        sequence,
                        state,
                        pose.last(),
                        buffers.apply(effect.mesh().materials().get(part.material()))
                );
            }
        }
        AbductionRenderer.Frame frame = AbductionRenderer.prepare(
                sequence, effect.abductionGeometry(), state, cfg, cameraRotation, cameraRelative
        );
        for (AbductionRenderer.Batch batch : frame.batches()) {
            AbductionRenderer.draw(batch, pose.last(), buffers.apply(batch.material()));
        }
        if (age < EffectTimeline.strikeDuration(cfg)) {
            lightning(effect.lightning(), age, cfg, pose.last(), buffers.apply(RenderTypes.lightning()));
        }
    }

    /**
     * Places each vertex relative to the sequence's source pivot, scales it uniformly, turns it by
     * the sampled yaw and moves it to the sampled player position. For example, a vertex 1 unit
     * above the pivot with scale 0.5 ends 0.5 above playerY, whatever the yaw. Normals get the yaw
     * only, since uniform scale does not change their direction.
     */
    private static void abductionBody(
            MeshSnapshot.Part part, AbductionSequence sequence, AbductionSequence.State state,
            PoseStack.Pose pose, VertexConsumer buffer) {
        AbductionSequence.Point pivot = sequence.sourcePivot();
        // The rotation and scratch vectors are built once per call and reused for every vertex.
        Quaternionf yaw = new Quaternionf().rotationY(state.playerYaw());
        Vector3f offset = new Vector3f();
        Vector3f normal = new Vector3f();
        for (MeshSnapshot.Vertex vertex : part.vertices()) {
            offset.set(
                    vertex.x() - pivot.x(),
                    vertex.y() - pivot.y(),
                    vertex.z() - pivot.z()
            ).mul(state.playerScale()).rotate(yaw).add(
                    state.playerX(), state.playerY(), state.playerZ()
            );
            normal.set(vertex.nx(), vertex.ny(), vertex.nz()).rotate(yaw);

            // Only the vertex's alpha byte is scaled and clamped; for example, 0xFF at playerAlpha
            // 0.4 gives 102. The mask below keeps the original RGB.
            int alpha = Math.clamp(Math.round((vertex.color() >>> 24) * state.playerAlpha()), 0, 255);
            buffer.addVertex(pose, offset.x, offset.y, offset.z)
                    .setColor((alpha << 24) | (vertex.color() & 0x00FF_FFFF))
                    .setUv(vertex.u(), vertex.v())
                    .setOverlay(vertex.overlay())
                    .setLight(vertex.light())
                    .setNormal(pose, normal.x, normal.y, normal.z)
                    .setUv3(vertex.u3(), vertex.v3());
        }
    }

    /**
     * Supernova variant: mesh pieces until fragment time 0.98, then only the SupernovaRenderer
     * frame and any lightning.
     */
    private static void submitSupernova(
            EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose,
            SubmitNodeCollector nodes, Quaternionf cameraRotation, Vec3 cameraRelative) {
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }

        float simAge = EffectTimeline.fragmentAge(age, cfg);
        // Past fragment time 0.98 the mesh pieces are no longer drawn; the supernova frame below
        // is still prepared and drawn on every call inside the lifetime.
        if (simAge < 0.98F) {
            for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
                nodes.submitCustomGeometry(
                        pose,
                        effect.mesh().materials().get(batch.material()),
                        (entryPose, buffer) -> supernovaBody(
                                batch, effect.supernova(), simAge, cfg, entryPose, buffer
                        )
                );
            }
        }
        SupernovaRenderer.Frame frame = SupernovaRenderer.prepare(
                effect.supernovaGeometry(), simAge, cfg, cameraRotation, cameraRelative
        );
        nodes.submitCustomGeometry(
                pose,
                SupernovaRenderer.material(),
                (entryPose, buffer) -> SupernovaRenderer.draw(frame, entryPose, buffer)
        );

        if (age < EffectTimeline.strikeDuration(cfg)) {
            nodes.submitCustomGeometry(
                    pose,
                    RenderTypes.lightning(),
                    (entryPose, buffer) -> lightning(effect.lightning(), age, cfg, entryPose, buffer)
            );
        }
    }

    private static void drawSupernova(
            EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose,
            Function<RenderType, VertexConsumer> buffers, Quaternionf cameraRotation, Vec3 cameraRelative) {
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }

        float simAge = EffectTimeline.fragmentAge(age, cfg);
        if (simAge < 0.98F) {
            for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
                supernovaBody(
                        batch,
                        effect.supernova(),
                        simAge,
                        cfg,
                        pose.last(),
                        buffers.apply(effect.mesh().materials().get(batch.material()))
                );
            }
        }
        SupernovaRenderer.Frame frame = SupernovaRenderer.prepare(
                effect.supernovaGeometry(), simAge, cfg, cameraRotation, cameraRelative
        );
        SupernovaRenderer.draw(
                frame, pose.last(), buffers.apply(SupernovaRenderer.material())
        );
        if (age < EffectTimeline.strikeDuration(cfg)) {
            lightning(effect.lightning(), age, cfg, pose.last(), buffers.apply(RenderTypes.lightning()));
        }
    }

    /**
     * Each piece is sampled from the supernova sequence and placed at the absolute sampled
     * position, not at an offset from its rest centre. It is scaled and rotated about its own
     * centre (piece x, y, z), and its colour is pulled toward the configured supernova colour.
     */
    private static void supernovaBody(
            FragmentGeometry.Batch batch, SupernovaSequence sequence, float simAge,
            DormeRioConfig cfg, PoseStack.Pose pose, VertexConsumer buffer) {
        Vector3f local = new Vector3f();
        Vector3f normal = new Vector3f();
        Quaternionf rotation = new Quaternionf();
        for (FragmentGeometry.Piece piece : batch.pieces()) {
            SupernovaSequence.PieceState state = sequence.sample(piece, simAge);
            // Pieces with scale below 0.001 or alpha below 0.002 are skipped before any vertex
            // work.
            if (state.scale() < 0.001F || state.alpha() < 0.002F) {
                continue;
            }
            // rotationXYZ overwrites the quaternion instead of multiplying into it, so rotations
            // do not carry over from one piece to the next.
            rotation.rotationXYZ(state.rotationX(), state.rotationY(), state.rotationZ());
            for (MeshSnapshot.Vertex vertex : piece.vertices()) {
                local.set(
                        vertex.x() - piece.x(),
                        vertex.y() - piece.y(),
                        vertex.z() - piece.z()
                ).mul(state.scale()).rotate(rotation);
                normal.set(vertex.nx(), vertex.ny(), vertex.nz()).rotate(rotation);

                // Scaling the mix by 0.90 means that even at colorMix 1 the result keeps 10% of
                // the vertex colour.
                int color = FragmentMotion.blendRgb(
                        vertex.color(), cfg.supernovaColor, state.colorMix() * 0.90F
                );
                int alpha = Math.round((vertex.color() >>> 24) * state.alpha());
                buffer.addVertex(
                                pose,
                                state.x() + local.x,
                                state.y() + local.y,
                                state.z() + local.z
                        ).setColor((alpha << 24) | color)
                        .setUv(vertex.u(), vertex.v())
                        .setOverlay(vertex.overlay())
                        .setLight(vertex.light())
                        .setNormal(pose, normal.x, normal.y, normal.z)
                        .setUv3(vertex.u3(), vertex.v3());
            }
        }
    }

    /**
     * Butterfly variant: mesh pieces until fragment time 0.65, then the ButterflyRenderer frame,
     * then any lightning.
     */
    private static void submitButterflies(
            EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose,
            SubmitNodeCollector nodes, Quaternionf cameraRotation, Vec3 cameraRelative) {
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }

        float simAge = EffectTimeline.fragmentAge(age, cfg);
        // The mesh is dropped earlier here (0.65) than in the supernova variant; after that only
        // the butterfly frame and lightning remain.
        if (simAge < 0.65F) {
            for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
                nodes.submitCustomGeometry(
                        pose,
                        effect.mesh().materials().get(batch.material()),
                        (entryPose, buffer) -> butterflyBody(
                                batch, effect.butterflies(), simAge, cfg, entryPose, buffer
                        )
                );
            }
        }
        ButterflyRenderer.Frame frame = ButterflyRenderer.prepare(
                effect.butterflies(), simAge, cfg, cameraRotation, cameraRelative
        );
        nodes.submitCustomGeometry(
                pose,
                ButterflyRenderer.material(),
                (entryPose, buffer) -> ButterflyRenderer.draw(frame, entryPose, buffer)
        );

        if (age < EffectTimeline.strikeDuration(cfg)) {
            nodes.submitCustomGeometry(
                    pose,
                    RenderTypes.lightning(),
                    (entryPose, buffer) -> lightning(effect.lightning(), age, cfg, entryPose, buffer)
            );
        }
    }

    private static void drawButterflies(
            EffectInstance effect, float age, DormeRioConfig cfg, PoseStack pose,
            Function<RenderType, VertexConsumer> buffers, Quaternionf cameraRotation, Vec3 cameraRelative) {
        if (age < 0.0F || age >= EffectTimeline.totalDuration(cfg)) {
            return;
        }

        float simAge = EffectTimeline.fragmentAge(age, cfg);
        if (simAge < 0.65F) {
            for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
                butterflyBody(
                        batch,
                        effect.butterflies(),
                        simAge,
                        cfg,
                        pose.last(),
                        buffers.apply(effect.mesh().materials().get(batch.material()))
                );
            }
        }
        ButterflyRenderer.Frame frame = ButterflyRenderer.prepare(
                effect.butterflies(), simAge, cfg, cameraRotation, cameraRelative
        );
        ButterflyRenderer.draw(
                frame, pose.last(), buffers.apply(ButterflyRenderer.material())
        );
        if (age < EffectTimeline.strikeDuration(cfg)) {
            lightning(effect.lightning(), age, cfg, pose.last(), buffers.apply(RenderTypes.lightning()));
        }
    }

    /**
     * Pieces follow the butterfly sequence's release sample: the sampled offset moves the piece
     * centre and the scale shrinks the piece about that centre. There is no rotation, so vertex
     * normals are passed through unchanged.
     */
    private static void butterflyBody(
            FragmentGeometry.Batch batch, ButterflySequence sequence, float simAge,
            DormeRioConfig cfg, PoseStack.Pose pose, VertexConsumer buffer) {
        for (FragmentGeometry.Piece piece : batch.pieces()) {
            FragmentMotion.Sample state = sequence.release(piece, simAge);
            float scale = state.scale();
            if (scale < 0.001F || state.alpha() < 0.002F) {
                continue;
            }
            float originX = piece.x() + (float) state.offset().x();
            float originY = piece.y() + (float) state.offset().y();
            float originZ = piece.z() + (float) state.offset().z();
            for (MeshSnapshot.Vertex vertex : piece.vertices()) {
                // The blend is capped at 85% toward the butterfly colour, because colorMix is
                // multiplied by 0.85.
                int color = FragmentMotion.blendRgb(
                        vertex.color(), cfg.butterflyColor, state.colorMix() * 0.85F
                );
                int alpha = Math.round((vertex.color() >>> 24) * state.alpha());
                buffer.addVertex(
                                pose,
                                originX + (vertex.x() - piece.x()) * scale,
                                originY + (vertex.y() - piece.y()) * scale,
                                originZ + (vertex.z() - piece.z()) * scale
                        ).setColor((alpha << 24) | color)
                        .setUv(vertex.u(), vertex.v())
                        .setOverlay(vertex.overlay())
                        .setLight(vertex.light())
                        .setNormal(pose, vertex.nx(), vertex.ny(), vertex.nz())
                        .setUv3(vertex.u3(), vertex.v3());
            }
        }
    }

    /**
     * Builds the bolt from stacked layers over the same geometry. Alpha stays at 1 until 12% of
     * the strike, then eases to 0 at the end; at progress 0.56 the smoothstep is 0.5, so alpha is
     * 0.5. With a thickness of 0.2 the base radius is 0.1: a near-white core of radius 0.028 at
     * 90% alpha, then the coloured main layer at radius 0.1 and 60% alpha.
     */
    private static void lightning(
            LightningGeometry geometry, float age, DormeRioConfig cfg, PoseStack.Pose pose,
            VertexConsumer buffer) {
        float progress = Math.clamp(age / EffectTimeline.strikeDuration(cfg), 0.0F, 1.0F);
        float alpha = 1.0F - smooth(0.12F, 1.0F, progress);
        int color = EffectTimeline.effectiveLightningColor(cfg);
        float radius = cfg.lightningThickness * 0.5F;
        lightningLayer(
                geometry, pose, buffer, radius * 0.28F,
                FragmentMotion.blendRgb(color, 0xFF_FFFF, 0.84F), alpha * 0.90F
        );
        lightningLayer(geometry, pose, buffer, radius, color, alpha * 0.60F);

        // The two outer halos exist only for positive lightningGlow. At glow 0.5 they have 1.9 and
        // 4.0 times the base radius, with alpha factors of 0.11 and 0.04.
        if (cfg.lightningGlow > 0.0F) {
            lightningLayer(
                    geometry, pose, buffer, radius * (1.4F + cfg.lightningGlow),
                    color, alpha * cfg.lightningGlow * 0.22F
            );
            lightningLayer(
                    geometry, pose, buffer, radius * (2.0F + cfg.lightningGlow * 4.0F),
                    color, alpha * cfg.lightningGlow * 0.08F
            );
        }
    }

    /**
     * Pushes every vertex out along its own offset direction by radius, so one geometry serves
     * every layer width. Only position and colour are written for these vertices.
     */
    private static void lightningLayer(
            LightningGeometry geometry, PoseStack.Pose pose, VertexConsumer buffer,
            float radius, int rgb, float opacity) {
        int alpha = Math.clamp(Math.round(opacity * 255.0F), 0, 255);
        // An opacity that rounds to alpha 0 (below about 1/510) skips the layer entirely.
        if (alpha == 0) {
            return;
        }
        // rgb is expected to have an empty top byte, because it is ORed in under the alpha.
        int color = (alpha << 24) | rgb;
        for (LightningGeometry.Vertex vertex : geometry.vertices()) {
            buffer.addVertex(
                    pose,
                    vertex.x() + vertex.offsetX() * radius,
                    vertex.y() + vertex.offsetY() * radius,
                    vertex.z() + vertex.offsetZ() * radius
            ).setColor(color);
        }
    }

    /**
     * Switches to the emissive variant only when glow is positive; this has to agree with the
     * light choice in glow(), which uses the same test.
     */
    private static RenderType glowType(DormeRioConfig cfg) {
        return cfg.glow > 0.0F
                ? RenderTypes.entityTranslucentEmissive(BLOB)
                : RenderTypes.entityTranslucent(BLOB);
    }

    /**
     * Default shatter pieces. The extra factor shrinks each piece as colorMix rises from 0.20 to
     * 0.95; at mix 0.575 the smoothstep is 0.5, so the piece is half its sampled scale. At 0.95 or
     * above it reaches 0 and is skipped, while glow dust fades in over mix 0.01 to 0.55.
     */
    private static void body(
            FragmentGeometry.Batch batch, float simAge, DormeRioConfig cfg, PoseStack.Pose pose,
            VertexConsumer buffer) {
        for (FragmentGeometry.Piece piece : batch.pieces()) {
            // The motion is seeded per piece, so the same piece follows the same path on every
            // frame for a given simAge.
            FragmentMotion.Sample state = FragmentMotion.sample(piece.seed(), simAge, cfg);
            float mix = state.colorMix();
            float scale = state.scale() * (1.0F - smooth(0.20F, 0.95F, mix));
            if (scale < 0.001F || state.alpha() < 0.002F) {
                continue;
            }

            float originX = piece.x() + (float) state.offset().x();
            float originY = piece.y() + (float) state.offset().y();
            float originZ = piece.z() + (float) state.offset().z();
            for (MeshSnapshot.Vertex vertex : piece.vertices()) {
                // As with the variants, the tint never fully replaces the vertex colour, because
                // the mix is capped at 0.85.
                int color = FragmentMotion.blendRgb(vertex.color(), cfg.color, mix * 0.85F);
                int alpha = Math.round((vertex.color() >>> 24) * state.alpha());
                buffer.addVertex(
                                pose,
                                originX + (vertex.x() - piece.x()) * scale,
                                originY + (vertex.y() - piece.y()) * scale,
                                originZ + (vertex.z() - piece.z()) * scale
                        ).setColor((alpha << 24) | color)
                        .setUv(vertex.u(), vertex.v())
                        .setOverlay(vertex.overlay())
                        .setLight(vertex.light())
                        .setUv3(vertex.u3(), vertex.v3())
                        .setNormal(pose, vertex.nx(), vertex.ny(), vertex.nz());
            }
        }
    }

    /**
     * Draws camera-facing dust quads, one per glow seed, plus optional trail copies and a halo.
     * Right and up come from the camera rotation, so every quad lies flat toward the viewer.
     */
    private static void glow(
            EffectInstance effect, float simAge, DormeRioConfig cfg, PoseStack.Pose pose,
            VertexConsumer buffer, Quaternionf cameraRotation) {
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(cameraRotation);
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(cameraRotation);
        // Trails add one to three extra samples depending on quality; with trails off, only the
        // head quad (trail 0) is drawn.
        int trailSteps = cfg.trails ? switch (cfg.quality) {
            case LOW -> 1;
            case MEDIUM -> 2;
            case HIGH -> 3;
        } : 0;

        for (FragmentGeometry.Glow dust : effect.fragments().glows()) {
            FragmentMotion.Sample current = FragmentMotion.sample(dust.seed(), simAge, cfg);
            float visibility = smooth(0.01F, 0.55F, current.colorMix());
            // Dust stays hidden until its colorMix passes 0.01 and is fully visible from 0.55,
            // matching the shrinking of the body pieces.
            if (visibility <= 0.001F || current.alpha() <= 0.001F) {
                continue;
            }

            MeshSnapshot.Vertex origin = dust.origin();
            // Iterates from the oldest trail sample down to the head, so the head is written last.
            for (int trail = trailSteps; trail >= 0; trail--) {
                // Each trail step looks 0.045 earlier in fragment time, clamped at 0, so early in
                // the effect all trail samples coincide with the start.
                float trailAge = Math.max(0.0F, simAge - trail * 0.045F);
                FragmentMotion.Sample state = trail == 0
                        ? current
                        : FragmentMotion.sample(dust.seed(), trailAge, cfg);
                float radius = cfg.fragmentSize
                        * state.scale()
                        * dust.seed().size()
                        * (trail == 0 ? 1.0F : 0.72F);
                // Trail alpha is based on the current sample's alpha, not the older one's, and
                // falls off with distance. With 3 steps, trail 3 gets 0.10*(1-3/4)=0.025 and trail
                // 1 gets 0.075, while the head gets 0.75 plus a quarter of glow.
                float alpha = current.alpha()
                        * visibility
                        * (trail == 0
                        ? 0.75F + cfg.glow * 0.25F
                        : 0.10F * (1.0F - (float) trail / (trailSteps + 1)));
                if (radius < 0.0005F || alpha < 0.002F) {
                    continue;
                }

                int color = (Math.clamp(Math.round(alpha * 255.0F), 0, 255) << 24) | cfg.color;
                float ox = origin.x() + (float) state.offset().x();
                float oy = origin.y() + (float) state.offset().y();
                float oz = origin.z() + (float) state.offset().z();
                // With glow on, every quad uses one fixed packed light value instead of the origin
                // vertex's light, to pair with the emissive render type.
                int light = cfg.glow > 0.0F ? 0x00F0_00F0 : origin.light();
                quad(buffer, pose, right, up, ox, oy, oz, radius, color, light);
                // Only the head gets a halo, and only when glow exceeds 0.01. Its alpha byte is
                // alpha*glow*65; for example, alpha 1 and glow 1 give 65, and the radius grows by
                // 2.2 plus glow.
                if (trail == 0 && cfg.glow > 0.01F) {
                    int haloColor = (Math.round(alpha * cfg.glow * 65.0F) << 24) | cfg.color;
                    quad(buffer, pose, right, up, ox, oy, oz, radius * (2.2F + cfg.glow), haloColor, light);
                }
            }
        }
    }

    /**
     * Emits the four corners in a fixed cycle around the centre; v is 1 on the lower edge and 0 on
     * the upper edge, so the texture is not upside down.
     */
    private static void quad(
            VertexConsumer buffer, PoseStack.Pose pose, Vector3f right, Vector3f up,
            float x, float y, float z, float radius, int color, int light) {
        vertex(buffer, pose, right, up, x, y, z, -radius, -radius, 0.0F, 1.0F, color, light);
        vertex(buffer, pose, right, up, x, y, z, radius, -radius, 1.0F, 1.0F, color, light);
        vertex(buffer, pose, right, up, x, y, z, radius, radius, 1.0F, 0.0F, color, light);
        vertex(buffer, pose, right, up, x, y, z, -radius, radius, 0.0F, 0.0F, color, light);
    }

    /**
     * Each corner is the centre plus sx along camera right and sy along camera up. Overlay,
     * secondary UV and normal are constants, so lighting does not depend on how the quad faces.
     */
    private static void vertex(
            VertexConsumer buffer, PoseStack.Pose pose, Vector3f right, Vector3f up,
            float x, float y, float z, float sx, float sy, float u, float v, int color,
            int light) {
        buffer.addVertex(
                        pose,
                        x + right.x * sx + up.x * sy,
                        y + right.y * sx + up.y * sy,
                        z + right.z * sx + up.z * sy
                ).setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setUv3(0.0F, 0.0F)
                .setNormal(pose, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Clamped smoothstep: values at or below low give 0, values at or above high give 1, and the
     * curve is eased in between; smooth(0.2, 0.95, 0.575) gives t=0.5, which returns 0.5.
     */
    private static float smooth(float low, float high, float value) {
        float t = Math.clamp((value - low) / (high - low), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
