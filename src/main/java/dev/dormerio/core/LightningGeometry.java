/*
 * Generates a seed-repeatable lightning bolt made of a zigzag trunk rising from near the origin
 * and three tapering side branches. Each stretch of the path becomes four quads that form a square
 * tube. The constructor does all the work and freezes the vertex list. Each vertex stores its
 * centreline point and a cross-section direction, so a caller picks the real thickness later by
 * scaling that offset, which is also how bounds measures the shape.
 */
package dev.dormerio.core;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

/** Builds a jagged lightning bolt with three side branches as square-section tube quads. */
public final class LightningGeometry {
    private final List<Vertex> vertices;

    /**
     * Offset is the corner direction across the tube times the stretch's width factor, which is 1
     * on the trunk and 0.65 down to 0.13 on branches. Adding offset times a half-thickness gives
     * the rendered corner.
     */
    public record Vertex(float x, float y, float z, float offsetX, float offsetY, float offsetZ) {}

    public record Bounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {}

    private record Point(float x, float y, float z) {}

    public LightningGeometry(float height, long seed) {
        // Non-finite heights fall back to 6, and other heights are held to 2..32.
        float boltHeight = Float.isFinite(height) ? Math.clamp(height, 2f, 32f) : 6f;
        // Every later shape choice draws from this one generator in a fixed order, so the same
        // height and seed give the same bolt. Reordering any draw changes every bolt.
        SplittableRandom random = new SplittableRandom(seed ^ 0x77AABBCCDDEEFF11L);
        // Gives about one segment per 0.8 units, held to 6..32. For example, height 6 gives
        // ceil(7.5) = 8 segments.
        int segments = Math.clamp((int) Math.ceil(boltHeight / 0.8f), 6, 32);
        // Sideways jitter grows with height but is capped at 1.6. Height 6 gives 0.42.
        float sway = Math.min(1.6f, boltHeight * 0.07f);
        List<Point> points = new ArrayList<>(segments + 1);
        List<Vertex> result = new ArrayList<>();
        points.add(new Point(0f, 0.02f, 0f));
        for (int i = 1; i <= segments; i++) {
            float progress = (float) i / segments;
            // Jitter amplitude follows a sine along the trunk, from 30% of sway at the ends to
            // full sway mid-bolt.
            float amplitude = sway * (0.3f + 0.7f * (float) Math.sin(progress * Math.PI));
            points.add(new Point(signed(random) * amplitude, boltHeight * progress, signed(random) * amplitude));
            // Each new point is joined to the previous one at full width, so the trunk is drawn as
            // it is built.
            segment(result, points.get(i - 1), points.get(i), 1f, 1f);
        }
        for (int branch = 0; branch < 3; branch++) {
            // Branches start at 38%, 58% and 78% up the trunk and are kept off the base and tip.
            // With 8 segments this picks points 3, 5 and 6.
            Point source = points.get(Math.clamp(Math.round(segments * (0.38f + branch * 0.2f)), 1, segments - 1));
            float angle = (float) (random.nextDouble() * Math.PI * 2d);
            // Each branch drops 12-20% of the bolt height while reaching outward 10-15% of it,
            // with the reach capped at 3.2 units.
            float drop = boltHeight * (0.12f + random.nextFloat() * 0.08f);
            float reach = Math.min(3.2f, boltHeight * (0.1f + random.nextFloat() * 0.05f));
            Point previous = source;
            for (int part = 1; part <= 4; part++) {
                float progress = part / 4f;
                // The sine makes branch jitter zero at both ends, so each branch leaves its source
                // point exactly and ends on its straight line.
                float amplitude = sway * 0.18f * (float) Math.sin(progress * Math.PI);
                Point next = new Point(
                        source.x + (float) Math.cos(angle) * reach * progress + signed(random) * amplitude,
                        source.y - drop * progress,
                        source.z + (float) Math.sin(angle) * reach * progress + signed(random) * amplitude);
                // Width tapers each quarter from 0.65 through 0.52, 0.39 and 0.26 to 0.13.
                // Consecutive parts share the width where they meet, so the tube has no steps.
                segment(result, previous, next, 0.65f - (part - 1) * 0.13f, 0.65f - part * 0.13f);
                previous = next;
            }
        }
        // The list is stored unmodifiable, so vertices() can hand it out directly.
        vertices = List.copyOf(result);
    }

