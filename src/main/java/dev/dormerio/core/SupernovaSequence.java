/*
 * Computes where every fragment, glow spark, core and shock ring is at any moment of a supernova
 * effect, from a mesh capture and its fragments. The constructor finds the surface's area-weighted
 * centre and extent and gives each fragment seed a random direction. It also precomputes where
 * each piece and glow ends the collapse, so every later query is a pure function of time. Pieces
 * swirl inward and shrink until COLLAPSE_SECONDS, hold until BURST_SECONDS, then fly outward while
 * morphing into sparks and fading out by the duration.
 */
package dev.dormerio.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

/** Deterministic state machine for the large collapse, expansion, and supernova sparks. */
public final class SupernovaSequence {
    /**
     * Collapse easing runs from 0 to this time. The burst starts slightly later, so pieces hold
     * the collapsed state briefly.
     */
    public static final float COLLAPSE_SECONDS = 0.60f;
    public static final float BURST_SECONDS = 0.68f;
    /**
     * By this time pieces have fully morphed into sparks.
     */
    public static final float SOURCE_END_SECONDS = 0.98f;

    /**
     * Total rotation about the vertical axis through the centre over the collapse.
     */
    private static final float COLLAPSE_TURN = 4.712389f;

    /**
     * Holds a unit direction, a travel fraction of 0.58..1, a size factor of 0.75..1.25 and three
     * spin rates of -5..5.
     */
    private record Trajectory(float dx, float dy, float dz, float reach, float size,
            float spinX, float spinY, float spinZ) {}

    /**
     * Holds the original position plus the offset from the centre at the end of the collapse,
     * rotated by the full turn and scaled by collapsedScale. The burst starts from that offset.
     */
    private record Burst(float x, float y, float z, float offsetX, float offsetY, float offsetZ,
            Trajectory trajectory) {}

    private final Point center;
    private final Bounds bounds;
    private final float duration;
    private final float distance;
    private final float fadeSeconds;
    private final float sparkSize;
    /**
     * The fraction of original size left after the collapse. It is at most 0.015, and smaller when
     * distance is small compared with the source radius.
     */
    private final float collapsedScale;
    /**
     * These are identity maps, so lookups need the same piece or glow instances given at
     * construction, not merely equal ones.
     */
    private final Map<FragmentGeometry.Piece, Burst> pieces = new IdentityHashMap<>();
    private final Map<FragmentGeometry.Glow, Burst> glows = new IdentityHashMap<>();
    /**
     * Holds one burst per glow, in glow order, as the same objects stored in the glows map.
     */
    private final List<Burst> sparks;

