package dev.dormerio.mc26_1_2;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dormerio.core.AbductionGeometry;
import dev.dormerio.core.AbductionSequence;
import dev.dormerio.core.ButterflySequence;
import dev.dormerio.core.CapturedMesh;
import dev.dormerio.core.ConfigFile;
import dev.dormerio.core.DormeRioConfig;
import dev.dormerio.core.EffectTimeline;
import dev.dormerio.core.FragmentGeometry;
import dev.dormerio.core.HitTracker;
import dev.dormerio.core.LightningGeometry;
import dev.dormerio.core.MeshSnapshot;
import dev.dormerio.core.SupernovaGeometry;
import dev.dormerio.core.SupernovaSequence;
import dev.dormerio.mc26_1_2.render.EffectInstance;
import dev.dormerio.mc26_1_2.render.EffectRenderer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * The client entrypoint: reads the config, follows the local player's hits, starts a death effect
 * when a player that counts dies (a lightning strike alone when one pops a totem) and submits the
 * running effects each frame. The mixins call its static hooks, all on the client thread.
 */
public final class DormeRioClient implements ClientModInitializer {
	/**
	 * Filled from dormerio.json at start-up through copyFrom, so this one instance is the one
	 * every hook reads.
	 */
	private static final DormeRioConfig CONFIG = new DormeRioConfig();
	/** Oldest first, so that past maxEffects the oldest goes. */
	private static final Deque<Running> EFFECTS = new ArrayDeque<>();
	private static final HitTracker HITS = new HitTracker();

	/** A running effect and where it fell; a totem strike (death false) hides nobody. */
	private record Running(EffectInstance effect, int entityId, boolean death, Vec3 origin, long startMillis) {
		/**
		 * Seconds since the start: started at 10000 ms and now 11500 ms gives 1.5.
		 */
		float age(final long now) {
			return (now - startMillis) / 1000f;
		}
	}

	@Override
	public void onInitializeClient() {
		// The file is loaded before the render hook is registered, so the first frame already sees
		// its values.
		CONFIG.copyFrom(ConfigFile.load(FabricLoader.getInstance().getConfigDir().resolve("dormerio.json")));
		LevelRenderEvents.COLLECT_SUBMITS.register(DormeRioClient::render);
	}

	/** The local player's melee swing at target. */
	public static void attack(final Entity target) {
		HITS.attack(target.getId(), Util.getMillis());
	}

	/** Any damage event; it names the local player when the cause or the direct source is the local player. */
	public static void damage(final int entityId, final int causeId, final int directId) {
		final var client = Minecraft.getInstance();
		// With no local player there is no id to match, so the event is not recorded.
		if (client.player == null) return;
		final int local = client.player.getId();
		HITS.damage(entityId, causeId == local || directId == local, Util.getMillis());
	}

	public static void death(final AbstractClientPlayer player) {
		if (counts(player)) start(player, true);
	}

	/** The entity hook and the packet hook both report a pop: a repeat within half a second is dropped. */
	public static void totem(final AbstractClientPlayer player) {
		final long now = Util.getMillis();
		// The repeat test comes first, so a duplicate report never reaches counts. A pop is
		// recorded only when it counts.
		if (HITS.repeatedTotem(player.getId(), now) || !counts(player)) return;
		HITS.totem(player.getId(), now);
		start(player, false);
	}

	/** True while a death effect (not a totem strike) for this entity runs. */
	public static boolean hidden(final Entity entity) {
		final long now = Util.getMillis();
		// Age is checked as well, because render prunes only once per frame and an expired effect
		// can sit in the deque until then.
		for (final var running : EFFECTS)
			if (running.death && running.entityId == entity.getId() && running.age(now) < EffectTimeline.totalDuration(CONFIG))
				return true;
		return false;
	}

	/** Ends every effect and forgets every hit. */
	public static void clear() {
		EFFECTS.clear();
		HITS.clear();
	}