    public List<Vertex> vertices() {
        return vertices;
    }

    /** Bounds after moving each vertex along its offset scaled by the given thickness. */
    public Bounds bounds(float halfThickness) {
        // Starting at the infinities lets the first vertex set every extreme. With no vertices the
        // bounds would stay inverted.
        float minX = Float.POSITIVE_INFINITY;
        float minY = minX;
        float minZ = minX;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = maxX;
        float maxZ = maxX;
        for (Vertex vertex : vertices) {
            float x = vertex.x + vertex.offsetX * halfThickness;
            float y = vertex.y + vertex.offsetY * halfThickness;
            float z = vertex.z + vertex.offsetZ * halfThickness;
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }
        return new Bounds(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Emits 16 vertices for one stretch: four side quads of four corners each, with no end caps. A
     * stretch shorter than 0.0001 adds nothing, which also keeps the normalisation from dividing
     * by zero.
     */
    private static void segment(List<Vertex> output, Point from, Point to, float halfAtFrom, float halfAtTo) {
        float dx = to.x - from.x;
        float dy = to.y - from.y;
        float dz = to.z - from.z;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 0.0001f) {
            return;
        }
        dx /= length; dy /= length; dz /= length;
        // The side axis is perpendicular to the direction. For near-vertical stretches (|dy| >
        // 0.9) it lies in the y-z plane, otherwise it is horizontal. Either way its length is at
        // least sqrt(0.19) before normalising.
        float rightX = Math.abs(dy) > 0.9f ? 0f : -dz;
        float rightY = Math.abs(dy) > 0.9f ? dz : 0f;
        float rightZ = Math.abs(dy) > 0.9f ? -dy : dx;
        float rightLength = (float) Math.sqrt(rightX * rightX + rightY * rightY + rightZ * rightZ);
        rightX /= rightLength; rightY /= rightLength; rightZ /= rightLength;
        // Up is direction cross right, so the two unit axes frame the square cross-section. For a
        // straight-up stretch, right is (0,0,-1) and up is (-1,0,0).
        float upX = dy * rightZ - dz * rightY;
        float upY = dz * rightX - dx * rightZ;
        float upZ = dx * rightY - dy * rightX;
        for (int corner = 0; corner < 4; corner++) {
            // Wraps corner 3 back to 0 to close the tube.
            int nextCorner = (corner + 1) & 3;
            // Each side quad runs from-corner, to-corner, to-next, from-next, so every side is
            // wound in the same turning sense.
            corner(output, from, corner, halfAtFrom, rightX, rightY, rightZ, upX, upY, upZ);
            corner(output, to, corner, halfAtTo, rightX, rightY, rightZ, upX, upY, upZ);
            corner(output, to, nextCorner, halfAtTo, rightX, rightY, rightZ, upX, upY, upZ);
            corner(output, from, nextCorner, halfAtFrom, rightX, rightY, rightZ, upX, upY, upZ);
        }
    }

    private static void corner(List<Vertex> output, Point point, int corner, float half,
            float rightX, float rightY, float rightZ, float upX, float upY, float upZ) {
        // Corners 0..3 sit at (-,-), (-,+), (+,+) and (+,-) on the right and up axes, walking
        // around the square in order.
        float right = corner < 2 ? -half : half;
        float up = corner == 0 || corner == 3 ? -half : half;
        output.add(new Vertex(point.x, point.y, point.z,
                rightX * right + upX * up,
                rightY * right + upY * up,
                rightZ * right + upZ * up));
    }

    private static float signed(SplittableRandom random) {
        // Returns a uniform value in [-1, 1).
        return random.nextFloat() * 2f - 1f;
    }
}
