/*
 * Turns a SupernovaSequence's state at one moment into flat coloured quads. Each spark becomes one
 * or two square sprites, and the core becomes three nested fading bands around its centre. When
 * enabled in the config, the shock ring becomes two bands fading out from its middle radius.
 * Vertices are relative to each quad's centre point, quads come out in spark, core, ring order,
 * and the circle outlines are built once and shared by every call.
 */
package dev.dormerio.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Procedural supernova effect quads built from precomputed circle polygons. */
public final class SupernovaGeometry {
    /** One colored vertex in effect-local coordinates. */
    public record Vertex(float x, float y, float u, float v, int color) {}

    /** One quad anchored at a world-space center. */
    public record Quad(SupernovaSequence.Point center, Vertex a, Vertex b, Vertex c, Vertex d) {}

    /**
     * Holds unit-circle points with the first point repeated at the end, so consecutive pairs
     * cover the whole loop.
     */
    private record Circle(float[] x, float[] y) {}

    /**
     * Built once and never written afterwards, with 48 steps for the core and 64 for the shock
     * ring.
     */
    private static final Circle CORE_CIRCLE = circle(48);
    private static final Circle SHOCK_CIRCLE = circle(64);
    private final SupernovaSequence sequence;

    public SupernovaGeometry(SupernovaSequence sequence) {
        this.sequence = Objects.requireNonNull(sequence);
    }

    /** Generates the spark, core and ring quads for one effect age. */
    public List<Quad> sample(float seconds, DormeRioConfig config) {
        List<Quad> quads = new ArrayList<>();
        for (SupernovaSequence.Spark spark : sequence.sparks(seconds)) {
            // Skips sparks that would be invisible or have no size.
            if (spark.alpha() <= 0.001f || spark.radius() <= 0.0001f) {
                continue;
            }
            SupernovaSequence.Point center = new SupernovaSequence.Point(spark.x(), spark.y(), spark.z());
            // With glow on, a faint halo 2.4 times the spark radius is added before the spark
            // sprite. Its alpha is the spark's alpha times the glow amount times 0.16.
            if (config.supernovaGlow > 0.001f) {
                sprite(quads, center, spark.radius() * 2.4f, config.supernovaColor,
                        spark.alpha() * config.supernovaGlow * 0.16f);
            }
            // The spark itself is tinted toward white by 35% of the glow amount.
            sprite(quads, center, spark.radius(),
                    FragmentMotion.blendRgb(config.supernovaColor, 0x00FFFFFF, config.supernovaGlow * 0.35f),
                    spark.alpha());
        }
        SupernovaSequence.Core core = sequence.core(seconds);
        if (core.alpha() > 0.001f && core.radius() > 0.0001f) {
            // Four radii bound three bands: centre to 30%, 30% to 70%, and 70% out to a rim that
            // spreads with glow. For example, glow 0.5 puts the rim at 2.5 times the core radius.
            float[] radii = {0f, core.radius() * 0.30f, core.radius() * 0.70f,
                    core.radius() * (1f + config.supernovaGlow * 3f)};
            // Alpha and whiteness are given per radius and fall to zero at the rim, so the core
            // fades out. Each band blends between the values at its two edges.
            float[] alpha = {0.98f, 0.92f, 0.28f + config.supernovaGlow * 0.12f, 0f};
            float[] white = {0.95f, 0.85f, 0.25f, 0f};
            for (int i = 0; i < radii.length - 1; i++) {
                annulus(quads, core.center(), radii[i], radii[i + 1],
                        FragmentMotion.blendRgb(config.supernovaColor, 0x00FFFFFF, white[i]),
                        FragmentMotion.blendRgb(config.supernovaColor, 0x00FFFFFF, white[i + 1]),
                        core.alpha() * alpha[i], core.alpha() * alpha[i + 1], CORE_CIRCLE);
            }
        }
        if (config.supernovaRing) {
            SupernovaSequence.Ring ring = sequence.ring(seconds);
            if (ring.alpha() > 0.001f && ring.radius() > 0.0001f) {
                // The inner edge is held at zero, so a ring thicker than its radius never inverts.
                float inner = Math.max(0f, ring.radius() - ring.thickness());
                float outer = ring.radius() + ring.thickness();
                int color = FragmentMotion.blendRgb(config.supernovaColor, 0x00FFFFFF, config.supernovaGlow * 0.30f);
                float innerAlpha = ring.alpha() * (0.45f + config.supernovaGlow * 0.30f);
                // Two bands meet at the ring radius with the shared peak alpha and fade to zero at
                // both edges. This gives a soft line of width twice the thickness.
                annulus(quads, ring.center(), inner, ring.radius(), color, color,
                        0f, innerAlpha, SHOCK_CIRCLE);
                annulus(quads, ring.center(), ring.radius(), outer, color, color,
                        innerAlpha, 0f, SHOCK_CIRCLE);
            }
        }
        // Returns an unmodifiable copy.
        return List.copyOf(quads);
    }

    /** Square sprite around the center with UVs spanning 0..1. */
    private static void sprite(List<Quad> quads, SupernovaSequence.Point center, float radius, int rgb, float alpha) {
        int argb = rgba(rgb, alpha);
        // Corners run counter-clockwise from bottom-left, with v at 1 on the bottom edge and 0 on
        // the top.
        quads.add(new Quad(center, new Vertex(-radius, -radius, 0f, 1f, argb),
                new Vertex(radius, -radius, 1f, 1f, argb), new Vertex(radius, radius, 1f, 0f, argb),
                new Vertex(-radius, radius, 0f, 0f, argb)));
    }

    /**
     * Adds one quad per circle step between two radii. Inner corners take the inner colour, outer
     * corners take the outer colour, and every UV is the texture centre.
     */
    private static void annulus(List<Quad> quads, SupernovaSequence.Point center, float inner, float outer,
            int innerRgb, int outerRgb, float innerAlpha, float outerAlpha, Circle circle) {
        int a = rgba(innerRgb, innerAlpha);
        int b = rgba(outerRgb, outerAlpha);
        // Runs length - 1 times because the last point repeats the first.
        for (int i = 0; i < circle.x.length - 1; i++) {
            float ax = circle.x[i], ay = circle.y[i], bx = circle.x[i + 1], by = circle.y[i + 1];
            quads.add(new Quad(center, new Vertex(ax * inner, ay * inner, 0.5f, 0.5f, a),
                    new Vertex(bx * inner, by * inner, 0.5f, 0.5f, a),
                    new Vertex(bx * outer, by * outer, 0.5f, 0.5f, b),
                    new Vertex(ax * outer, ay * outer, 0.5f, 0.5f, b)));
        }
    }

    private static Circle circle(int segments) {
        float[] x = new float[segments + 1];
        float[] y = new float[segments + 1];
        for (int i = 0; i < segments; i++) {
            double angle = Math.PI * 2d * i / segments;
            x[i] = (float) Math.cos(angle);
            y[i] = (float) Math.sin(angle);
        }
        // Repeats the first point to close the loop.
        x[segments] = x[0];
        y[segments] = y[0];
        return new Circle(x, y);
    }

    private static int rgba(int rgb, float alpha) {
        // Alpha is clamped to 0..255 and placed in bits 24-31, then ORed with rgb. For example,
        // alpha 0.5 rounds to 128, giving 0x80 in the top byte.
        return Math.clamp(Math.round(alpha * 255f), 0, 255) << 24 | rgb;
    }
}
