package dev.dormerio.core;

import java.util.ArrayList;
import java.util.List;

/** The tractor beam: a cone of quads from under the ship down to the ground. */
public final class AbductionGeometry {
    private static final int SEGMENTS = 32;
    /** The beam's foot keeps this share of the alpha it has under the ship. */
    private static final float FOOT_ALPHA = 0.25f;

    /** A point of the beam with its own opacity. */
    public record Vertex(float x, float y, float z, float alpha) {}

    /** Corners a and b are under the ship, c and d on the ground. */
    public record Quad(Vertex a, Vertex b, Vertex c, Vertex d) {}

    private final float[] cos = new float[SEGMENTS + 1];
    private final float[] sin = new float[SEGMENTS + 1];

    public AbductionGeometry() {
        for (int i = 0; i <= SEGMENTS; i++) {
            // i % SEGMENTS makes entry SEGMENTS repeat entry 0 exactly, so the last segment meets
            // the first without a float gap.
            double angle = Math.PI * 2d * (i % SEGMENTS) / SEGMENTS;
            cos[i] = (float) Math.cos(angle);
            sin[i] = (float) Math.sin(angle);
        }
    }

    /** The beam's quads at one state; none while the beam is off. */
    public List<Quad> sample(AbductionSequence.State state, DormeRioConfig config) {
        // Beam values outside 0..1 are clamped. For example, opacity 0.8 at beam 0.5 gives 0.4
        // under the ship and 0.1 at the foot.
        float top = config.abductionBeamOpacity * Math.clamp(state.beam(), 0f, 1f);
        // Below this the beam is too faint to show, so nothing is built.
        if (top <= 0.001f) {
            return List.of();
        }
        float bottom = top * FOOT_ALPHA;
        float footRadius = config.abductionWidth * 0.5f;
        List<Quad> quads = new ArrayList<>(SEGMENTS);
        for (int i = 0; i < SEGMENTS; i++) {
            // The ground corners run i+1 then i, so a, b, c, d go round the quad's edge in order.
            quads.add(new Quad(
                    ring(state, i, state.beamTopRadius(), state.beamTopY(), top),
                    ring(state, i + 1, state.beamTopRadius(), state.beamTopY(), top),
                    ring(state, i + 1, footRadius, state.beamBottomY(), bottom),
                    ring(state, i, footRadius, state.beamBottomY(), bottom)));
        }
        // Callers get an unmodifiable list.
        return List.copyOf(quads);
    }

    private Vertex ring(AbductionSequence.State state, int index, float radius, float y, float alpha) {
        return new Vertex(state.shipX() + cos[index] * radius, y, state.shipZ() + sin[index] * radius, alpha);
    }
}
