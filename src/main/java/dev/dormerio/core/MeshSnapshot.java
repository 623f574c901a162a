package dev.dormerio.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;

/**
 * A captured body surface in block units relative to the feet. Each part holds the vertices of one
 * material, read as quads of four vertices; leftover vertices are ignored.
 */
public record MeshSnapshot(List<Part> parts) {
    /** One captured vertex with every attribute an entity vertex carries. */
    public record Vertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                         float nx, float ny, float nz, float u3, float v3) {}

    /** The quads of one material index. */
    public record Part(int material, List<Vertex> vertices) {
        public Part {
            vertices = List.copyOf(vertices);
        }
    }

    /** One point on the surface, interpolated inside the quad it fell in. */
    public record Sample(Vertex vertex) {}

    public MeshSnapshot {
        parts = List.copyOf(parts);
    }

    /**
     * Spreads count points over the surface by area: each quad is picked with a chance in
     * proportion to its area, then a point is placed at a random spot inside it. The same seed gives
     * the same points, and a surface with no area gives none.
     */
    public List<Sample> sample(int count, long seed) {
        List<Vertex[]> quads = new ArrayList<>();
        List<Double> areas = new ArrayList<>();
        for (Part part : parts) {
            List<Vertex> v = part.vertices();
            // i + 3 < size stops before a trailing group of fewer than four vertices.
            for (int i = 0; i + 3 < v.size(); i += 4) {
                Vertex[] quad = {v.get(i), v.get(i + 1), v.get(i + 2), v.get(i + 3)};
                // Split into triangles (0,1,2) and (0,2,3), like the supernova centroid.
                double area = triangleArea(quad[0], quad[1], quad[2]) + triangleArea(quad[0], quad[2], quad[3]);
                // Quads with zero or non-finite area can never be picked.
                if (area > 0.0 && Double.isFinite(area)) {
                    quads.add(quad);
                    areas.add(area);
                }
            }
        }
        if (count <= 0 || quads.isEmpty()) {
            return List.of();
        }
        // Running totals, so a uniform draw over the total area lands on a quad by binary search.
        double[] cumulative = new double[areas.size()];
        double total = 0.0;
        for (int i = 0; i < cumulative.length; i++) {
            total += areas.get(i);
            cumulative[i] = total;
        }
        SplittableRandom random = new SplittableRandom(seed ^ 0x5DEECE66DL);
        List<Sample> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // The draw lies in [0, total), so it never passes the last total.
            int index = Arrays.binarySearch(cumulative, random.nextDouble(total));
            // A miss returns -(insertion point) - 1; the insertion point is the quad whose running
            // total first passes the draw.
            Vertex[] quad = quads.get(Math.min(index < 0 ? -index - 1 : index, quads.size() - 1));
            float u = random.nextFloat();
            float v = random.nextFloat();
            // u runs along edges 0→1 and 3→2, and v runs between those two points.
            result.add(new Sample(lerp(lerp(quad[0], quad[1], u), lerp(quad[3], quad[2], u), v)));
        }
        return List.copyOf(result);
    }

    private static double triangleArea(Vertex a, Vertex b, Vertex c) {
        double ux = b.x() - a.x(), uy = b.y() - a.y(), uz = b.z() - a.z();
        double vx = c.x() - a.x(), vy = c.y() - a.y(), vz = c.z() - a.z();
        double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        // Half the length of the cross product.
        return Math.sqrt(nx * nx + ny * ny + nz * nz) * 0.5;
    }

    /** Blends every attribute but overlay and light, which are taken from a. */
    private static Vertex lerp(Vertex a, Vertex b, float t) {
        // >>> keeps the alpha byte unsigned (0 to 255). It is blended here and put back over the
        // blended RGB.
        int alpha = Math.round((a.color() >>> 24) * (1f - t) + (b.color() >>> 24) * t);
        return new Vertex(a.x() + (b.x() - a.x()) * t, a.y() + (b.y() - a.y()) * t, a.z() + (b.z() - a.z()) * t,
                FragmentMotion.blendRgb(a.color(), b.color(), t) | alpha << 24,
                a.u() + (b.u() - a.u()) * t, a.v() + (b.v() - a.v()) * t, a.overlay(), a.light(),
                a.nx() + (b.nx() - a.nx()) * t, a.ny() + (b.ny() - a.ny()) * t, a.nz() + (b.nz() - a.nz()) * t,
                a.u3() + (b.u3() - a.u3()) * t, a.v3() + (b.v3() - a.v3()) * t);
    }
}
