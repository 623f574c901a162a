package dev.dormerio.core;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

/** Deterministic butterfly release: the body dissolves while a flock flutters up and away. */
public final class ButterflySequence {
    /** Every body piece is gone by this age. */
    public static final float DISSOLVE_SECONDS = 0.65f;
    /** Butterflies start within this time, each fading in over APPEAR_SECONDS. */
    private static final float LAUNCH_SECONDS = 0.3f;
    private static final float APPEAR_SECONDS = 0.2f;
    /** Widest wing swing either side of the resting angle, in radians. */
    private static final float FLAP_AMPLITUDE = 0.9f;

    /**
     * Per-butterfly values drawn once in the constructor. Every later time is computed from them,
     * which keeps the flock deterministic.
     */
    private record Flight(float x, float y, float z, float delay, float heading, float rise, float reach,
            float flapHertz, float phase) {}

    /** One butterfly at one time: its body position, heading, wing angle, opacity and size factor. */
    public record Butterfly(float x, float y, float z, float yaw, float flap, float alpha, float scale) {}

    private final float duration;
    private final float fadeSeconds;
    private final float rise;
    private final float spread;
    private final List<Flight> flights;

    public ButterflySequence(MeshSnapshot source, DormeRioConfig rawConfig, long seed) {
        // A copy so that later changes to the caller's config do not alter this sequence.
        DormeRioConfig config = rawConfig.copy();
        duration = config.butterflyDurationSeconds;
        fadeSeconds = config.butterflyFadeSeconds;
        rise = config.butterflyRise;
        spread = config.butterflySpread;
        // This constant differs from the other sequences', so the same seed gives a separate
        // stream here.
        SplittableRandom random = new SplittableRandom(seed ^ 0x3C6EF372FE94F82BL);
        List<Flight> result = new ArrayList<>(config.butterflyCount);
        // Fewer butterflies than butterflyCount come back when the surface has little area, and
        // none when it has no area. The draws below are taken in a fixed order, so reordering them
        // changes every flock for a given seed.
        for (MeshSnapshot.Sample sample : source.sample(config.butterflyCount, seed)) {
            MeshSnapshot.Vertex start = sample.vertex();
            // Headings are spread around the circle with a random start, so the flock leaves on all
            // sides.
            result.add(new Flight(start.x(), start.y(), start.z(),
                    random.nextFloat() * LAUNCH_SECONDS,
                    (float) random.nextDouble(Math.PI * 2d),
                    0.75f + random.nextFloat() * 0.5f,
                    0.55f + random.nextFloat() * 0.45f,
                    5f + random.nextFloat() * 3f,
                    (float) random.nextDouble(Math.PI * 2d)));
        }
        flights = List.copyOf(result);
    }

    /**
     * Dissolves one body piece: it drifts a little along its own phase, turns toward the butterfly
     * colour, shrinks and fades, reaching nothing at DISSOLVE_SECONDS.
     */
    public FragmentMotion.Sample release(FragmentGeometry.Piece piece, float seconds) {
        FragmentMotion.Seed seed = piece.seed();
        // A NaN or infinite time counts as the start.
        float progress = Float.isFinite(seconds) ? Math.clamp(seconds / DISSOLVE_SECONDS, 0f, 1f) : 0f;
        float eased = smooth(0f, 1f, progress);
        double reach = spread * seed.horizontal() * 0.12 * eased;
        FragmentMotion.Vec3 offset = new FragmentMotion.Vec3(Math.cos(seed.phase()) * reach,
                rise * seed.rise() * 0.1 * eased, Math.sin(seed.phase()) * reach);
        // Three ramps. The first falls from 0.4 of the way, the second from 0.1, and both are zero
        // at DISSOLVE_SECONDS. The third is complete by halfway.
        return new FragmentMotion.Sample(offset, 1f - smooth(0.4f, 1f, progress),
                1f - smooth(0.1f, 1f, progress), smooth(0f, 0.5f, progress));
    }

    /**
     * The flock at one time: one entry per butterfly, in the same order at every time, so trails
     * can pair an entry with its earlier self. A butterfly that has not started, or a time past the
     * end, has alpha 0.
     */
    public List<Butterfly> butterflies(float seconds) {
        List<Butterfly> result = new ArrayList<>(flights.size());
        // Past the end, or at a non-finite time, every butterfly takes the not-started branch and
        // gets alpha 0.
        boolean live = Float.isFinite(seconds) && seconds < duration;
        // The whole flock fades over the last fadeSeconds of the duration.
        float fade = live ? 1f - smooth(duration - fadeSeconds, duration, seconds) : 0f;
        for (Flight flight : flights) {
            float age = live ? seconds - flight.delay : -1f;
            if (age < 0f) {
                // This entry is kept rather than skipped, so index i is the same butterfly at
                // every time.
                result.add(new Butterfly(flight.x, flight.y, flight.z, 0f, 0f, 0f, 0f));
                continue;
            }
            // Ease-out over the butterfly's own remaining time: fast off the body, slowing later.
            float progress = Math.clamp(age / Math.max(0.01f, duration - flight.delay), 0f, 1f);
            // Progress 0.5 gives an eased value of 0.75.
            float eased = 1f - (1f - progress) * (1f - progress);
            // The heading sways slowly, so paths curve instead of running straight out.
            double heading = flight.heading + Math.sin(age * 1.7f + flight.phase) * 0.35;
            double radius = spread * flight.reach * eased;
            double dx = Math.cos(heading);
            double dz = Math.sin(heading);
            float x = flight.x + (float) (dx * radius + Math.sin(age * 2.3f + flight.phase) * 0.06);
            float y = flight.y + rise * flight.rise * eased + (float) Math.sin(age * 3f + flight.phase) * 0.04f;
            float z = flight.z + (float) (dz * radius + Math.cos(age * 2.3f + flight.phase) * 0.06);
            // Yaw turns local +Z toward the heading; wings rest slightly raised and swing about it.
            float yaw = (float) Math.atan2(dx, dz);
            // The swing runs from -0.7 to 1.1 radians.
            float flap = 0.2f + FLAP_AMPLITUDE
                    * (float) Math.sin(age * flight.flapHertz * Math.PI * 2d + flight.phase);
            float appear = smooth(0f, APPEAR_SECONDS, age);
            // The butterfly grows from 0.4 to full size while it fades in.
            result.add(new Butterfly(x, y, z, yaw, flap, appear * fade, 0.4f + 0.6f * appear));
        }
        return result;
    }

    private static float smooth(float start, float end, float value) {
        float t = Math.clamp((value - start) / Math.max(1.0E-5f, end - start), 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
