// The stand-in game: loads the mod as Fabric would (fabric.mod.json's client entrypoint, then
// onInitializeClient and a resource reload, as at start-up), puts the local player (id 1) at
// 0 64 0, and replays events, one a line. Mixin is not run here, so where a mixin of the mod
// injects, the game calls the same hook of the entrypoint class itself.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class Game {
    /** The entities drawn in one frame and those the mod hid. */
    public record Frame(Map<RenderType, RecordingCollector.Tally> tallies, List<Integer> hidden) {}

    private final Class<?> entrypoint;
    private final Minecraft client = Minecraft.getInstance();
    private final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    private final ClientPacketListener connection = new ClientPacketListener();
    private Frame lastFrame;

    /** Starts a game whose folder (holding config/) is gameDir. */
    public Game(Path gameDir) throws IOException, ReflectiveOperationException, InterruptedException {
        this(gameDir, null);
    }

    /** Starts a game that loads the given client entrypoint class instead of fabric.mod.json's (when not null). */
    public Game(Path gameDir, String clientEntrypoint)
            throws IOException, ReflectiveOperationException, InterruptedException {
        FabricLoader.getInstance().setGameDir(gameDir);
        LevelRenderEvents.COLLECT_SUBMITS.clear();
        JsonObject mod;
        try (InputStream in = Game.class.getResourceAsStream("/fabric.mod.json")) {
            if (in == null) {
                throw new IOException("fabric.mod.json is not on the class path");
            }
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // Only the first client entrypoint is loaded, where Fabric runs every one listed.
        String name = clientEntrypoint != null ? clientEntrypoint
                : mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        System.out.println("loading " + mod.get("id").getAsString() + " " + mod.get("version").getAsString()
                + " for minecraft " + mod.getAsJsonObject("depends").get("minecraft").getAsString() + ": " + name);
        entrypoint = Class.forName(name);
        // The level and the local player exist before onInitializeClient here, but in the game a
        // client mod initializes before any world is joined.
        client.level = new ClientLevel();
        client.player = new LocalPlayer(1);
        client.player.setPos(0, 64, 0);
        client.level.addEntity(client.player);
        client.setCurrentServer(null);
        ((ClientModInitializer) entrypoint.getDeclaredConstructor().newInstance()).onInitializeClient();
        play("reload");
    }

    public Frame lastFrame() {
        return lastFrame;
    }

    /** Plays one event line; blank lines and lines starting with # are skipped. */
    public void play(String line) throws ReflectiveOperationException, InterruptedException {
        String[] word = line.strip().split("\\s+");
        if (word[0].isEmpty() || word[0].startsWith("#")) {
            return;
        }
        System.out.println("> " + line.strip());
        switch (word[0]) {
            case "server" -> client.setCurrentServer(new ServerData(word[1]));
            case "player" -> {
                int id = Integer.parseInt(word[1]);
                Entity entity = client.level.getEntity(id);
                if (entity == null) {
                    entity = new RemotePlayer(id);
                    client.level.addEntity(entity);
                }
                entity.setPos(Double.parseDouble(word[2]), Double.parseDouble(word[3]), Double.parseDouble(word[4]));
            }
            case "attack" -> {
                Entity target = entity(word[1]);
                gameMode.attack(client.player, target);
                // AttackMixin, at RETURN, for the local player's attacks.
                hook("attack", Entity.class, target);
            }
            case "damage" -> {
                ClientboundDamageEventPacket packet = new ClientboundDamageEventPacket(Integer.parseInt(word[1]),
                        Integer.parseInt(word[2]), Integer.parseInt(word[3]));
                connection.handleDamageEvent(packet);
                // DamagePacketMixin, at RETURN.
                entrypoint.getMethod("damage", int.class, int.class, int.class)
                        .invoke(null, packet.entityId(), packet.sourceCauseId(), packet.sourceDirectId());
            }
            case "death" -> {
                AbstractClientPlayer player = (AbstractClientPlayer) entity(word[1]);
                entityEvent(player, (byte) 3);
                // The death poof comes once the body falls; LivingEntityMixin cancels it for a
                // hidden player.
                if ((boolean) hook("hidden", Entity.class, player)) {
                    System.out.println("  death poof suppressed: " + player.getId());
                } else {
                    player.makePoofParticles();
                }
            }
            case "totem" -> entityEvent((LivingEntity) entity(word[1]), (byte) 35);
            case "reload" -> {
                // RenderDispatcherMixin, at HEAD.
                hook("clear", null, null);
                client.getEntityRenderDispatcher().onResourceManagerReload(new ResourceManager() {});
            }
            case "wait" -> Thread.sleep(Math.round(Double.parseDouble(word[1]) * 1000.0));
            case "frame" -> {
                lastFrame = frame();
                lastFrame.tallies().forEach((type, tally) -> System.out.println("  " + type + ": " + tally));
                System.out.println("  hidden: " + lastFrame.hidden());
            }
            default -> System.err.println("unknown event: " + line.strip());
        }
    }

    /**
     * The packet path of an entity event: the listener hands it to the entity (LivingEntityMixin
     * at HEAD reports deaths and pops), then DamagePacketMixin, at RETURN, reports pops again.
     */
    private void entityEvent(LivingEntity entity, byte event) throws ReflectiveOperationException {
        if (entity instanceof AbstractClientPlayer player) {
            if (event == 3) {
                hook("death", AbstractClientPlayer.class, player);
            } else if (event == 35) {
                hook("totem", AbstractClientPlayer.class, player);
            }
        }
        connection.handleEntityEvent(new ClientboundEntityEventPacket(entity, event));
        if (event == 35 && entity instanceof AbstractClientPlayer player) {
            hook("totem", AbstractClientPlayer.class, player);
        }
    }

    /**
     * One frame from the local player's eyes: every other entity is extracted and, unless the mod
     * hides it (RenderDispatcherMixin), submitted; then the level render event runs and the stand-in
     * renderer draws it all. Bounds are given back in world space.
     */
    private Frame frame() throws ReflectiveOperationException {
        LevelRenderState level = new LevelRenderState();
        Vec3 eye = new Vec3(client.player.getX(), client.player.getY() + 1.62, client.player.getZ());
        level.cameraRenderState.pos = eye;
        PoseStack pose = new PoseStack();
        RecordingCollector collector = new RecordingCollector();
        EntityRenderDispatcher dispatcher = client.getEntityRenderDispatcher();
        List<Integer> hidden = new ArrayList<>();
        for (Entity entity : client.level.entitiesForRendering()) {
            if (entity == client.player) {
                continue;
            }
            // partialTick is always 1, as though every frame fell exactly on a tick.
            EntityRenderState state = dispatcher.extractEntity(entity, 1.0F);
            if ((boolean) hook("hidden", Entity.class, entity)) {
                hidden.add(entity.getId());
                continue;
            }
            dispatcher.submit(state, level.cameraRenderState, state.x - eye.x, state.y - eye.y, state.z - eye.z,
                    pose, collector);
        }
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext() {
            @Override
            public PoseStack poseStack() {
                return pose;
            }

            @Override
            public SubmitNodeCollector submitNodeCollector() {
                return collector;
            }

            @Override
            public LevelRenderState levelState() {
                return level;
            }
        });
        Map<RenderType, RecordingCollector.Tally> tallies = collector.render();
        tallies.values().removeIf(tally -> tally.vertices() == 0);
        tallies.values().forEach(tally -> tally.offset((float) eye.x, (float) eye.y, (float) eye.z));
        return new Frame(tallies, hidden);
    }

    private Entity entity(String id) {
        Entity entity = client.level.getEntity(Integer.parseInt(id));
        if (entity == null) {
            throw new IllegalArgumentException("no entity " + id);
        }
        return entity;
    }

    private Object hook(String name, Class<?> type, Object argument) throws ReflectiveOperationException {
        try {
            return type == null ? entrypoint.getMethod(name).invoke(null)
                    : entrypoint.getMethod(name, type).invoke(null, argument);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw e;
        }
    }

    /** Plays the script named by the first argument, or standard input without one. */
    public static void main(String[] args) throws Exception {
        Game game = new Game(Path.of("."));
        try (BufferedReader script = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]))
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = script.readLine(); line != null; line = script.readLine()) {
                try {
                    game.play(line);
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                    System.err.println("bad event: " + line.strip() + " (" + e.getMessage() + ")");
                }
            }
        }
    }
}
