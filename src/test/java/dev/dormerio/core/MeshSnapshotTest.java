/*
 * Checks that MeshSnapshot.sample scatters the requested number of points over its parts' quads in
 * proportion to their area, interpolating every vertex attribute along with the position. The same
 * seed must give the same list. Zero-area or empty meshes yield no samples, no fragment glows, and
 * a SupernovaSequence constructor that throws. On the captured Boxes body, FragmentGeometry turns
 * samples into one glow per sample and one batch per part material, and SupernovaSequence gives
 * one spark per glow around a centre inside the body.
 */
package dev.dormerio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class MeshSnapshotTest {
    /**
     * u and v copy x and y, so an interpolated sample can be checked against its own position.
     */
    private static MeshSnapshot.Vertex at(float x, float y, float z) {
        return new MeshSnapshot.Vertex(x, y, z, 0xFF000000, x, y, 0, 0, 0f, 0f, 1f, 0f, 0f);
    }

    /**
     * A quad spanning x0 to x1 and y 0 to 1 at depth z has area x1 - x0, on material 0.
     */
    private static MeshSnapshot.Part quad(float x0, float x1, float z) {
        return new MeshSnapshot.Part(0, List.of(at(x0, 0f, z), at(x1, 0f, z), at(x1, 1f, z), at(x0, 1f, z)));
    }

    @Test
    void samplesSpreadByAreaInsideTheirQuadAndRepeatPerSeed() {
        // One quad of area 1 at z=0 and one of area 3 at z=5.
        MeshSnapshot mesh = new MeshSnapshot(List.of(quad(0f, 1f, 0f), quad(0f, 3f, 5f)));
        List<MeshSnapshot.Sample> samples = mesh.sample(4000, 11L);
        assertEquals(4000, samples.size());
        long onLarge = samples.stream().filter(s -> s.vertex().z() == 5f).count();
        // The large quad holds 3 of the 4 units of area, so about 3/4 of 4000 = 3000 samples
        // should land on it, within 150.
        assertTrue(Math.abs(onLarge - 3000) < 150, "large quad got " + onLarge);
        for (MeshSnapshot.Sample sample : samples) {
            MeshSnapshot.Vertex v = sample.vertex();
            // The z value tells which quad a sample came from, and so how wide its x range may be.
            float width = v.z() == 0f ? 1f : 3f;
            assertTrue(v.x() >= 0f && v.x() <= width && v.y() >= 0f && v.y() <= 1f, v.toString());
            // Attributes are interpolated with the position (u follows x, v follows y here).
            assertEquals(v.x(), v.u(), 1e-5f);
            assertEquals(v.y(), v.v(), 1e-5f);
        }
        // Sampling depends only on the seed: repeating seed 11 reproduces the list exactly, and
        // seed 12 changes it.
        assertEquals(samples, mesh.sample(4000, 11L));
        assertNotEquals(samples, mesh.sample(4000, 12L));
    }

    @Test
    void surfacesWithoutAreaGiveNoSamplesAndNoSupernova() {
        // With x0 equal to x1 the quad has zero width and so zero area.
        MeshSnapshot flat = new MeshSnapshot(List.of(quad(1f, 1f, 0f)));
        MeshSnapshot empty = new MeshSnapshot(List.of());
        assertEquals(List.of(), flat.sample(10, 1L));
        assertEquals(List.of(), empty.sample(10, 1L));
        assertEquals(List.of(), new FragmentGeometry(empty, 64, 1L).glows());
        DormeRioConfig config = new DormeRioConfig();
        // The supernova needs surface to work from, so an empty mesh is rejected at construction.
        assertThrows(IllegalArgumentException.class,
                () -> new SupernovaSequence(empty, new FragmentGeometry(empty, 64, 1L), config, 1L));
    }

    @Test
    void capturedBodyFeedsFragmentsAndSupernova() {
        MeshSnapshot body = Boxes.body();
        FragmentGeometry fragments = new FragmentGeometry(body, 300, 5L);
        assertEquals(300, fragments.glows().size());
        // Each batch keeps its part's material, and every glow starts on the body's surface.
        assertEquals(List.of(0, 1), fragments.batches().stream().map(FragmentGeometry.Batch::material).toList());
        for (FragmentGeometry.Glow glow : fragments.glows()) {
            MeshSnapshot.Vertex o = glow.origin();
            // A torso point lies at or below y 1.5 on one of its faces (|x| = 0.3, |z| = 0.15, y =
            // 0 or 1.5); a head point lies at or above 1.5 with half-width 0.25, up to y = 2.
            boolean onTorso = o.y() <= 1.5f && (Math.abs(Math.abs(o.x()) - 0.3f) < 1e-4f
                    || Math.abs(Math.abs(o.z()) - 0.15f) < 1e-4f || o.y() < 1e-4f || o.y() > 1.5f - 1e-4f);
            boolean onHead = o.y() >= 1.5f && (Math.abs(Math.abs(o.x()) - 0.25f) < 1e-4f
                    || Math.abs(Math.abs(o.z()) - 0.25f) < 1e-4f || o.y() < 1.5f + 1e-4f || o.y() > 2f - 1e-4f);
            assertTrue(onTorso || onHead, o.toString());
        }
        SupernovaSequence supernova = new SupernovaSequence(body, fragments, new DormeRioConfig(), 5L);
        // The body is symmetric in x, so the centre sits at x = 0, between the torso's middle and
        // the neck.
        assertEquals(0f, supernova.center().x(), 1e-4f);
        assertTrue(supernova.center().y() > 0.75f && supernova.center().y() < 1.5f);
        // Each of the 300 glows becomes one spark.
        assertEquals(300, supernova.sparks(1f).size());
    }
}
