/*
 * Plays scripted games through the client entrypoint and its hooks, each started in a fresh
 * temporary folder that may hold a config/dormerio.json. Script lines place players, make the
 * local player attack, deal damage, kill players, pop totems, switch server, reload, wait and
 * render a frame. Each test then checks the frame's hidden entity ids, the render types that
 * received vertices and their bounds, and the sounds the level recorded. Each bounds array runs
 * min x, y, z then max x, y, z.
 */
package dev.dormerio.mc26_3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;
import standin.RecordingCollector;

/** Each job played through the stand-in game: the entrypoint from fabric.mod.json, the hooks, frames. */
class DormeRioClientTest {
    /**
     * The thunder sound as the level records it, followed by a space and the volume.
     */
    private static final String THUNDER = "minecraft:entity.lightning_bolt.thunder";

    /**
     * JUnit supplies a new folder for each test, so no config file carries over between tests.
     */
    @TempDir
    Path dir;

    /** Starts a game whose config file holds the given JSON (none when null). */
    private Game start(String config) throws Exception {
        // With no JSON the folder holds no config file, so the mod runs on its defaults.
        if (config != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/dormerio.json"), config);
        }
        return new Game(dir);
    }

    private static void play(Game game, String... lines) throws Exception {
        for (String line : lines) {
            game.play(line);
        }
    }

    /**
     * A frame exists only after the script renders one, so this plays "frame" first and then reads
     * the result.
     */
    private static Game.Frame frame(Game game) throws Exception {
        game.play("frame");
        return game.lastFrame();
    }

    /**
     * Render types are compared by their toString, such as
     * entity_translucent(standin:skins/2.png).
     */
    private static Set<String> types(Game.Frame frame) {
        return frame.tallies().keySet().stream().map(RenderType::toString).collect(Collectors.toSet());
    }

    /**
     * orElseThrow fails the test when the type drew nothing in that frame.
     */
    private static RecordingCollector.Tally tally(Game.Frame frame, String type) {
        return frame.tallies().entrySet().stream().filter(e -> e.getKey().toString().equals(type))
                .findFirst().orElseThrow().getValue();
    }

    /**
     * The level is read from the Minecraft singleton, so this lists the sounds of the level the
     * latest game set up.
     */
    private static List<String> sounds() {
        return Minecraft.getInstance().level.playedSounds();
    }

    /** Player 2 stands 3 blocks from the local player, is hit by it, and dies. */
    private static void killNearby(Game game) throws Exception {
        play(game, "player 2 3 64 0", "attack 2", "death 2");
    }

    @Test
    void disintegrationStrikesHidesTheBodyAndThunders() throws Exception {
        Game game = start(null);
        killNearby(game);
        Game.Frame strike = frame(game);
        // The game no longer draws player 2 itself; the effect draws the body instead.
        assertEquals(List.of(2), strike.hidden());
        assertEquals(Set.of("entity_translucent(standin:skins/2.png)", "lightning"), types(strike));
        // One thunder at volume 0.5 with the default config.
        assertEquals(List.of(THUNDER + " 0.5"), sounds());
        game.play("wait 0.6");
        Game.Frame dust = frame(game);
        assertTrue(types(dust).contains("entity_translucent_emissive(dormerio:textures/effect/blob.png)"));
        // Fragments rise from where the player fell.
        float[] bounds = tally(dust, "entity_translucent(standin:skins/2.png)").bounds();
        // The fragments stay within 1 block of x = 3, where player 2 died, and no lower than 0.1
        // below the ground at y = 64.
        assertTrue(bounds[0] > 2f && bounds[3] < 4f && bounds[1] >= 63.9f, java.util.Arrays.toString(bounds));
    }

    @Test
    void butterflyReleaseFliesUpWithoutAStrike() throws Exception {
        Game game = start("{\"animation\": \"BUTTERFLY_RELEASE\"}");
        killNearby(game);
        // This animation plays neither lightning nor any sound.
        assertFalse(types(frame(game)).contains("lightning"));
        assertEquals(List.of(), sounds());
        game.play("wait 1");
        Game.Frame flock = frame(game);
        assertEquals(Set.of("entity_translucent_emissive(dormerio:textures/effect/blob.png)"), types(flock));
        // After 1 s the highest butterfly is more than 2 blocks above the feet at y = 64.
        assertTrue(tally(flock, "entity_translucent_emissive(dormerio:textures/effect/blob.png)").bounds()[4] > 66f);
    }

