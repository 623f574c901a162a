/*
 * Renders single frames of an effect made by DormeRioClient.createEffect from the Boxes body, with
 * SKIN and HEAD as its two part materials and seed 42. Each frame goes into a RecordingCollector
 * at a chosen age, with the camera at (0, 1.6, 5). Each test sets one animation, then checks which
 * render types received vertices at key moments, where the effect's parts lie, and that nothing is
 * drawn before age 0 or at the total duration.
 */
package dev.dormerio.mc26_3.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dormerio.core.Boxes;
import dev.dormerio.core.CapturedMesh;
import dev.dormerio.core.DormeRioConfig;
import dev.dormerio.core.DormeRioConfig.Animation;
import dev.dormerio.core.EffectTimeline;
import dev.dormerio.mc26_3.DormeRioClient;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

import standin.RecordingCollector;

class EffectRendererTest {
    /**
     * Two materials, one for each part of the captured body, which keep their order.
     */
    private static final RenderType SKIN = RenderTypes.entityTranslucent(Identifier.parse("skin"));
    private static final RenderType HEAD = RenderTypes.entityTranslucent(Identifier.parse("head"));
    private static final RenderType BLOB =
            RenderTypes.entityTranslucentEmissive(Identifier.parse("dormerio:textures/effect/blob.png"));
    private static final RenderType LIGHTNING = RenderTypes.lightning();

    /**
     * Shared by effect() and the tests and changed in place; JUnit makes a new test instance for
     * each test method, so the changes stay within one test.
     */
    private final DormeRioConfig config = new DormeRioConfig();

    /**
     * The animation is set before the effect is created, since createEffect receives the config.
     */
    private EffectInstance effect(Animation animation) {
        config.animation = animation;
        return DormeRioClient.createEffect(new CapturedMesh<>(Boxes.body(), List.of(SKIN, HEAD)), config, 42L);
    }

    /** Renders one frame and returns the types that received vertices, checking that all are finite. */
    private Map<RenderType, RecordingCollector.Tally> frame(EffectInstance effect, float age) {
        RecordingCollector collector = new RecordingCollector();
        EffectRenderer.submit(effect, age, config, new PoseStack(), collector, new Quaternionf(),
                new Vec3(0, 1.6, 5));
        Map<RenderType, RecordingCollector.Tally> tallies = collector.render();
        // Types that got no vertices are dropped, so keySet lists only what was drawn.
        tallies.values().removeIf(tally -> tally.vertices() == 0);
        tallies.forEach((type, tally) -> {
            assertTrue(tally.finite(), type + " " + tally);
            // Every drawn type must receive whole quads of four vertices with finite values.
            assertEquals(0, tally.vertices() % 4, type + " " + tally);
        });
        return tallies;
    }

    private void assertOnlyWithinItsTime(EffectInstance effect) {
        // The effect is visible in [0, totalDuration): -0.01 s is before it starts, and the total
        // itself is already past the end.
        assertEquals(Map.of(), frame(effect, -0.01f));
        assertEquals(Map.of(), frame(effect, EffectTimeline.totalDuration(config)));
    }

    @Test
    void disintegrationStrikesThenBreaksIntoGlowingDust() {
        EffectInstance effect = effect(Animation.DISINTEGRATION);
        // Just after death the body is still drawn, with the lightning over it.
        assertEquals(Set.of(SKIN, HEAD, LIGHTNING), frame(effect, 0.05f).keySet());
        Map<RenderType, RecordingCollector.Tally> later = frame(effect, 1.2f);
        assertEquals(Set.of(SKIN, HEAD, BLOB), later.keySet());
        // The dust has risen above the head by now.
        assertTrue(later.get(BLOB).bounds()[4] > 2f);
        assertOnlyWithinItsTime(effect);
    }

    @Test
    void butterfliesReplaceTheBodyAndFlyUp() {
        EffectInstance effect = effect(Animation.BUTTERFLY_RELEASE);
        // At 0.3 s the body is still drawn, and the butterflies are already glowing.
        assertEquals(Set.of(SKIN, HEAD, BLOB), frame(effect, 0.3f).keySet());
        Map<RenderType, RecordingCollector.Tally> later = frame(effect, 1.8f);
        assertEquals(Set.of(BLOB), later.keySet());
        // Two wings and a glow halo for each of the 16 butterflies.
        assertEquals(16 * 3 * 4, later.get(BLOB).vertices());
        assertTrue(later.get(BLOB).bounds()[4] > 2f);
        config.butterflyTrails = true;
        // Trails double each butterfly from 3 to 6 quads: 16 * 6 * 4 = 384 vertices.
        assertEquals(16 * 6 * 4, frame(effect, 1.8f).get(BLOB).vertices());
        assertOnlyWithinItsTime(effect);
    }

    @Test
    void supernovaCollapsesThenBurstsIntoSparks() {
        EffectInstance effect = effect(Animation.SUPERNOVA);
        assertEquals(Set.of(SKIN, HEAD, LIGHTNING), frame(effect, 0.1f).keySet());
        // The collapsing body glows at its core.
        assertEquals(Set.of(SKIN, HEAD, BLOB), frame(effect, config.lightningDurationSeconds + 0.4f).keySet());
        // By 1.1 s past the lightning the body is gone and only sparks remain.
        Map<RenderType, RecordingCollector.Tally> burst = frame(effect, config.lightningDurationSeconds + 1.1f);
        assertEquals(Set.of(BLOB), burst.keySet());
        // Sparks fly out by about the configured distance.
        float[] bounds = burst.get(BLOB).bounds();
        // The x span exceeds supernovaDistance, which suggests sparks travel about that far each
        // way from the centre.
        assertTrue(bounds[3] - bounds[0] > config.supernovaDistance);
        assertOnlyWithinItsTime(effect);
    }

    @Test
    void abductionLiftsTheBodyIntoTheShip() {
        EffectInstance effect = effect(Animation.ABDUCTION);
        Map<RenderType, RecordingCollector.Tally> lift =
                frame(effect, config.lightningDurationSeconds + config.abductionDurationSeconds * 0.5f);
        RenderType hull = RenderTypes.entityCutout(Identifier.parse("dormerio:textures/effect/ufo_hull.png"));
        RenderType lights = RenderTypes.entityTranslucentEmissive(
                Identifier.parse("dormerio:textures/effect/ufo_lights.png"));
        RenderType dome = RenderTypes.entityCutoutNoCull(Identifier.parse("dormerio:textures/effect/ufo_dome.png"));
        // At this moment the body, the hull, the dome, the lights and the beam glow are all drawn.
        assertEquals(Set.of(SKIN, HEAD, hull, dome, lights, BLOB), lift.keySet());
        // The ship hovers abductionHeight up and the beam reaches the ground.
        assertTrue(lift.get(hull).bounds()[4] > config.abductionHeight);
        assertTrue(lift.get(BLOB).bounds()[1] < 0.1f);
        // The body itself has left the ground, its lowest point more than 0.3 above it.
        assertTrue(lift.get(SKIN).bounds()[1] > 0.3f);
        assertOnlyWithinItsTime(effect);
    }
}