    public SupernovaSequence(MeshSnapshot source, FragmentGeometry fragments, DormeRioConfig rawConfig, long seed) {
        // Settings are read once here, so the sequence keeps the values it was built with.
        DormeRioConfig config = rawConfig.copy();
        duration = config.supernovaDurationSeconds;
        distance = config.supernovaDistance;
        fadeSeconds = config.supernovaFadeSeconds;
        sparkSize = config.supernovaSparkSize;
        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        double[] centroid = new double[4];
        for (MeshSnapshot.Part part : source.parts()) {
            List<MeshSnapshot.Vertex> vertices = part.vertices();
            for (MeshSnapshot.Vertex vertex : vertices) {
                minX = Math.min(minX, vertex.x());
                minY = Math.min(minY, vertex.y());
                minZ = Math.min(minZ, vertex.z());
                maxX = Math.max(maxX, vertex.x());
                maxY = Math.max(maxY, vertex.y());
                maxZ = Math.max(maxZ, vertex.z());
            }
            // Vertices are taken four at a time as quads, each split into two triangles. A
            // trailing group of fewer than four is ignored.
            for (int i = 0; i + 3 < vertices.size(); i += 4) {
                weigh(centroid, vertices.get(i), vertices.get(i + 1), vertices.get(i + 2));
                weigh(centroid, vertices.get(i), vertices.get(i + 2), vertices.get(i + 3));
            }
        }
        // A zero or non-finite total area means there is no surface to centre on.
        if (centroid[3] <= 1.0E-9d || !Double.isFinite(centroid[3])) {
            throw new IllegalArgumentException("Supernova requires a captured surface");
        }
        center = new Point((float) (centroid[0] / centroid[3]), (float) (centroid[1] / centroid[3]),
                (float) (centroid[2] / centroid[3]));
        if (!Float.isFinite(center.x) || !Float.isFinite(center.y) || !Float.isFinite(center.z)
                || !Float.isFinite(minX + minY + minZ + maxX + maxY + maxZ)) {
            throw new IllegalArgumentException("Supernova capture contains non-finite geometry");
        }
        // Finds the largest reach from the centre on each axis. These combine into a radius that
        // sizes the collapse.
        float sourceX = Math.max(Math.abs(minX - center.x), Math.abs(maxX - center.x));
        float sourceY = Math.max(Math.abs(minY - center.y), Math.abs(maxY - center.y));
        float sourceZ = Math.max(Math.abs(minZ - center.z), Math.abs(maxZ - center.z));
        float sourceRadius = (float) Math.sqrt(sourceX * sourceX + sourceY * sourceY + sourceZ * sourceZ);
        // For example, distance 4 and radius 1 give min(0.015, 0.2) = 0.015, while distance 0.2
        // and radius 2 give 0.005. The 0.001 floor keeps a point-sized capture from dividing by
        // zero.
        collapsedScale = Math.min(0.015f, distance * 0.05f / Math.max(0.001f, sourceRadius));

        // Trajectories are cached by seed, so pieces and glows with equal seeds fly the same way.
        Map<FragmentMotion.Seed, Trajectory> trajectories = new HashMap<>();
        for (FragmentGeometry.Batch batch : fragments.batches()) {
            for (FragmentGeometry.Piece piece : batch.pieces()) {
                Trajectory trajectory = trajectories.computeIfAbsent(piece.seed(),
                        fragment -> trajectory(fragment, seed));
                pieces.put(piece, burst(piece.x(), piece.y(), piece.z(), trajectory));
            }
        }
        List<Burst> sampledSparks = new ArrayList<>(fragments.glows().size());
        for (FragmentGeometry.Glow glow : fragments.glows()) {
            MeshSnapshot.Vertex origin = glow.origin();
            Trajectory trajectory = trajectories.computeIfAbsent(glow.seed(),
                    fragment -> trajectory(fragment, seed));
            Burst burst = burst(origin.x(), origin.y(), origin.z(), trajectory);
            glows.put(glow, burst);
            sampledSparks.add(burst);
        }
        // Both the piece and spark lists must be non-empty.
        if (pieces.isEmpty() || sampledSparks.isEmpty()) {
            throw new IllegalArgumentException("Supernova requires captured fragments");
        }
        sparks = List.copyOf(sampledSparks);
        // Leaves room for sparks and sprites. For example, spark size 0.05 pads by 0.76.
        float linearPadding = sparkSize * 12f + 0.16f;
        float verticalPadding = distance + linearPadding;
        // Horizontal reach is the larger of the travel distance and the source's horizontal
        // extent. Vertical reach uses the distance alone, because trajectories can point in any
        // direction.
        float horizontalRadius = Math.max(distance, (float) Math.sqrt(sourceX * sourceX + sourceZ * sourceZ))
                + linearPadding;
        // Takes the union of the padded mesh box and a padded box around the centre, so both the
        // collapse and the full burst fit inside.
        bounds = new Bounds(Math.min(minX - linearPadding, center.x - horizontalRadius),
                Math.min(minY - linearPadding, center.y - verticalPadding),
                Math.min(minZ - linearPadding, center.z - horizontalRadius),
                Math.max(maxX + linearPadding, center.x + horizontalRadius),
                Math.max(maxY + linearPadding, center.y + verticalPadding),
                Math.max(maxZ + linearPadding, center.z + horizontalRadius));
    }