    @Test
    void supernovaBurstsWithABlast() throws Exception {
        Game game = start("{\"animation\": \"SUPERNOVA\", \"supernovaSoundVolume\": 0.8}");
        killNearby(game);
        // Both sounds play at death, and the blast takes its volume of 0.8 from the config.
        assertEquals(List.of(THUNDER + " 0.5", "minecraft:entity.firework_rocket.large_blast 0.8"), sounds());
        // The body is drawn until the collapse ends (fragment age 0.98, 1.13 s in).
        game.play("wait 1.2");
        Game.Frame burst = frame(game);
        assertEquals(Set.of("entity_translucent_emissive(dormerio:textures/effect/blob.png)"), types(burst));
        float[] bounds = tally(burst, "entity_translucent_emissive(dormerio:textures/effect/blob.png)").bounds();
        // At 1.2 s the sparks already span more than 2 blocks in x.
        assertTrue(bounds[3] - bounds[0] > 2f);
    }

    @Test
    void abductionBeamsTheBodyIntoAHummingShip() throws Exception {
        // Turning lightningSound off removes the thunder, but the ship's beacon hum still plays.
        Game game = start("{\"animation\": \"ABDUCTION\", \"lightningSound\": false}");
        killNearby(game);
        assertEquals(List.of("minecraft:block.beacon.ambient 0.5"), sounds());
        game.play("wait 1.5");
        Game.Frame lift = frame(game);
        assertTrue(types(lift).containsAll(Set.of("entity_translucent(standin:skins/2.png)",
                "entity_cutout(dormerio:textures/effect/ufo_hull.png)",
                "entity_translucent_emissive(dormerio:textures/effect/blob.png)")));
        // Halfway through, the hull's lowest point is more than 3 blocks above the feet at y = 64.
        assertTrue(tally(lift, "entity_cutout(dormerio:textures/effect/ufo_hull.png)").bounds()[1] > 67f);
    }

    @Test
    void deathsThatDoNotCountPlayNothing() throws Exception {
        // The scripted server is given in lower case and without the port, yet it is expected to
        // match this entry.
        Game game = start("{\"excludedServers\": [\"Excluded.example:25565\"]}");
        // No hit, too far, and an excluded server.
        play(game, "player 2 3 64 0", "death 2", "player 3 70 64 0", "attack 3", "death 3",
                "server excluded.example", "player 4 3 64 3", "attack 4", "death 4");
        assertEquals(List.of(), frame(game).hidden());
        assertEquals(List.of(), sounds());

        // With enabled false, even a death that would count is left alone.
        game = start("{\"enabled\": false}");
        killNearby(game);
        assertEquals(List.of(), frame(game).hidden());
    }

    @Test
    void aDamageEventNamesTheLocalPlayerAsItsCauseOrDirectSource() throws Exception {
        Game game = start("{\"detection\": \"STRICT\"}");
        // Each damage line gives two ids for the cause and the direct source: players 2 and 3 each
        // name the local player, id 1, in one of them, and player 4 names it in neither.
        play(game, "player 2 3 64 0", "damage 2 9 1", "death 2", "player 3 3 64 3", "damage 3 1 9", "death 3",
                "player 4 0 64 3", "damage 4 7 7", "death 4");
        assertEquals(List.of(2, 3), frame(game).hidden());
    }

    @Test
    void pastMaxEffectsTheOldestEnds() throws Exception {
        Game game = start("{\"maxEffects\": 1}");
        play(game, "player 2 3 64 0", "player 3 3 64 3", "attack 2", "attack 3", "death 2", "death 3");
        // With room for one effect, the second death ends the first, so player 2 is drawn again.
        assertEquals(List.of(3), frame(game).hidden());
    }

    @Test
    void totemPopStrikesOnceAndHidesNobody() throws Exception {
        Game game = start(null);
        play(game, "player 2 3 64 0", "attack 2", "totem 2");
        Game.Frame strike = frame(game);
        assertEquals(List.of(), strike.hidden());
        // The body is still drawn by the game (entity_cutout), not hidden or faded, while the
        // lightning strikes.
        assertEquals(Set.of("entity_cutout(standin:skins/2.png)", "lightning"), types(strike));
        // Both hooks reported the pop: one strike, one thunder.
        assertEquals(List.of(THUNDER + " 0.5"), sounds());
        // 1280 vertices is one strike's worth, so a doubled strike would show 2560.
        assertEquals(1280, tally(strike, "lightning").vertices());
    }

    @Test
    void reloadEndsEveryEffectAndForgetsHits() throws Exception {
        Game game = start(null);
        killNearby(game);
        // The reload ends player 2's effect and forgets the attack on player 3, so the later death
        // of 3 does not count.
        play(game, "player 3 3 64 3", "attack 3", "reload", "death 3");
        Game.Frame frame = frame(game);
        assertEquals(List.of(), frame.hidden());
        assertFalse(types(frame).contains("lightning"));
    }
}
