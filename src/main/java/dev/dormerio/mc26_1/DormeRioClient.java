package dev.dormerio.mc26_1;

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
import dev.dormerio.mc26_1.render.EffectInstance;
import dev.dormerio.mc26_1.render.EffectRenderer;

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
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * The client entrypoint. It reads the config, tracks the local player's hits, starts a death effect
 * when a player that counts dies (or a lightning strike when one pops a totem), and submits every
 * running effect each frame. The mixins call the static hooks; all of them run on the client thread.
 */
public final class DormeRioClient implements ClientModInitializer {
    /**
     * Filled with copyFrom rather than replaced, so every holder of this object sees the loaded
     * values.
     */
    private static final DormeRioConfig CONFIG = new DormeRioConfig();
    /** Oldest first, so the oldest is dropped past maxEffects. */
    private static final Deque<Running> EFFECTS = new ArrayDeque<>();
    private static final HitTracker HITS = new HitTracker();

    /** A running effect where it fell; death is false for a totem strike, which hides nobody. */
    private record Running(EffectInstance effect, int entityId, boolean death, Vec3 origin, long startMillis) {
        /**
         * Seconds since the start, so 1500 ms gives 1.5.
         */
        float age(long now) {
            return (now - startMillis) / 1000F;
        }
    }

    @Override
    public void onInitializeClient() {
        // Loaded before the render hook is registered, so the first frame already uses the file's
        // values.
        CONFIG.copyFrom(ConfigFile.load(FabricLoader.getInstance().getConfigDir().resolve("dormerio.json")));
        LevelRenderEvents.COLLECT_SUBMITS.register(DormeRioClient::render);
    }

    /** The local player's melee swing at target. */
    public static void attack(Entity target) {
        HITS.attack(target.getId(), Util.getMillis());
    }

    /** Any damage event; it names the local player when either source id is the local player's. */
    public static void damage(int entityId, int causeId, int directId) {
        Minecraft client = Minecraft.getInstance();
        // With no local player there is no id to compare the sources against.
        if (client.player == null) {
            return;
        }
        int local = client.player.getId();
        HITS.damage(entityId, causeId == local || directId == local, Util.getMillis());
    }

    public static void death(AbstractClientPlayer player) {
        if (counts(player)) {
            start(player, true);
        }
    }

    /** Both the entity and the packet hook report a pop, so a repeat within half a second is dropped. */
    public static void totem(AbstractClientPlayer player) {
        long now = Util.getMillis();
        // The repeat check runs before the hit rule, so the second report is dropped whatever the
        // rule says.
        if (HITS.repeatedTotem(player.getId(), now)) {
            return;
        }
        if (counts(player)) {
            // A pop is recorded only when it counts, so an uncounted pop does not block the next
            // report.
            HITS.totem(player.getId(), now);
            start(player, false);
        }
    }

    /** True while a death effect (not a totem strike) for this entity is running. */
    public static boolean hidden(Entity entity) {
        long now = Util.getMillis();
        for (Running running : EFFECTS) {
            // The current config's duration applies, so a changed duration changes how long the
            // player stays hidden.
            if (running.death && running.entityId == entity.getId() && running.age(now) < EffectTimeline.totalDuration(CONFIG)) {
                return true;
            }
        }
        return false;
    }

    /** Ends every effect and forgets every hit. */
    public static void clear() {
        EFFECTS.clear();
        HITS.clear();
    }

    /**
     * Whether a death or pop of this player plays: the mod is on, the server is not excluded, the
     * player is within maxDistance, and the local player hit them recently (STRICT: their latest
     * damage event named the local player) or every nearby death counts.
     */
    private static boolean counts(AbstractClientPlayer player) {
        Minecraft client = Minecraft.getInstance();
        ServerData server = client.getCurrentServer();
        // && binds before ||, so the exclusion list is only checked when there is a server, and
        // never in singleplayer.
        if (!CONFIG.enabled || client.player == null || server != null && CONFIG.isServerExcluded(server.ip)
            || client.player.distanceTo(player) > CONFIG.maxDistance) {
            return false;
        }
        return HITS.counts(player.getId(), CONFIG, Util.getMillis());
    }

    private static void start(AbstractClientPlayer player, boolean death) {
        long now = Util.getMillis();
        // The cast binds before the shift, so the id fills the high 32 bits. Two players starting
        // in the same nanosecond still get different seeds.
        long seed = System.nanoTime() ^ (long) player.getId() << 32;
        var nothing = new MeshSnapshot(List.of());
        // A totem strike has an empty body and no fragments, so only the lightning is drawn.
        EffectInstance effect = death ? createEffect(capture(player), CONFIG, seed)
            : new EffectInstance(new CapturedMesh<>(nothing, List.of()), new FragmentGeometry(nothing, 0, seed), new LightningGeometry(CONFIG.lightningHeight, seed),
                null, null, null, null, null);
        // Drops the oldest effects first, so the new one fits under maxEffects.
        while (EFFECTS.size() >= CONFIG.maxEffects) {
            EFFECTS.removeFirst();
        }
        Running running = new Running(effect, player.getId(), death, player.position(), now);
        EFFECTS.addLast(running);
        // Thunder plays for totem pops as well as deaths.
        if (EffectTimeline.lightningEnabled(CONFIG) && CONFIG.lightningSound) {
            playSound(running.origin, SoundEvents.LIGHTNING_BOLT_THUNDER, CONFIG.lightningSoundVolume);
        }
        if (death && CONFIG.animation == DormeRioConfig.Animation.SUPERNOVA && CONFIG.supernovaSound) {
            playSound(running.origin, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, CONFIG.supernovaSoundVolume);
        }
        if (death && CONFIG.animation == DormeRioConfig.Animation.ABDUCTION && CONFIG.abductionSound) {
            playSound(running.origin, SoundEvents.BEACON_AMBIENT, CONFIG.abductionSoundVolume);
        }
    }

