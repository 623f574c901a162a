/*
 * Turns one EffectInstance and an age into vertices for Minecraft's renderer in one of four
 * styles: abduction, supernova, butterflies, or plain dissolving fragments. There are two entry
 * families. submit queues each draw as a callback on a SubmitNodeCollector, to run later. draw
 * writes at once into the VertexConsumer that a function returns for each RenderType. Each style
 * has a submit form and a draw form that emit the same geometry. Every style path first rejects
 * ages outside the timeline and converts the age to a fragment-local age for its animated parts;
 * it adds the lightning bolt on the raw age while that age is below the strike duration.
 * Positions, colours and alpha are computed per vertex on the CPU, using shared helpers that
 * sample motion, blend colours and ease values with a smoothstep.
 */
package dev.dormerio.mc26_1_2.render;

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

/** Draws fragments by transforming vertices on CPU; no model matrices are accumulated. */
public final class EffectRenderer {
   /**
    * Texture shared by both glow render types chosen in glowType, used for every billboard glow
    * quad.
    */
   private static final Identifier BLOB = Identifier.fromNamespaceAndPath("dormerio", "textures/effect/blob.png");
   private EffectRenderer() {}

   /**
    * Forwards with a fixed camera-relative vector (0, 1, 1000). Only the abduction, supernova and
    * butterfly paths read that vector; the plain fragment path ignores it.
    */
   public static void submit(EffectInstance effect, float age, DormeRioConfig config, PoseStack pose, SubmitNodeCollector collector, Quaternionf cameraRotation) {
      submit(effect, age, config, pose, collector, cameraRotation, new Vec3(0.0, 1.0, 1000.0));
   }