    public Point center() {return center;}
    public Bounds bounds() {return bounds;}
    public float durationSeconds() {return duration;}

    public PieceState sample(FragmentGeometry.Piece piece, float seconds) {
        // Throws IllegalArgumentException for a piece not registered at construction.
        return sample(required(pieces.get(piece)), seconds);
    }

    public PieceState sample(FragmentGeometry.Glow glow, float seconds) {
        return sample(required(glows.get(glow)), seconds);
    }

    /**
     * Sparks exist only from BURST_SECONDS until the duration. Outside that window, for non-finite
     * time, or while alpha is at most 0.001, an empty list is returned.
     */
    public List<Spark> sparks(float seconds) {
        if (!Float.isFinite(seconds) || seconds < BURST_SECONDS || seconds >= duration) {
            return List.of();
        }
        float burst = seconds - BURST_SECONDS;
        float fade = smooth(duration - fadeSeconds, duration, seconds);
        // Alpha fades in between 0.055 and 0.23 s after the burst and fades out over the last
        // fadeSeconds.
        float alpha = smooth(0.055f, 0.23f, burst) * (1f - fade);
        if (alpha <= 0.001f) {
            return List.of();
        }
        float eased = travel(seconds);
        // Offsets shrink to zero as travel reaches distance. Sparks therefore start at their
        // collapsed spots and end on pure rays from the centre.
        float contraction = 1f - eased / distance;
        List<Spark> result = new ArrayList<>(sparks.size());
        for (Burst spark : sparks) {
            Trajectory trajectory = spark.trajectory;
            float reach = eased * trajectory.reach;
            float x = center.x + spark.offsetX * contraction + trajectory.dx * reach;
            float y = center.y + spark.offsetY * contraction + trajectory.dy * reach;
            float z = center.z + spark.offsetZ * contraction + trajectory.dz * reach;
            // Radius shrinks to 60% by the end of the fade.
            result.add(new Spark(x, y, z, sparkSize * trajectory.size * (1f - fade * 0.40f), alpha));
        }
        return List.copyOf(result);
    }

    /**
     * Returns zero radius and alpha for non-finite time or time outside [0, duration).
     */
    public Core core(float seconds) {
        if (!Float.isFinite(seconds) || seconds < 0f || seconds >= duration) {
            return new Core(center, 0f, 0f);
        }
        if (seconds < BURST_SECONDS) {
            float gather = smooth(0f, COLLAPSE_SECONDS, seconds);
            // Radius grows from 0.012 to 0.127 during the collapse. The burst branch also starts
            // at 0.127, so the size does not jump.
            float radius = 0.012f + gather * 0.115f;
            // Alpha fades in between 0.06 and 0.28 s and is full before the burst, where the burst
            // branch also starts at 1.
            float alpha = smooth(0.06f, 0.28f, seconds) * (0.35f + gather * 0.65f);
            return new Core(center, radius, alpha);
        }
        float burst = seconds - BURST_SECONDS;
        float expansion = smooth(0f, 0.11f, burst);
        // Radius swells by 8% of distance, at most 0.5, within 0.11 s. Meanwhile alpha drops to
        // zero between 0.045 and 0.22 s after the burst.
        float radius = 0.127f + Math.min(0.50f, distance * 0.08f) * expansion;
        return new Core(center, radius, 1f - smooth(0.045f, 0.22f, burst));
    }

    public Ring ring(float seconds) {
        // The ring lives for 0.55 s from the burst, since 1.23 is BURST_SECONDS plus 0.55,
        // matching the span used for t.
        if (!Float.isFinite(seconds) || seconds < BURST_SECONDS || seconds >= 1.23f) {
            return new Ring(center, 0f, 0f, 0f);
        }
        float burst = seconds - BURST_SECONDS;
        float t = Math.clamp(burst / 0.55f, 0f, 1f);
        // Quadratic ease-out. For example, halfway (t 0.5) gives 0.75, so the radius is 0.04 +
        // (0.9 d - 0.04) * 0.75.
        float eased = 1f - (1f - t) * (1f - t);
        float radius = 0.04f + (distance * 0.90f - 0.04f) * eased;
        // Alpha fades in over 0.025 s and out between 0.10 and 0.55 s. Thickness thins from 0.046
        // to 0.016.
        float alpha = smooth(0f, 0.025f, burst) * (1f - smooth(0.10f, 0.55f, burst));
        return new Ring(center, radius, alpha, 0.016f + 0.03f * (1f - t));
    }

