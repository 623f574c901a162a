package dev.dormerio.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The local player's hits, every entity's latest damage event and the reported totem pops, by
 * entity id, with the time rules that decide whether a death or a pop counts. Times are the game's
 * millisecond clock; each Minecraft version's client hands in the ids and times.
 */
public final class HitTracker {
    /** A second report of the same totem pop arrives within this time and is ignored. */
    private static final long TOTEM_REPEAT_MILLIS = 500L;

    /** Entity id to the last time the local player hit it by a swing or a damage event. */
    private final Map<Integer, Long> hits = new HashMap<>();
    /** Entity id to its latest damage event, whoever caused it. */
    private final Map<Integer, Damage> damage = new HashMap<>();
    /** Entity id to the time of its last counted totem pop. */
    private final Map<Integer, Long> totems = new HashMap<>();

    /**
     * byLocalPlayer is fixed at the time of the event. Only a newer event replaces it.
     */
    private record Damage(long millis, boolean byLocalPlayer) {}

    /** The local player's melee swing at the entity. */
    public void attack(int entityId, long millis) {
        hits.put(entityId, millis);
    }

    /** Any damage event; byLocalPlayer when its cause or direct source is the local player. */
    public void damage(int entityId, boolean byLocalPlayer, long millis) {
        damage.put(entityId, new Damage(millis, byLocalPlayer));
        if (byLocalPlayer) {
            // A damage event from the local player also counts as a hit under the default rule.
            hits.put(entityId, millis);
        }
    }

    /**
     * Whether a death or pop of this entity passes the hit rule: every nearby death counts, or the
     * local player hit it within recentHitSeconds (STRICT: its latest damage event named the local
     * player, within that time; swings alone do not count).
     */
    public boolean counts(int entityId, DormeRioConfig config, long millis) {
        if (config.allNearbyDeaths) {
            return true;
        }
        // Seconds are truncated to milliseconds, so 2.5 s gives 2500.
        long window = (long) (config.recentHitSeconds * 1000.0F);
        if (config.detection == DormeRioConfig.Detection.STRICT) {
            Damage latest = damage.get(entityId);
            // Only the latest event is checked. If someone else damages the entity afterwards, it
            // no longer counts.
            return latest != null && latest.byLocalPlayer && millis - latest.millis <= window;
        }
        Long hit = hits.get(entityId);
        // Entries stay until clear(), so an old hit fails only by the time test.
        return hit != null && millis - hit <= window;
    }

    /** True when a pop of this entity was counted less than half a second ago: both hooks report one. */
    public boolean repeatedTotem(int entityId, long millis) {
        Long last = totems.get(entityId);
        // The comparison is strict, so a report exactly 500 ms later counts as a new pop.
        return last != null && millis - last < TOTEM_REPEAT_MILLIS;
    }

    /** Remembers a counted totem pop, so that its second report is ignored. */
    public void totem(int entityId, long millis) {
        totems.put(entityId, millis);
    }

    /** Forgets every hit, damage event and pop. */
    public void clear() {
        hits.clear();
        damage.clear();
        totems.clear();
    }
}
