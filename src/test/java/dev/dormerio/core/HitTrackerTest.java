/*
 * Checks how HitTracker records the local player's swings, damage and totem pops, each stamped
 * with a millisecond time, and how counts judges them against the config. In the default mode a
 * swing or local damage counts inside recentHitSeconds, and allNearbyDeaths lets any id count. In
 * strict mode only an entity whose latest damage names the local player counts. clear forgets
 * everything.
 */
package dev.dormerio.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HitTrackerTest {
    @Test
    void generousCountsAnyRecentHitUntilTheWindowEnds() {
        DormeRioConfig config = new DormeRioConfig();
        config.recentHitSeconds = 0.5f;
        HitTracker hits = new HitTracker();
        hits.attack(2, 1000);
        hits.damage(3, true, 1000);
        hits.damage(4, false, 1000);
        assertTrue(hits.counts(2, config, 1500));
        // With a 0.5 s window the swing at 1000 counts through 1500 inclusive, and 1501 is one
        // millisecond past it.
        assertFalse(hits.counts(2, config, 1501));
        assertTrue(hits.counts(3, config, 1200));
        // Damage flagged false came from someone else, so it does not count as a hit.
        assertFalse(hits.counts(4, config, 1200));
        assertFalse(hits.counts(5, config, 1200));
        config.allNearbyDeaths = true;
        assertTrue(hits.counts(5, config, 1200));
        hits.clear();
        config.allNearbyDeaths = false;
        assertFalse(hits.counts(2, config, 1200));
    }

    @Test
    void strictNeedsTheLatestDamageToNameTheLocalPlayer() {
        DormeRioConfig config = new DormeRioConfig();
        config.detection = DormeRioConfig.Detection.STRICT;
        HitTracker hits = new HitTracker();
        // A swing alone, and a hit that someone else's damage came after, do not count.
        hits.attack(2, 1000);
        hits.damage(3, true, 1000);
        // At 1100, damage from someone else replaces the local hit at 1000 as id 3's latest
        // damage.
        hits.damage(3, false, 1100);
        hits.damage(4, true, 1000);
        assertFalse(hits.counts(2, config, 1200));
        assertFalse(hits.counts(3, config, 1200));
        assertTrue(hits.counts(4, config, 1200));
        // With the default config, 5001 ms after the hit is outside the strict window.
        assertFalse(hits.counts(4, config, 6001));
    }

    @Test
    void aCountedTotemPopIsRepeatedForHalfASecond() {
        HitTracker hits = new HitTracker();
        assertFalse(hits.repeatedTotem(2, 1000));
        hits.totem(2, 1000);
        assertTrue(hits.repeatedTotem(2, 1499));
        assertFalse(hits.repeatedTotem(3, 1200));
        // The repeat window is half-open, so exactly 500 ms after the pop is already outside it.
        assertFalse(hits.repeatedTotem(2, 1500));
        hits.clear();
        assertFalse(hits.repeatedTotem(2, 1200));
    }
}