    private PieceState sample(Burst fragment, float seconds) {
        // Non-finite time is treated as the start of the effect.
        if (!Float.isFinite(seconds)) {
            seconds = 0f;
        }
        float collapse = smooth(0f, COLLAPSE_SECONDS, seconds);
        Trajectory trajectory = fragment.trajectory;
        // Scale eases from 1 to collapsedScale while the piece orbits the vertical axis by up to
        // the full turn, which pulls it toward the centre.
        float scale = 1f - (1f - collapsedScale) * collapse;
        float turn = COLLAPSE_TURN * collapse;
        float cos = (float) Math.cos(turn);
        float sin = (float) Math.sin(turn);
        float dx = fragment.x - center.x;
        float dz = fragment.z - center.z;
        float orbitX = dx * cos + dz * sin;
        float orbitZ = dz * cos - dx * sin;
        float x = center.x + orbitX * scale;
        float y = center.y + (fragment.y - center.y) * scale;
        float z = center.z + orbitZ * scale;
        float spin = collapse * 0.08f;
        // At BURST_SECONDS the collapse is already 1 (0.68 > 0.60), so this branch ends exactly at
        // the offsets burst() precomputed.
        if (seconds < BURST_SECONDS) {
            // The piece shrinks to 6% of its size and keeps full alpha, while colorMix rises to
            // 0.65.
            return new PieceState(x, y, z, 1f - 0.94f * collapse, 1f, collapse * 0.65f,
                    trajectory.spinX * spin, turn + trajectory.spinY * spin, trajectory.spinZ * spin, 0f);
        }

        float age = seconds - BURST_SECONDS;
        float eased = travel(seconds);
        float reach = eased * trajectory.reach;
        // Uses the same motion as sparks(): offsets contract as the piece travels along its
        // direction.
        float contraction = 1f - eased / distance;
        x = center.x + fragment.offsetX * contraction;
        y = center.y + fragment.offsetY * contraction;
        z = center.z + fragment.offsetZ * contraction;
        float morphStart = BURST_SECONDS + 0.10f;
        float morphEnd = SOURCE_END_SECONDS;
        // Pieces morph between 0.78 and 0.98 s, shrinking and fading to nothing as sparkMix
        // reaches 1.
        float morph = smooth(morphStart, morphEnd, seconds);
        float fade = 1f - smooth(duration - fadeSeconds, duration, seconds);
        // Scale starts at 0.06 to match the end of the collapse and grows to 0.68 within 0.06 s.
        // It is then reduced by morph and the end fade.
        float pieceScale = (0.06f + 0.62f * smooth(0f, 0.06f, age)) * (1f - morph) * fade;
        // Starting from spin keeps rotation continuous at the burst, where the collapse branch
        // left it at 0.08 times each spin rate.
        float spriteAngle = spin + age;
        return new PieceState(x + trajectory.dx * reach, y + trajectory.dy * reach, z + trajectory.dz * reach,
                pieceScale, (1f - morph) * fade, 0.65f + morph * 0.35f,
                trajectory.spinX * spriteAngle, COLLAPSE_TURN + trajectory.spinY * spriteAngle,
                trajectory.spinZ * spriteAngle, morph);
    }

    private float travel(float seconds) {
        // Cubic ease-out over the burst, from 0 at the burst to distance at the end. For example,
        // duration 2 and time 1.34 give age 0.5 and 0.875 of distance.
        float age = Math.clamp((seconds - BURST_SECONDS) / (duration - BURST_SECONDS), 0f, 1f);
        float inverse = 1f - age;
        return distance * (1f - inverse * inverse * inverse);
    }