	/**
	 * A death or pop of this player plays when the mod is on, the server is not excluded, the player
	 * is within maxDistance, and the hit rule holds (or every nearby death counts).
	 */
	private static boolean counts(final AbstractClientPlayer player) {
		final var client = Minecraft.getInstance();
		final var server = client.getCurrentServer();
		// && binds tighter than ||, so the exclusion is read only when a server is set. With no
		// current server, nothing is excluded.
		if (!CONFIG.enabled || client.player == null || server != null && CONFIG.isServerExcluded(server.ip)
				|| client.player.distanceTo(player) > CONFIG.maxDistance)
			return false;
		return HITS.counts(player.getId(), CONFIG, Util.getMillis());
	}

	private static void start(final AbstractClientPlayer player, final boolean death) {
		final long now = Util.getMillis();
		// The id goes into the high 32 bits. Id 5 XORs 0x5_0000_0000 into the clock, so players
		// started in the same nanosecond get different seeds.
		final long seed = System.nanoTime() ^ (long) player.getId() << 32;
		final var nothing = new MeshSnapshot(List.of());
		// A totem strike draws only lightning: an empty mesh, zero fragments, and every variant
		// part null.
		final EffectInstance effect = death ? createEffect(capture(player), CONFIG, seed)
				: new EffectInstance(new CapturedMesh<>(nothing, List.of()), new FragmentGeometry(nothing, 0, seed),
						new LightningGeometry(CONFIG.lightningHeight, seed), null, null, null, null, null);
		while (EFFECTS.size() >= CONFIG.maxEffects) EFFECTS.removeFirst();
		// The origin is fixed here, so the effect stays where the player fell even if the entity
		// moves on.
		final var running = new Running(effect, player.getId(), death, player.position(), now);
		EFFECTS.addLast(running);
		// Thunder plays for deaths and pops alike; the animation sounds play only for deaths.
		if (EffectTimeline.lightningEnabled(CONFIG) && CONFIG.lightningSound)
			playSound(running.origin, SoundEvents.LIGHTNING_BOLT_THUNDER, CONFIG.lightningSoundVolume);
		if (death && CONFIG.animation == DormeRioConfig.Animation.SUPERNOVA && CONFIG.supernovaSound)
			playSound(running.origin, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, CONFIG.supernovaSoundVolume);
		if (death && CONFIG.animation == DormeRioConfig.Animation.ABDUCTION && CONFIG.abductionSound)
			playSound(running.origin, SoundEvents.BEACON_AMBIENT, CONFIG.abductionSoundVolume);
	}

	/** Builds what config.animation draws over a captured body; the strike is always built. */
	public static EffectInstance createEffect(final CapturedMesh<RenderType> mesh, final DormeRioConfig config, final long seed) {
		final MeshSnapshot body = mesh.geometry();
		final var animation = config.animation;
		final boolean supernova = animation == DormeRioConfig.Animation.SUPERNOVA;
		// The supernova takes its own fragment count, and every other animation uses fragments.
		final var fragments = new FragmentGeometry(body, supernova ? config.supernovaFragments : config.fragments, seed);
		final var collapse = supernova ? new SupernovaSequence(body, fragments, config, seed) : null;
		final var abduction = animation == DormeRioConfig.Animation.ABDUCTION ? new AbductionSequence(body, config, seed) : null;
		final var butterflies = animation == DormeRioConfig.Animation.BUTTERFLY_RELEASE ? new ButterflySequence(body, config, seed) : null;
		// Each geometry is built only alongside its sequence, so the two are always null together.
		return new EffectInstance(mesh, fragments, new LightningGeometry(config.lightningHeight, seed), collapse,
				collapse == null ? null : new SupernovaGeometry(collapse), butterflies, abduction,
				abduction == null ? null : new AbductionGeometry());
	}

