package dev.dormerio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class ButterflySequenceTest {
    private final DormeRioConfig config = new DormeRioConfig();
    private final MeshSnapshot body = Boxes.body();

    @Test
    void bodyPiecesDissolveWithinTheRelease() {
        ButterflySequence sequence = new ButterflySequence(body, config, 3L);
        FragmentGeometry fragments = new FragmentGeometry(body, config.fragments, 3L);
        for (FragmentGeometry.Piece piece : fragments.batches().getFirst().pieces()) {
            FragmentMotion.Sample start = sequence.release(piece, 0f);
            FragmentMotion.Sample mid = sequence.release(piece, 0.3f);
            FragmentMotion.Sample end = sequence.release(piece, ButterflySequence.DISSOLVE_SECONDS);
            assertEquals(1f, start.alpha());
            assertEquals(1f, start.scale());
            assertEquals(0.0, start.offset().y());
            assertTrue(mid.alpha() < 1f && mid.scale() < 1f && mid.colorMix() > 0f && mid.offset().y() > 0.0);
            assertEquals(0f, end.alpha());
            assertEquals(0f, end.scale());
            // The drift stays small: a tenth or so of the flock's rise.
            assertTrue(end.offset().y() <= config.butterflyRise * 0.2);
        }
    }

    @Test
    void flockAppearsFluttersUpAndOutThenFades() {
        config.butterflyCount = 20;
        ButterflySequence sequence = new ButterflySequence(body, config, 9L);
        List<ButterflySequence.Butterfly> start = sequence.butterflies(0f);
        assertEquals(20, start.size());
        assertTrue(start.stream().allMatch(b -> b.alpha() == 0f));
        assertTrue(sequence.butterflies(0.5f).stream().allMatch(b -> b.alpha() > 0.9f));

        float late = config.butterflyDurationSeconds - config.butterflyFadeSeconds;
        List<ButterflySequence.Butterfly> high = sequence.butterflies(late);
        double rise = 0;
        double reach = 0;
        for (int i = 0; i < start.size(); i++) {
            rise += high.get(i).y() - start.get(i).y();
            reach += Math.hypot(high.get(i).x() - start.get(i).x(), high.get(i).z() - start.get(i).z());
        }
        rise /= start.size();
        reach /= start.size();
        assertTrue(rise > config.butterflyRise * 0.6 && rise < config.butterflyRise * 1.3, "rise " + rise);
        assertTrue(reach > config.butterflySpread * 0.3 && reach < config.butterflySpread * 1.2, "reach " + reach);
        // Wings move from one moment to the next.
        assertNotEquals(sequence.butterflies(1f).getFirst().flap(), sequence.butterflies(1.05f).getFirst().flap());

        float fading = config.butterflyDurationSeconds - config.butterflyFadeSeconds * 0.5f;
        assertTrue(sequence.butterflies(fading).stream().allMatch(b -> b.alpha() > 0f && b.alpha() < 0.9f));
        assertTrue(sequence.butterflies(config.butterflyDurationSeconds).stream().allMatch(b -> b.alpha() == 0f));
        assertEquals(high, new ButterflySequence(body, config, 9L).butterflies(late));
        assertEquals(List.of(), new ButterflySequence(new MeshSnapshot(List.of()), config, 9L).butterflies(1f));
    }
}