    private static Burst required(Burst burst) {
        if (burst == null) {
            throw new IllegalArgumentException("Unregistered supernova fragment");
        }
        return burst;
    }

    /**
     * Applies the same rotation and scaling as the end of the collapse, so a burst's offset equals
     * its last collapsed offset from the centre.
     */
    private Burst burst(float x, float y, float z, Trajectory trajectory) {
        float dx = x - center.x;
        float dz = z - center.z;
        float cos = (float) Math.cos(COLLAPSE_TURN);
        float sin = (float) Math.sin(COLLAPSE_TURN);
        return new Burst(x, y, z, (dx * cos + dz * sin) * collapsedScale,
                (y - center.y) * collapsedScale, (dz * cos - dx * sin) * collapsedScale, trajectory);
    }

    private static Trajectory trajectory(FragmentMotion.Seed fragment, long seed) {
        // Mixes the float bits of the three seed values into the effect seed, so each fragment
        // seed gets its own repeatable stream.
        long bits = seed ^ ((long) Float.floatToIntBits(fragment.phase()) << 32)
                ^ Float.floatToIntBits(fragment.horizontal()) ^ ((long) Float.floatToIntBits(fragment.rise()) << 17);
        SplittableRandom random = new SplittableRandom(bits);
        // A uniform dy and angle with horizontal length sqrt(1 - dy^2) give a unit direction
        // spread evenly over the sphere.
        float dy = (float) random.nextDouble(-1d, 1d);
        float angle = (float) random.nextDouble(Math.PI * 2d);
        float horizontal = (float) Math.sqrt(Math.max(0f, 1f - dy * dy));
        // The cube root of a uniform value skews travel toward the full distance.
        return new Trajectory(horizontal * (float) Math.cos(angle), dy,
                horizontal * (float) Math.sin(angle), 0.58f + 0.42f * (float) Math.cbrt(random.nextDouble()),
                0.75f + 0.50f * (float) random.nextDouble(), (float) random.nextDouble(-5d, 5d),
                (float) random.nextDouble(-5d, 5d), (float) random.nextDouble(-5d, 5d));
    }

    /**
     * Adds the triangle's area times its vertex average to slots 0-2 and its area to slot 3. The
     * area is half the cross product's length.
     */
    private static void weigh(double[] centroid, MeshSnapshot.Vertex a,
            MeshSnapshot.Vertex b, MeshSnapshot.Vertex c) {
        double ux = b.x() - a.x(), uy = b.y() - a.y(), uz = b.z() - a.z();
        double vx = c.x() - a.x(), vy = c.y() - a.y(), vz = c.z() - a.z();
        double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        double area = Math.sqrt(nx * nx + ny * ny + nz * nz) * 0.5d;
        centroid[0] += area * (a.x() + b.x() + c.x()) / 3d;
        centroid[1] += area * (a.y() + b.y() + c.y()) / 3d;
        centroid[2] += area * (a.z() + b.z() + c.z()) / 3d;
        centroid[3] += area;
    }

    private static float smooth(float start, float end, float value) {
        // Smoothstep: 0 before start, 1 after end, and 0.5 halfway. The 1e-5 floor avoids dividing
        // by zero when end equals start, which turns the curve into a step.
        float t = Math.clamp((value - start) / Math.max(1.0E-5f, end - start), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Finite world-space bounds. */
    public record Bounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {}

    /** Complete visual state of one source fragment/glow. */
    public record PieceState(float x, float y, float z, float scale, float alpha, float colorMix,
            float rotationX, float rotationY, float rotationZ, float sparkMix) {}

    /** One small emissive spark derived from a fragment glow. */
    public record Spark(float x, float y, float z, float radius, float alpha) {}

    /** Expanding shock ring at a fixed world center. */
    public record Ring(Point center, float radius, float alpha, float thickness) {}

    /** Luminous supernova core. */
    public record Core(Point center, float radius, float alpha) {}

    /** Finite world-space point. */
    public record Point(float x, float y, float z) {}
}
