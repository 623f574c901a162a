package dev.dormerio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @Test
    void normalizeClampsAndFallsBack() {
        DormeRioConfig config = new DormeRioConfig();
        config.color = 0xFF123456;
        config.durationSeconds = 100f;
        config.fragments = 5;
        config.abductionWidth = Float.NaN;
        config.maxEffects = 0;
        config.animation = null;
        config.detection = null;
        config.normalize();
        assertEquals(0x123456, config.color);
        assertEquals(6f, config.durationSeconds);
        assertEquals(32, config.fragments);
        assertEquals(3f, config.abductionWidth);
        assertEquals(1, config.maxEffects);
        assertEquals(DormeRioConfig.Animation.DISINTEGRATION, config.animation);
        assertEquals(DormeRioConfig.Detection.GENEROUS, config.detection);
    }

    @Test
    void excludedServersMatchByNormalizedAddress() {
        DormeRioConfig config = new DormeRioConfig();
        config.excludedServers = new ArrayList<>(Arrays.asList(" Play.Example.org:25565", "play.example.org", "",
                null, "other.net:25566"));
        config.normalize();
        assertEquals(2, config.excludedServers.size());
        assertTrue(config.isServerExcluded("PLAY.example.org"));
        assertTrue(config.isServerExcluded("other.net:25566"));
        assertFalse(config.isServerExcluded("other.net"));
        assertFalse(config.isServerExcluded(null));
    }

    @Test
    void timelineAddsTheStrikeOnlyWhereThatAnimationHasLightning() {
        DormeRioConfig config = new DormeRioConfig();
        assertEquals(config.lightningDurationSeconds + config.durationSeconds, EffectTimeline.totalDuration(config));
        config.animation = DormeRioConfig.Animation.BUTTERFLY_RELEASE;
        assertEquals(config.butterflyDurationSeconds, EffectTimeline.totalDuration(config));
        assertEquals(1f, EffectTimeline.fragmentAge(1f, config));
        config.animation = DormeRioConfig.Animation.ABDUCTION;
        assertEquals(1f - config.lightningDurationSeconds, EffectTimeline.fragmentAge(1f, config), 1e-6f);
    }

    @Test
    void theFileIsWrittenBackNormalizedAndABrokenOneIsKept(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config/dormerio.json");
        assertEquals(64f, ConfigFile.load(file).maxDistance);
        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(64f, written.get("maxDistance").getAsFloat());
        assertEquals("DISINTEGRATION", written.get("animation").getAsString());
        assertTrue(written.has("excludedServers"));

        Files.writeString(file, "{\"maxDistance\": 500, \"animation\": \"FIREWORKS\"}");
        assertEquals(128f, ConfigFile.load(file).maxDistance);
        written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(128f, written.get("maxDistance").getAsFloat());
        assertEquals("DISINTEGRATION", written.get("animation").getAsString());

        Files.writeString(file, "{\"animation\": ");
        assertEquals(DormeRioConfig.Animation.DISINTEGRATION, ConfigFile.load(file).animation);
        assertEquals("{\"animation\": ", Files.readString(file));
    }
}