    /** Builds the parts that config.animation draws over a captured body; the strike is always built. */
    public static EffectInstance createEffect(CapturedMesh<RenderType> mesh, DormeRioConfig config, long seed) {
        MeshSnapshot body = mesh.geometry();
        DormeRioConfig.Animation animation = config.animation;
        boolean supernova = animation == DormeRioConfig.Animation.SUPERNOVA;
        // Supernova uses its own fragment count.
        FragmentGeometry fragments = new FragmentGeometry(body, supernova ? config.supernovaFragments : config.fragments, seed);
        SupernovaSequence collapse = supernova ? new SupernovaSequence(body, fragments, config, seed) : null;
        AbductionSequence abduction = animation == DormeRioConfig.Animation.ABDUCTION ? new AbductionSequence(body, config, seed) : null;
        ButterflySequence butterflies = animation == DormeRioConfig.Animation.BUTTERFLY_RELEASE ? new ButterflySequence(body, config, seed) : null;
        return new EffectInstance(mesh, fragments, new LightningGeometry(config.lightningHeight, seed), collapse, collapse == null ? null : new SupernovaGeometry(collapse), butterflies,
            abduction, abduction == null ? null : new AbductionGeometry());
    }

    /**
     * Renders the player's model as it stands into a capturing consumer: turned by the body's yaw and
     * flipped out of model space as the game draws a living entity, so vertices land in block units
     * relative to the feet. The skin is the one part, as an entity-translucent type.
     */
    private static CapturedMesh<RenderType> capture(AbstractClientPlayer player) {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        AvatarRenderer renderer = dispatcher.getPlayerRenderer(player);
        AvatarRenderState state = renderer.createRenderState(player, 1F);
        PlayerModel model = renderer.getModel();
        model.setupAnim(state);
        PoseStack pose = new PoseStack();
        // Turns and flips the model the way the game draws a living entity. The 1.501 lift puts
        // the feet at y = 0.
        pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180F - state.bodyRot)));
        pose.scale(-1F, -1F, 1F);
        pose.translate(0.0, -1.501, 0.0);
        Capture capture = new Capture();
        // Partial tick 1 places the model at its latest position.
        model.renderToBuffer(pose, capture, dispatcher.getPackedLightCoords(player, 1F), OverlayTexture.NO_OVERLAY);
        return new CapturedMesh<>(new MeshSnapshot(List.of(new MeshSnapshot.Part(0, capture.finish()))), List.of(RenderTypes.entityTranslucent(renderer.getTextureLocation(state))));
    }

    private static void playSound(Vec3 at, SoundEvent sound, float volume) {
        Minecraft client = Minecraft.getInstance();
        if (client.level != null) {
            client.level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, 1F, false);
        }
    }

    /** Ends the effects past their time and submits the rest, each at its origin relative to the camera. */
    private static void render(LevelRenderContext context) {
        long now = Util.getMillis();
        // Removal uses the same bound as hidden(), so a player shows again on the frame their
        // effect ends.
        EFFECTS.removeIf(running -> running.age(now) >= EffectTimeline.totalDuration(CONFIG));
        CameraRenderState camera = context.levelState().cameraRenderState;
        PoseStack pose = context.poseStack();
        for (Running running : EFFECTS) {
            // Camera minus origin. Translating by its negative places the effect at its origin in
            // camera space.
            Vec3 cameraRelative = camera.pos.subtract(running.origin);
            pose.pushPose();
            pose.translate(-cameraRelative.x, -cameraRelative.y, -cameraRelative.z);
            EffectRenderer.submit(running.effect, running.age(now), CONFIG, pose, context.submitNodeCollector(), camera.orientation, cameraRelative);
            pose.popPose();
        }
    }

    /** Collects the vertices a model writes; a vertex is complete when the next one starts. */
    private static final class Capture implements VertexConsumer {
        private final List<MeshSnapshot.Vertex> vertices = new ArrayList<>();
        private boolean open;
        private float x, y, z, u, v, nx, ny, nz;
        private int color, overlay, light;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Finishes the previous vertex before this one starts.
            flush();
            this.x = x;
            this.y = y;
            this.z = z;
            // Defaults for any attribute the model does not set.
            color = 0xFFFFFFFF;
            u = v = nx = nz = 0F;
            ny = 1F;
            overlay = OverlayTexture.NO_OVERLAY;
            light = 0;
            open = true;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            color = argb;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            this.overlay = overlay;
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            this.light = light;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            nx = x;
            ny = y;
            nz = z;
            return this;
        }

        List<MeshSnapshot.Vertex> finish() {
            // The last vertex has no successor, so it is flushed here.
            flush();
            return vertices;
        }

        private void flush() {
            if (open) {
                // The model never supplies u3 and v3, so they are always 0.
                vertices.add(new MeshSnapshot.Vertex(x, y, z, color, u, v, overlay, light, nx, ny, nz, 0F, 0F));
                open = false;
            }
        }
    }
}
