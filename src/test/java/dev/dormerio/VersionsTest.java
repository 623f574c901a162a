package dev.dormerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dormerio.core.DormeRioConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.Game;

/**
 * Each Minecraft version's own entrypoint, loaded as the game loads it, plays every animation, a
 * totem pop and a reload.
 */
class VersionsTest {
    private static final String SKIN = "entity_translucent(standin:skins/2.png)";
    private static final String BLOB = "entity_translucent_emissive(dormerio:textures/effect/blob.png)";
    private static final String THUNDER = "minecraft:entity.lightning_bolt.thunder 0.5";

    @TempDir
    Path dir;

    private static Set<String> types(Game.Frame frame) {
        return frame.tallies().keySet().stream().map(RenderType::toString).collect(Collectors.toSet());
    }

    private static int lightning(Game.Frame frame) {
        return frame.tallies().entrySet().stream().filter(e -> e.getKey().toString().equals("lightning"))
                .mapToInt(e -> e.getValue().vertices()).sum();
    }

    @ParameterizedTest
    @ValueSource(strings = {"mc26_1", "mc26_1_1", "mc26_1_2", "mc26_2"})
    void everyAnimationAndATotemPlay(String version) throws Exception {
        for (DormeRioConfig.Animation animation : DormeRioConfig.Animation.values()) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/dormerio.json"), "{\"animation\": \"" + animation + "\"}");
            Game game = new Game(dir, "dev.dormerio." + version + ".DormeRioClient");
            for (String line : List.of("player 2 3 64 0", "attack 2", "death 2", "frame")) {
                game.play(line);
            }
            // The body is hidden at once; the strike (off for butterflies by default) comes once.
            List<String> sounds = switch (animation) {
                case DISINTEGRATION -> List.of(THUNDER);
                case BUTTERFLY_RELEASE -> List.of();
                case SUPERNOVA -> List.of(THUNDER, "minecraft:entity.firework_rocket.large_blast 0.5");
                case ABDUCTION -> List.of(THUNDER, "minecraft:block.beacon.ambient 0.5");
            };
            assertEquals(sounds, Minecraft.getInstance().level.playedSounds());
            assertEquals(List.of(2), game.lastFrame().hidden(), animation.name());
            assertEquals(sounds.isEmpty() ? 0 : 1280, lightning(game.lastFrame()), animation.name());
            game.play("wait 0.7");
            game.play("frame");
            Set<String> drawn = types(game.lastFrame());
            switch (animation) {
                case DISINTEGRATION, SUPERNOVA -> assertEquals(Set.of(SKIN, BLOB), drawn);
                case BUTTERFLY_RELEASE -> assertEquals(Set.of(BLOB), drawn);
                case ABDUCTION -> assertTrue(drawn.containsAll(Set.of(SKIN,
                        "entity_cutout(dormerio:textures/effect/ufo_hull.png)",
                        "entity_cutout_no_cull(dormerio:textures/effect/ufo_dome.png)")), drawn.toString());
            }
            if (animation == DormeRioConfig.Animation.DISINTEGRATION) {
                // The pop, reported by both hooks, strikes once and hides nobody.
                for (String line : List.of("player 3 -3 64 0", "attack 3", "totem 3", "frame")) {
                    game.play(line);
                }
                assertFalse(game.lastFrame().hidden().contains(3));
                assertEquals(1280, lightning(game.lastFrame()));
                assertEquals(List.of(THUNDER, THUNDER), Minecraft.getInstance().level.playedSounds());
                // A resource reload ends every effect.
                game.play("reload");
                game.play("frame");
                assertEquals(List.of(), game.lastFrame().hidden());
                assertFalse(types(game.lastFrame()).contains(BLOB));
            }
        }
    }
}
