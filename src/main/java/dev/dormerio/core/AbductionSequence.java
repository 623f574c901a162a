package dev.dormerio.core;

import java.util.SplittableRandom;

/**
 * Deterministic abduction: a ship comes down over the body, beams it up while it turns and shrinks,
 * then tilts and flies away. Times are fractions of the abduction duration, so the story keeps its
 * shape at every configured length.
 */
public final class AbductionSequence {
    /**
     * The phases overlap. The beam starts at 0.18, before arrival ends at 0.20, and leaving starts
     * at 0.80, just as the beam finishes going off.
     */
    private static final float ARRIVE_END = 0.20f;
    private static final float BEAM_ON_START = 0.18f;
    private static final float BEAM_ON_END = 0.28f;
    private static final float LIFT_END = 0.72f;
    private static final float BEAM_OFF_END = 0.80f;
    private static final float LEAVE_START = 0.80f;
    /** The ship starts this far above its hover height. */
    private static final float ARRIVE_DROP = 3f;
    /** Ship width per block of abductionWidth; the beam's foot is a little wider than the hull. */
    private static final float SHIP_WIDTH = 0.8f;
    /** The nose dips this far (radians) toward the flight direction as the ship leaves. */
    private static final float LEAVE_TILT = 0.35f;
    private static final float ENGINE_SPEED = 6f;

    /** A point in the effect's frame. */
    public record Point(float x, float y, float z) {}

    /**
     * Everything drawn at one time: the body's placement about its pivot, the ship's placement, and
     * the beam, on from 0 to 1, running from beamTopY (under the engine, beamTopRadius wide) down
     * to beamBottomY below the ship.
     */
    public record State(float playerX, float playerY, float playerZ, float playerScale, float playerAlpha,
            float playerYaw, float shipX, float shipY, float shipZ, float shipScale, float shipAlpha,
            float shipYaw, float shipTilt, float engineAngle, float beam, float beamTopY, float beamBottomY,
            float beamTopRadius) {}

    private final UfoMesh.Mesh mesh = UfoMesh.ship();
    private final Point pivot;
    private final float duration;
    private final float height;
    private final float flightDistance;
    private final float shipScale;
    private final float headingX;
    private final float headingZ;

    /**
     * The pivot comes from the captured body's bounds and the flight heading from the seed, so one
     * seed gives one path.
     */
    public AbductionSequence(MeshSnapshot source, DormeRioConfig rawConfig, long seed) {
        // A copy so that later changes to the caller's config do not alter this sequence.
        DormeRioConfig config = rawConfig.copy();
        duration = config.abductionDurationSeconds;
        height = config.abductionHeight;
        flightDistance = config.abductionFlightDistance;
        shipScale = config.abductionWidth * SHIP_WIDTH;
        // Only the base is needed, so the largest y is not tracked.
        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        float maxX = Float.NEGATIVE_INFINITY, maxZ = maxX;
        for (MeshSnapshot.Part part : source.parts()) {
            for (MeshSnapshot.Vertex vertex : part.vertices()) {
                minX = Math.min(minX, vertex.x());
                minY = Math.min(minY, vertex.y());
                minZ = Math.min(minZ, vertex.z());
                maxX = Math.max(maxX, vertex.x());
                maxZ = Math.max(maxZ, vertex.z());
            }
        }
        // The base centre of the body; an empty capture stands at the origin.
        pivot = minX <= maxX ? new Point((minX + maxX) * 0.5f, minY, (minZ + maxZ) * 0.5f) : new Point(0f, 0f, 0f);
        // XOR with a constant of its own gives this draw a stream apart from other sequences built
        // from the same seed.
        double heading = new SplittableRandom(seed ^ 0x1B873593L).nextDouble(Math.PI * 2d);
        headingX = (float) Math.cos(heading);
        headingZ = (float) Math.sin(heading);
    }

    public UfoMesh.Mesh mesh() {
        return mesh;
    }

    public Point sourcePivot() {
        return pivot;
    }

    public State sample(float seconds) {
        // A NaN, infinite or negative time is treated as the start.
        float time = Float.isFinite(seconds) ? Math.max(0f, seconds) : 0f;
        float f = Math.clamp(time / duration, 0f, 1f);
        // Arrival: an eased drop to the hover height while fading in.
        float arrive = 1f - smooth(0f, ARRIVE_END, f);
        float leave = smooth(LEAVE_START, 1f, f);
        // Flight speeds up as it goes (ease-in), climbing a little on the way.
        float travel = flightDistance * leave * leave;
        float shipX = pivot.x + headingX * travel;
        // At f = 0 arrive is 1, so the ship starts ARRIVE_DROP above its hover height. Travel also
        // lifts it by 0.3 per block flown.
        float shipY = pivot.y + height + ARRIVE_DROP * arrive * arrive + travel * 0.3f;
        float shipZ = pivot.z + headingZ * travel;
        // Fades in over the first 15% and out over the last 12%.
        float shipAlpha = smooth(0f, ARRIVE_END * 0.75f, f) * (1f - smooth(0.88f, 1f, f));
        float beam = smooth(BEAM_ON_START, BEAM_ON_END, f) * (1f - smooth(LIFT_END, BEAM_OFF_END, f));
        // Scales with the ship, so the beam's top stays on the engine's underside.
        float beamTopY = shipY + UfoMesh.UNDERSIDE_Y * shipScale;
        // The body rises from its pivot to just under the ship, turning and shrinking on the way,
        // and fades as it enters.
        float lift = smooth(BEAM_ON_END, LIFT_END, f);
        // The body stops 0.3 below the underside, so it ends inside the hull.
        float playerY = pivot.y + (height + UfoMesh.UNDERSIDE_Y * shipScale - 0.3f) * lift;
        // At full lift the body is at one fifth of its size.
        float playerScale = 1f - 0.8f * lift;
        float playerAlpha = 1f - smooth(0.62f, LIFT_END, f);
        // 2.5π is one and a quarter turns.
        float playerYaw = (float) (Math.PI * 2.5d) * lift;
        // atan2(x, z) turns local +Z toward the heading. The tilt grows between 0.72 and 0.86, and
        // the beam foot sits 0.01 above the base.
        return new State(pivot.x, playerY, pivot.z, playerScale, playerAlpha, playerYaw,
                shipX, shipY, shipZ, shipScale, shipAlpha, (float) Math.atan2(headingX, headingZ),
                LEAVE_TILT * smooth(LIFT_END, 0.86f, f), time * ENGINE_SPEED, beam, beamTopY,
                pivot.y + 0.01f, UfoMesh.UNDERSIDE_RADIUS * shipScale);
    }

    private static float smooth(float start, float end, float value) {
        // Smoothstep. The floor on the span avoids a division by zero when start equals end.
        float t = Math.clamp((value - start) / Math.max(1.0E-5f, end - start), 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