	/**
	 * Renders the player's model as it stands into a capturing consumer, turned by the body's yaw and
	 * flipped out of model space as the game draws a living entity, so the vertices are in blocks from
	 * the feet. The skin is the only part, as an entity-translucent type.
	 */
	private static CapturedMesh<RenderType> capture(final AbstractClientPlayer player) {
		final var dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
		final var renderer = dispatcher.getPlayerRenderer(player);
		final var state = renderer.createRenderState(player, 1f);
		final var model = renderer.getModel();
		// Poses the limbs from the render state before the model is drawn into the capture.
		model.setupAnim(state);
		final var pose = new PoseStack();
		pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180f - state.bodyRot)));
		pose.scale(-1f, -1f, 1f);
		pose.translate(0.0, -1.501, 0.0);
		final var capture = new Capture();
		model.renderToBuffer(pose, capture, dispatcher.getPackedLightCoords(player, 1f), OverlayTexture.NO_OVERLAY);
		// finish flushes the vertex still open after the last addVertex.
		return new CapturedMesh<>(new MeshSnapshot(List.of(new MeshSnapshot.Part(0, capture.finish()))),
				List.of(RenderTypes.entityTranslucent(renderer.getTextureLocation(state))));
	}

	private static void playSound(final Vec3 at, final SoundEvent sound, final float volume) {
		final var client = Minecraft.getInstance();
		// With no level loaded, the sound is skipped.
		if (client.level != null)
			client.level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, 1f, false);
	}

	/** Ends the effects past their time and submits the others, each at its origin from the camera. */
	private static void render(final LevelRenderContext context) {
		final long now = Util.getMillis();
		// Pruned before drawing, so an effect never draws a frame past its duration.
		EFFECTS.removeIf(running -> running.age(now) >= EffectTimeline.totalDuration(CONFIG));
		final var camera = context.levelState().cameraRenderState;
		final var pose = context.poseStack();
		for (final var running : EFFECTS) {
			final Vec3 cameraRelative = camera.pos.subtract(running.origin);
			// Push and pop pair up, so the shared pose stack is left as it was found for the next
			// effect.
			pose.pushPose();
			// Moves by origin minus camera, which puts the effect's local origin where it stands
			// relative to the camera.
			pose.translate(-cameraRelative.x, -cameraRelative.y, -cameraRelative.z);
			EffectRenderer.submit(running.effect, running.age(now), CONFIG, pose, context.submitNodeCollector(), camera.orientation, cameraRelative);
			pose.popPose();
		}
	}

	/** Keeps the vertices that a model writes; a vertex is done when the next one starts. */
	private static final class Capture implements VertexConsumer {
		private final List<MeshSnapshot.Vertex> vertices = new ArrayList<>();
		private boolean open;
		private float x, y, z, u, v, nx, ny, nz;
		private int color, overlay, light;

		@Override
		public VertexConsumer addVertex(final float x, final float y, final float z) {
			flush();
			this.x = x;
			this.y = y;
			this.z = z;
			// Each vertex starts from defaults, so a setter the model skips does not carry over a
			// value from the previous vertex.
			color = 0xffff_ffff;
			u = v = nx = nz = 0f;
			ny = 1f;
			overlay = OverlayTexture.NO_OVERLAY;
			light = 0;
			open = true;
			return this;
		}

		@Override
		public VertexConsumer setColor(final int argb) {
			color = argb;
			return this;
		}

		@Override
		public VertexConsumer setUv(final float u, final float v) {
			this.u = u;
			this.v = v;
			return this;
		}

		@Override
		public VertexConsumer setOverlay(final int overlay) {
			this.overlay = overlay;
			return this;
		}

		@Override
		public VertexConsumer setLight(final int light) {
			this.light = light;
			return this;
		}

		@Override
		public VertexConsumer setNormal(final float x, final float y, final float z) {
			nx = x;
			ny = y;
			nz = z;
			return this;
		}

		List<MeshSnapshot.Vertex> finish() {
			flush();
			return vertices;
		}

		private void flush() {
			// Nothing is open before the first addVertex or right after a flush.
			if (!open) return;
			vertices.add(new MeshSnapshot.Vertex(x, y, z, color, u, v, overlay, light, nx, ny, nz, 0f, 0f));
			open = false;
		}
	}
}