   /**
    * Exactly one effect style is drawn per call, checked in this order: abduction, then supernova,
    * then butterflies, then plain fragments. An effect with several sequences set is drawn only as
    * the first one found.
    */
   public static void submit(EffectInstance effect, float age, DormeRioConfig config, PoseStack pose, SubmitNodeCollector collector, Quaternionf cameraRotation, Vec3 cameraRelative) {
      if (effect.abduction() != null) {
         submitAbduction(effect, age, config, pose, collector, cameraRotation, cameraRelative);
         return;
      }
      if (effect.supernova() != null) {
         submitSupernova(effect, age, config, pose, collector, cameraRotation, cameraRelative);
         return;
      }
      if (effect.butterflies() != null) {
         submitButterflies(effect, age, config, pose, collector, cameraRotation, cameraRelative);
         return;
      }
      // Outside [0, totalDuration) nothing is drawn, lightning included. Fragments and glow then
      // run on localAge while lightning keeps the raw age, so the two can follow different clocks.
      if (age < 0.0F || age >= EffectTimeline.totalDuration(config)) return;
      float localAge = EffectTimeline.fragmentAge(age, config);
      for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
         RenderType material = effect.mesh().materials().get(batch.material());
         // Each batch becomes its own deferred callback under its material's RenderType, so its
         // vertices land in that material's buffer. batch and localAge are captured now, but the
         // callback runs later.
         collector.submitCustomGeometry(pose, material, (last, assembler) -> body(batch, localAge, config, last, assembler));
      }
      // The rotation is copied before capture because the glow callback runs after this method
      // returns and must still see this frame's rotation if the caller reuses or changes its
      // quaternion.
      Quaternionf facing = new Quaternionf(cameraRotation);
      collector.submitCustomGeometry(pose, glowType(config), (last, assembler) -> glow(effect, localAge, config, last, assembler, facing));
      // The bolt only lasts for strikeDuration of raw age. If that were 0.4, an age of 0.5 would
      // still draw fragments and glow but no bolt.
      if (age < EffectTimeline.strikeDuration(config)) {
         collector.submitCustomGeometry(pose, RenderTypes.lightning(), (last, assembler) -> lightning(effect.lightning(), age, config, last, assembler));
      }
   }

   /**
    * Immediate-mode form of the short submit overload, passing the same fixed camera-relative
    * vector.
    */
   public static void draw(EffectInstance effect, float age, DormeRioConfig config, PoseStack pose, Function<RenderType, VertexConsumer> buffers, Quaternionf cameraRotation) {
      draw(effect, age, config, pose, buffers, cameraRotation, new Vec3(0.0, 1.0, 1000.0));
   }

   /**
    * Same dispatch and order as submit, but each piece is written straight into the consumer that
    * buffers returns for its RenderType. Nothing is deferred, so the camera rotation is used
    * directly without a copy.
    */
   public static void draw(EffectInstance effect, float age, DormeRioConfig config, PoseStack pose, Function<RenderType, VertexConsumer> buffers, Quaternionf cameraRotation, Vec3 cameraRelative) {
      if (effect.abduction() != null) {
         drawAbduction(effect, age, config, pose, buffers, cameraRotation, cameraRelative);
         return;
      }
      if (effect.supernova() != null) {
         drawSupernova(effect, age, config, pose, buffers, cameraRotation, cameraRelative);
         return;
      }
      if (effect.butterflies() != null) {
         drawButterflies(effect, age, config, pose, buffers, cameraRotation, cameraRelative);
         return;
      }
      if (age < 0.0F || age >= EffectTimeline.totalDuration(config)) return;
      float localAge = EffectTimeline.fragmentAge(age, config);
      for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
         RenderType material = effect.mesh().materials().get(batch.material());
         body(batch, localAge, config, pose.last(), buffers.apply(material));
      }
      // One glow consumer is fetched and shared by the glow quads of every fragment.
      VertexConsumer glow = buffers.apply(glowType(config));
      glow(effect, localAge, config, pose.last(), glow, cameraRotation);
      if (age < EffectTimeline.strikeDuration(config)) {
         lightning(effect.lightning(), age, config, pose.last(), buffers.apply(RenderTypes.lightning()));
      }
   }

   /**
    * Submits the player body first, then the abduction overlay batches, then the bolt while the
    * strike lasts.
    */
   private static void submitAbduction(EffectInstance effect, float age, DormeRioConfig config, PoseStack pose, SubmitNodeCollector collector, Quaternionf cameraRotation, Vec3 cameraRelative) {
      if (age < 0.0F || age >= EffectTimeline.totalDuration(config)) return;
      float localAge = EffectTimeline.fragmentAge(age, config);
      AbductionSequence sequence = effect.abduction();
      AbductionSequence.State playerState = sequence.sample(localAge);
      // The body is skipped once it is scaled or faded to near nothing; both factors must exceed
      // 0.001. The overlay is still prepared and submitted from the same playerState.
      if (playerState.playerScale() > 0.001F && playerState.playerAlpha() > 0.001F) {
         for (MeshSnapshot.Part part : effect.mesh().geometry().parts()) {
            collector.submitCustomGeometry(pose, effect.mesh().materials().get(part.material()), (last, assembler) -> abductionBody(part, sequence, playerState, last, assembler));
         }
      }
      // prepare receives the same sampled state the body used, so overlay and body stay in step
      // for this age.
      AbductionRenderer.Frame abductionFrame = AbductionRenderer.prepare(sequence, effect.abductionGeometry(), playerState, config, cameraRotation, cameraRelative);
      for (AbductionRenderer.Batch batch : abductionFrame.batches()) {
         // Each overlay batch carries its own order value, applied to the collector before its
         // geometry is submitted; the body parts above are submitted without one.
         collector.order(batch.order()).submitCustomGeometry(pose, batch.material(), (last, assembler) -> AbductionRenderer.draw(batch, last, assembler));
      }
      if (age < EffectTimeline.strikeDuration(config)) {
         collector.submitCustomGeometry(pose, RenderTypes.lightning(), (last, assembler) -> lightning(effect.lightning(), age, config, last, assembler));
      }
   }

   /**
    * Immediate form of submitAbduction, with the same visibility threshold, state sampling and
    * sequence of body, overlay and bolt, but no order values.
    */
   private static void drawAbduction(EffectInstance effect, float age, DormeRioConfig config, PoseStack pose, Function<RenderType, VertexConsumer> buffers, Quaternionf cameraRotation, Vec3 cameraRelative) {
      if (age < 0.0F || age >= EffectTimeline.totalDuration(config)) return;
      float localAge = EffectTimeline.fragmentAge(age, config);
      AbductionSequence sequence = effect.abduction();
      AbductionSequence.State playerState = sequence.sample(localAge);
      if (playerState.playerScale() > 0.001F && playerState.playerAlpha() > 0.001F) {
         for (MeshSnapshot.Part part : effect.mesh().geometry().parts()) {
            VertexConsumer output = buffers.apply(effect.mesh().materials().get(part.material()));
            abductionBody(part, sequence, playerState, pose.last(), output);
         }
      }
      AbductionRenderer.Frame abductionFrame = AbductionRenderer.prepare(sequence, effect.abductionGeometry(), playerState, config, cameraRotation, cameraRelative);
      for (AbductionRenderer.Batch batch : abductionFrame.batches()) {
         AbductionRenderer.draw(batch, pose.last(), buffers.apply(batch.material()));
      }
      if (age < EffectTimeline.strikeDuration(config)) {
         lightning(effect.lightning(), age, config, pose.last(), buffers.apply(RenderTypes.lightning()));
      }
   }

   /**
    * Re-poses the captured mesh. Each vertex is shifted so the source pivot becomes the origin,
    * scaled uniformly, yawed about Y, then moved to the sampled player position. For example, a
    * vertex 1 above the pivot, with scale 0.5 and yaw 0, lands 0.5 above (playerX, playerY,
    * playerZ).
    */
   private static void abductionBody(MeshSnapshot.Part part, AbductionSequence sequence, AbductionSequence.State playerState, PoseStack.Pose pose, VertexConsumer assembler) {
      AbductionSequence.Point source = sequence.sourcePivot();
      Quaternionf rotation = new Quaternionf().rotationY(playerState.playerYaw());
      Vector3f position = new Vector3f();
      Vector3f normal = new Vector3f();
      for (MeshSnapshot.Vertex vertex : part.vertices()) {
         position.set(vertex.x() - source.x(), vertex.y() - source.y(), vertex.z() - source.z());
         position.mul(playerState.playerScale()).rotate(rotation).add(playerState.playerX(), playerState.playerY(), playerState.playerZ());
         // Normals get only the rotation: uniform scaling leaves their direction unchanged, and
         // translation must not touch them.
         normal.set(vertex.nx(), vertex.ny(), vertex.nz()).rotate(rotation);
         // The top byte of the packed colour is alpha; it is faded by playerAlpha and clamped, so
         // 200 at playerAlpha 0.5 gives 100. The low 24 bits keep the vertex colour.
         int alpha = Math.clamp(Math.round((vertex.color() >>> 24) * playerState.playerAlpha()), 0, 255);
         assembler.addVertex(pose, position.x, position.y, position.z).setColor((vertex.color() & 0x00FFFFFF) | (alpha << 24)).setUv(vertex.u(), vertex.v()).setOverlay(vertex.overlay()).setLight(vertex.light()).setNormal(pose, normal.x, normal.y, normal.z);
      }
   }

   /**
    * Body fragments stop once localAge reaches 0.98, while the supernova overlay and the bolt are
    * still submitted after that.
    */
   private static void submitSupernova(EffectInstance effect, float age, DormeRioConfig config, PoseStack pose, SubmitNodeCollector collector, Quaternionf cameraRotation, Vec3 cameraRelative) {
      if (age < 0.0F || age >= EffectTimeline.totalDuration(config)) return;
      float localAge = EffectTimeline.fragmentAge(age, config);
      if (localAge < 0.98F) {
         for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
            RenderType material = effect.mesh().materials().get(batch.material());
            collector.submitCustomGeometry(pose, material, (last, assembler) -> supernovaBody(batch, effect.supernova(), localAge, config, last, assembler));
         }
      }
      // The frame is prepared now and only drawn inside the callback, so the captured frame
      // reflects this call's localAge and camera.
      SupernovaRenderer.Frame supernovaFrame = SupernovaRenderer.prepare(effect.supernovaGeometry(), localAge, config, cameraRotation, cameraRelative);
      collector.submitCustomGeometry(pose, SupernovaRenderer.material(), (last, assembler) -> SupernovaRenderer.draw(supernovaFrame, last, assembler));
      if (age < EffectTimeline.strikeDuration(config)) {
         collector.submitCustomGeometry(pose, RenderTypes.lightning(), (last, assembler) -> lightning(effect.lightning(), age, config, last, assembler));
      }
   }

   /**
    * Immediate form of submitSupernova, with the same 0.98 cutoff for body fragments.
    */
   private static void drawSupernova(EffectInstance effect, float age, DormeRioConfig config, PoseStack pose, Function<RenderType, VertexConsumer> buffers, Quaternionf cameraRotation, Vec3 cameraRelative) {
      if (age < 0.0F || age >= EffectTimeline.totalDuration(config)) return;
      float localAge = EffectTimeline.fragmentAge(age, config);
      if (localAge < 0.98F) {
         for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
            supernovaBody(batch, effect.supernova(), localAge, config, pose.last(), buffers.apply(effect.mesh().materials().get(batch.material())));
         }
      }
      SupernovaRenderer.Frame supernovaFrame = SupernovaRenderer.prepare(effect.supernovaGeometry(), localAge, config, cameraRotation, cameraRelative);
      SupernovaRenderer.draw(supernovaFrame, pose.last(), buffers.apply(SupernovaRenderer.material()));
      if (age < EffectTimeline.strikeDuration(config)) {
         lightning(effect.lightning(), age, config, pose.last(), buffers.apply(RenderTypes.lightning()));
      }
   }

   /**
    * Unlike body and butterflyBody, each piece is rotated as well as scaled. Its centre is placed
    * at the absolute sampled position motion.x/y/z rather than at the piece position plus an
    * offset.
    */
   private static void supernovaBody(FragmentGeometry.Batch batch, SupernovaSequence sequence, float age, DormeRioConfig config, PoseStack.Pose pose, VertexConsumer assembler) {
      Vector3f position = new Vector3f();
      Vector3f normal = new Vector3f();
      Quaternionf rotation = new Quaternionf();
      for (FragmentGeometry.Piece piece : batch.pieces()) {
         SupernovaSequence.PieceState motion = sequence.sample(piece, age);
         // Pieces that are too small or too faint add no vertices.
         if (motion.scale() < 0.001F || motion.alpha() < 0.002F) continue;
         // position, normal and rotation are allocated once per batch and overwritten; the
         // rotation is reset here for each piece from its sampled angles.
         rotation.rotationXYZ(motion.rotationX(), motion.rotationY(), motion.rotationZ());
         for (MeshSnapshot.Vertex vertex : piece.vertices()) {
            // Offsets are taken from the piece centre, so the scale and rotation pivot about it.
            position.set(
               vertex.x() - piece.x(),
               vertex.y() - piece.y(),
               vertex.z() - piece.z()
            );
            position.mul(motion.scale()).rotate(rotation);
            normal.set(vertex.nx(), vertex.ny(), vertex.nz()).rotate(rotation);
            // The 0.90 factor keeps the tint partial: at colorMix 1 the colour moves only 90% of
            // the way toward config.supernovaColor.
            int rgb = FragmentMotion.blendRgb(vertex.color(), config.supernovaColor, motion.colorMix() * 0.90F);
            int alpha = Math.round((vertex.color() >>> 24) * motion.alpha());
            assembler.addVertex(
                  pose,
                  motion.x() + position.x,
                  motion.y() + position.y,
                  motion.z() + position.z
               )
               .setColor(rgb | (alpha << 24))
               .setUv(vertex.u(), vertex.v())
               .setOverlay(vertex.overlay())
               .setLight(vertex.light())
               .setNormal(pose, normal.x, normal.y, normal.z);
         }
      }
   }

   /**
    * Body fragments end at localAge 0.65 in this style, while the butterfly overlay and the bolt
    * continue.
    */
   private static void submitButterflies(EffectInstance effect, float age, DormeRioConfig config, PoseStack pose, SubmitNodeCollector collector, Quaternionf cameraRotation, Vec3 cameraRelative) {
      if (age < 0.0F || age >= EffectTimeline.totalDuration(config)) return;
      float localAge = EffectTimeline.fragmentAge(age, config);
      if (localAge < 0.65F) {
         for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
            RenderType material = effect.mesh().materials().get(batch.material());
            collector.submitCustomGeometry(pose, material, (last, assembler) -> butterflyBody(batch, effect.butterflies(), localAge, config, last, assembler));
         }
      }
      // The overlay frame comes from the butterfly sequence and localAge, not from the fragment
      // batches, and is prepared before capture.
      ButterflyRenderer.Frame butterflyFrame = ButterflyRenderer.prepare(effect.butterflies(), localAge, config, cameraRotation, cameraRelative);
      collector.submitCustomGeometry(pose, ButterflyRenderer.material(), (last, assembler) -> ButterflyRenderer.draw(butterflyFrame, last, assembler));
      if (age < EffectTimeline.strikeDuration(config)) {
         collector.submitCustomGeometry(pose, RenderTypes.lightning(), (last, assembler) -> lightning(effect.lightning(), age, config, last, assembler));
      }
   }

   /**
    * Immediate form of submitButterflies, with the same 0.65 cutoff.
    */
   private static void drawButterflies(EffectInstance effect, float age, DormeRioConfig config, PoseStack pose, Function<RenderType, VertexConsumer> buffers, Quaternionf cameraRotation, Vec3 cameraRelative) {
      if (age < 0.0F || age >= EffectTimeline.totalDuration(config)) return;
      float localAge = EffectTimeline.fragmentAge(age, config);
      if (localAge < 0.65F) {
         for (FragmentGeometry.Batch batch : effect.fragments().batches()) {
            butterflyBody(batch, effect.butterflies(), localAge, config, pose.last(), buffers.apply(effect.mesh().materials().get(batch.material())));
         }
      }
      ButterflyRenderer.Frame butterflyFrame = ButterflyRenderer.prepare(effect.butterflies(), localAge, config, cameraRotation, cameraRelative);
      ButterflyRenderer.draw(butterflyFrame, pose.last(), buffers.apply(ButterflyRenderer.material()));
      if (age < EffectTimeline.strikeDuration(config)) {
         lightning(effect.lightning(), age, config, pose.last(), buffers.apply(RenderTypes.lightning()));
      }
   }

   /**
    * Pieces shrink about their centre and move by the sampled release offset with no rotation, so
    * normals pass through unchanged.
    */
   private static void butterflyBody(FragmentGeometry.Batch batch, ButterflySequence sequence, float age, DormeRioConfig config, PoseStack.Pose pose, VertexConsumer assembler) {
      for (FragmentGeometry.Piece piece : batch.pieces()) {
         FragmentMotion.Sample motion = sequence.release(piece, age);
         float scale = motion.scale();
         if (scale < 0.001F || motion.alpha() < 0.002F) continue;
         // Each vertex ends at origin + (vertex − centre) × scale. A vertex 0.2 right of the
         // centre at scale 0.5 ends 0.1 right of the offset origin.
         float originX = piece.x() + (float) motion.offset().x();
         float originY = piece.y() + (float) motion.offset().y();
         float originZ = piece.z() + (float) motion.offset().z();
         for (MeshSnapshot.Vertex vertex : piece.vertices()) {
            // The tint toward butterflyColor is capped at 85% of colorMix.
            int rgb = FragmentMotion.blendRgb(vertex.color(), config.butterflyColor, motion.colorMix() * 0.85F);
            int alpha = Math.round((vertex.color() >>> 24) * motion.alpha());
            assembler.addVertex(
                  pose,
                  originX + (vertex.x() - piece.x()) * scale,
                  originY + (vertex.y() - piece.y()) * scale,
                  originZ + (vertex.z() - piece.z()) * scale
               )
               .setColor(rgb | (alpha << 24))
               .setUv(vertex.u(), vertex.v())
               .setOverlay(vertex.overlay())
               .setLight(vertex.light())
               .setNormal(pose, vertex.nx(), vertex.ny(), vertex.nz());
         }
      }
   }

   /**
    * Builds the bolt from up to four stacked passes over the same geometry, narrowest and
    * brightest first. progress runs 0 to 1 over the strike, and opacity stays 1 until progress
    * 0.12, then eases to 0. At progress 0.56 the smoothstep gives 0.5, so opacity is 0.5 and the
    * core alpha factor is 0.45.
    */
   private static void lightning(LightningGeometry geometry, float age, DormeRioConfig config, PoseStack.Pose pose, VertexConsumer assembler) {
      float progress = Math.clamp(age / EffectTimeline.strikeDuration(config), 0.0F, 1.0F);
      float opacity = 1.0F - smooth(0.12F, 1.0F, progress);
      int color = EffectTimeline.effectiveLightningColor(config);
      // radius is half the configured thickness, and the core uses 0.28 of it, blended 84% toward
      // white. A thickness of 0.2 gives radius 0.1 and a core of 0.028.
      float radius = config.lightningThickness * 0.5F;
      lightningLayer(geometry, pose, assembler, radius * 0.28F, FragmentMotion.blendRgb(color, 0x00FFFFFF, 0.84F), opacity * 0.90F);
      lightningLayer(geometry, pose, assembler, radius, color, opacity * 0.60F);

      // The outer glow layers exist only for a positive lightningGlow. At 0.5 and radius 0.1 they
      // are 0.19 and 0.4 wide, at opacity factors 0.11 and 0.04.
      if (config.lightningGlow > 0.0F) {
         lightningLayer(geometry, pose, assembler, radius * (1.4F + config.lightningGlow), color, opacity * config.lightningGlow * 0.22F);
         lightningLayer(geometry, pose, assembler, radius * (2.0F + config.lightningGlow * 4.0F), color, opacity * config.lightningGlow * 0.08F);
      }
   }

   /**
    * Each vertex stores a centre point plus an offset direction, so one geometry serves every
    * width: scaling the offsets by radius widens the ribbon. Only position and colour are written.
    */
   private static void lightningLayer(LightningGeometry geometry, PoseStack.Pose pose, VertexConsumer assembler, float radius, int color, float opacity) {
      int alpha = Math.clamp(Math.round(opacity * 255.0F), 0, 255);
      // A layer whose alpha rounds to 0 adds no vertices at all.
      if (alpha == 0) return;
      int rgba = color | (alpha << 24);
      for (LightningGeometry.Vertex vertex : geometry.vertices()) {
         assembler.addVertex(
            pose,
            vertex.x() + vertex.offsetX() * radius,
            vertex.y() + vertex.offsetY() * radius,
            vertex.z() + vertex.offsetZ() * radius
         ).setColor(rgba);
      }
   }

   /**
    * Picks the emissive translucent type when glow is positive, otherwise the plain translucent
    * type; both sample the same texture.
    */
   private static RenderType glowType(DormeRioConfig config) {
      return config.glow > 0.0F
         ? RenderTypes.entityTranslucentEmissive(BLOB)
         : RenderTypes.entityTranslucent(BLOB);
   }

   /**
    * Plain dissolve, where colorMix drives both the tint and the shrink. morph stays 1 up to
    * colorMix 0.20 and falls to 0 at 0.95, so colorMix 0.575 halves the scale. Past 0.95 the scale
    * is 0 and the piece is skipped.
    */
   private static void body(FragmentGeometry.Batch batch, float age, DormeRioConfig config, PoseStack.Pose pose, VertexConsumer assembler) {
      for (FragmentGeometry.Piece piece : batch.pieces()) {
         FragmentMotion.Sample sample = FragmentMotion.sample(piece.seed(), age, config);
         float morphProgress = sample.colorMix();
         float morph = 1.0F - smooth(0.20F, 0.95F, morphProgress);
         float scale = sample.scale() * morph;
         if (scale < 0.001F || sample.alpha() < 0.002F) continue;
         float originX = piece.x() + (float) sample.offset().x();
         float originY = piece.y() + (float) sample.offset().y();
         float originZ = piece.z() + (float) sample.offset().z();
         for (MeshSnapshot.Vertex vertex : piece.vertices()) {
            // The tint toward config.color is capped at 85% of colorMix.
            int rgb = FragmentMotion.blendRgb(vertex.color(), config.color, morphProgress * 0.85F);
            int alpha = Math.round((vertex.color() >>> 24) * sample.alpha());
            assembler.addVertex(pose, originX + (vertex.x() - piece.x()) * scale, originY + (vertex.y() - piece.y()) * scale, originZ + (vertex.z() - piece.z()) * scale)
               .setColor(rgb | (alpha << 24))
               .setUv(vertex.u(), vertex.v())
               .setOverlay(vertex.overlay())
               .setLight(vertex.light())
               .setNormal(pose, vertex.nx(), vertex.ny(), vertex.nz());
         }
      }
   }

   /**
    * Draws billboard glow sprites. right and up are the camera axes rotated by the given
    * quaternion, so every quad faces the camera. Quality sets how many trail copies follow each
    * sprite, and there are none when trails are off.
    */
   private static void glow(EffectInstance effect, float age, DormeRioConfig config, PoseStack.Pose pose, VertexConsumer assembler, Quaternionf rotation) {
      Vector3f right = new Vector3f(1,0,0).rotate(rotation), up = new Vector3f(0,1,0).rotate(rotation);
      int trailSteps = config.trails ? switch (config.quality) { case LOW -> 1; case MEDIUM -> 2; case HIGH -> 3; } : 0;
      for (FragmentGeometry.Glow fragment : effect.fragments().glows()) {
         FragmentMotion.Sample current = FragmentMotion.sample(fragment.seed(), age, config);
         // spawn fades each sprite in over colorMix 0.01 to 0.55. If spawn or alpha is at most
         // 0.001, the sprite is skipped along with its whole trail.
         float spawn = smooth(0.01F, 0.55F, current.colorMix());
         if (spawn <= 0.001F || current.alpha() <= 0.001F) continue;
         MeshSnapshot.Vertex origin = fragment.origin();
         // Trail copies are drawn oldest first and the head (trail 0) last. Each step looks 0.045
         // back in age, clamped at 0, so three steps sample age−0.135, age−0.09, age−0.045, then
         // age.
         for (int trail = trailSteps; trail >= 0; trail--) {
            float sampleAge = Math.max(0.0F, age - trail * 0.045F);
            FragmentMotion.Sample sample = trail == 0 ? current : FragmentMotion.sample(fragment.seed(), sampleAge, config);
            float size = config.fragmentSize * sample.scale() * fragment.seed().size() * (trail == 0 ? 1.0F : 0.72F);
            // Head alpha rises with glow, from 0.75 at glow 0 to 1.0 at glow 1. With three steps,
            // trail copies 1 to 3 get 0.075, 0.05 and 0.025. All are scaled by the head's current
            // alpha and spawn, not by the trail sample's alpha.
            float alpha = current.alpha() * spawn * (trail == 0 ? 0.75F + config.glow * 0.25F : 0.10F * (1.0F - (float) trail / (trailSteps + 1)));
            if (size < 0.0005F || alpha < 0.002F) continue;
            // The rounded, clamped alpha goes into the top byte, ORed with config.color.
            int glowArgb = (Math.clamp(Math.round(alpha * 255.0F), 0, 255) << 24) | config.color;
            float ox = origin.x() + (float) sample.offset().x(), oy = origin.y() + (float) sample.offset().y(), oz = origin.z() + (float) sample.offset().z();
            // With glow on, a fixed light value replaces the origin vertex's light.
            int light = config.glow > 0.0F ? 0x00F000F0 : origin.light();
            quad(assembler,pose,right,up,ox,oy,oz,size,glowArgb,light);
            // Only the head gets a halo, and only when glow exceeds 0.01. The halo is (2.2 + glow)
            // times larger, and its alpha scales by 65 instead of 255, so it stays faint.
            if (trail == 0 && config.glow > 0.01F) {
               int halo = (Math.round(alpha * config.glow * 65.0F) << 24) | config.color;
               quad(assembler,pose,right,up,ox,oy,oz,size * (2.2F + config.glow),halo,light);
            }
         }
      }
   }

   /**
    * Emits one quad's four corners around (x, y, z), offset by ±size along right and up in the
    * order (−,−), (+,−), (+,+), (−,+). v is 1 on the lower edge, so the texture appears upright.
    */
   private static void quad(VertexConsumer output, PoseStack.Pose pose, Vector3f right, Vector3f up, float x, float y, float z, float size, int color, int light) {
      vertex(output,pose,right,up,x,y,z,-size,-size,0,1,color,light); vertex(output,pose,right,up,x,y,z,size,-size,1,1,color,light); vertex(output,pose,right,up,x,y,z,size,size,1,0,color,light); vertex(output,pose,right,up,x,y,z,-size,size,0,0,color,light);
   }
   /**
    * Each corner is centre + right × sx + up × sy, with no overlay and a fixed normal (0, 0, 1)
    * passed through the pose.
    */
   private static void vertex(VertexConsumer output, PoseStack.Pose pose, Vector3f right, Vector3f up, float x, float y, float z, float sx, float sy, float u, float v, int color, int light) {
      output.addVertex(pose, x + right.x*sx + up.x*sy, y + right.y*sx + up.y*sy, z + right.z*sx + up.z*sy).setColor(color).setUv(u,v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0,0,1);
   }
   /**
    * Smoothstep: value is mapped to [0, 1] between the edges, clamped, then shaped as 3x² − 2x³,
    * so a value halfway between the edges gives 0.5. The two edges must differ.
    */
   private static float smooth(float edge0, float edge1, float value) { float x=Math.clamp((value-edge0)/(edge1-edge0),0,1); return x*x*(3-2*x); }
}
