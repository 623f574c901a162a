/*
 * Cuts a captured mesh into small quad pieces and picks glow points, giving each a motion seed.
 * The constructor sums the mesh's quad area and derives a piece side so that the requested count
 * of pieces would cover it. It then splits each quad into a grid of at most 8 by 8 cells and
 * groups the pieces by material into batches in first-seen order. The results are built once and
 * exposed as unmodifiable lists.
 */
package dev.dormerio.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FragmentGeometry {
    public record Piece(List<MeshSnapshot.Vertex> vertices, float x, float y, float z,
                        FragmentMotion.Seed seed) {
        /**
         * Copies into an immutable list, so later changes to the caller's list do not reach the
         * piece; List.copyOf rejects null vertices.
         */
        public Piece {
            vertices = List.copyOf(vertices);
        }
    }

    public record Batch(int material, List<Piece> pieces) {
        public Batch {
            pieces = List.copyOf(pieces);
        }
    }

    public record Glow(MeshSnapshot.Vertex origin, FragmentMotion.Seed seed) {
    }

    private final List<Batch> batches;
    private final List<Glow> glows;

    public FragmentGeometry(MeshSnapshot mesh, int count, long seed) {
        // The requested count is held to 32–1024 and serves both to size pieces and as the glow
        // sample count.
        int pieceBudget = Math.clamp(count, 32, 1024);
        double totalArea = 0.0;
        int faces = 0;
        for (MeshSnapshot.Part part : mesh.parts()) {
            List<MeshSnapshot.Vertex> v = part.vertices();
            // Vertices are read four at a time as quads a, b, c, d, and a trailing group of fewer
            // than four is ignored. Each quad's area is taken as |ab|·|ad|, which is exact for a
            // rectangle.
            for (int i = 0; i + 3 < v.size(); i += 4) {
                totalArea += distance(v.get(i), v.get(i + 1)) * distance(v.get(i), v.get(i + 3));
                faces++;
            }
        }
        // Spreads the total area over the budget, and the 0.001 floor keeps side above zero for an
        // empty or flat mesh. Example: an area of 2.0 with 768 pieces gives a target of about
        // 0.0026 and a side of about 0.051.
        double targetArea = Math.max(0.001, totalArea) / pieceBudget;
        double side = Math.sqrt(targetArea);
        Map<Integer, List<Piece>> grouped = new LinkedHashMap<>();
        for (MeshSnapshot.Part part : mesh.parts()) {
            List<Piece> pieces = grouped.computeIfAbsent(part.material(), k -> new ArrayList<>());
            List<MeshSnapshot.Vertex> v = part.vertices();
            for (int i = 0; i + 3 < v.size(); i += 4) {
                MeshSnapshot.Vertex a = v.get(i);
                MeshSnapshot.Vertex b = v.get(i + 1);
                MeshSnapshot.Vertex c = v.get(i + 2);
                MeshSnapshot.Vertex d = v.get(i + 3);
                // With more than 1024 quads, each quad becomes a single piece; otherwise a quad
                // splits into up to 8 cells per edge.
                int faceCap = faces > 1024 ? 1 : 8;
                // The cell count per edge is the edge length over side, rounded and kept within
                // 1..faceCap. A 0.5 by 0.25 quad with side 0.051 gives round(9.8)=10, capped to 8,
                // by round(4.9)=5, so 40 pieces.
                int sx = Math.clamp((int) Math.round(distance(a, b) / side), 1, faceCap);
                int sy = Math.clamp((int) Math.round(distance(a, d) / side), 1, faceCap);
                for (int y = 0; y < sy; y++) {
                    for (int x = 0; x < sx; x++) {
                        float u0 = x / (float) sx;
                        float u1 = (x + 1) / (float) sx;
                        float v0 = y / (float) sy;
                        float v1 = (y + 1) / (float) sy;
                        // The cell corners follow the quad's a, b, c, d order, so each piece keeps
                        // the quad's winding and carries interpolated color, texture coordinates
                        // and normals.
                        MeshSnapshot.Vertex p = bilerp(a, b, c, d, u0, v0);
                        MeshSnapshot.Vertex q = bilerp(a, b, c, d, u1, v0);
                        MeshSnapshot.Vertex r = bilerp(a, b, c, d, u1, v1);
                        MeshSnapshot.Vertex s = bilerp(a, b, c, d, u0, v1);
                        float cx = (p.x() + q.x() + r.x() + s.x()) * 0.25f;
                        float cy = (p.y() + q.y() + r.y() + s.y()) * 0.25f;
                        float cz = (p.z() + q.z() + r.z() + s.z()) * 0.25f;
                        // The piece position is the average of its four corners, and its seed
                        // comes from that position.
                        pieces.add(new Piece(List.of(p, q, r, s), cx, cy, cz, motionSeed(seed, cx, cy, cz, side)));
                    }
                }
            }
        }
        this.batches = grouped.entrySet().stream().map(e -> new Batch(e.getKey(), e.getValue())).toList();
        // One glow for each sample the mesh returns for the budget, seeded the same way from the
        // sample vertex.
        this.glows = mesh.sample(pieceBudget, seed).stream()
                .map(sample -> {
                    MeshSnapshot.Vertex origin = sample.vertex();
                    return new Glow(origin, motionSeed(seed, origin.x(), origin.y(), origin.z(), side));
                })
                .toList();
    }

    public List<Batch> batches() {
        return batches;
    }

    public List<Glow> glows() {
        return glows;
    }

    /**
     * Snaps the point to a grid with cell size side and hashes the cell indices. The same mesh and
     * effect seed therefore give the same motion each time, and points in one cell share a seed.
     */
    private static FragmentMotion.Seed motionSeed(long seed, float x, float y, float z, double side) {
        int ix = (int) Math.floor(x / side);
        int iy = (int) Math.floor(y / side);
        int iz = (int) Math.floor(z / side);
        return FragmentMotion.seed(seed, (ix * 73856093) ^ (iy * 19349663) ^ (iz * 83492791));
    }

    private static double distance(MeshSnapshot.Vertex a, MeshSnapshot.Vertex b) {
        double x = b.x() - a.x();
        double y = b.y() - a.y();
        double z = b.z() - a.z();
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static MeshSnapshot.Vertex bilerp(MeshSnapshot.Vertex a, MeshSnapshot.Vertex b, MeshSnapshot.Vertex c,
                                              MeshSnapshot.Vertex d, float u, float v) {
        // Interpolates along ab and along dc by u, then between those two points by v; u=0, v=0
        // gives a and u=1, v=1 gives c.
        return lerp(lerp(a, b, u), lerp(d, c, u), v);
    }

    /**
     * blendRgb returns only the low 24 bits, so alpha is interpolated here and put back into the
     * top byte; overlay and light are copied from a unchanged.
     */
    private static MeshSnapshot.Vertex lerp(MeshSnapshot.Vertex a, MeshSnapshot.Vertex b, float t) {
        int rgb = FragmentMotion.blendRgb(a.color(), b.color(), t);
        int alpha = Math.round((a.color() >>> 24) * (1f - t) + (b.color() >>> 24) * t);
        return new MeshSnapshot.Vertex(
                a.x() + (b.x() - a.x()) * t,
                a.y() + (b.y() - a.y()) * t,
                a.z() + (b.z() - a.z()) * t,
                rgb | alpha << 24,
                a.u() + (b.u() - a.u()) * t,
                a.v() + (b.v() - a.v()) * t,
                a.overlay(),
                a.light(),
                a.nx() + (b.nx() - a.nx()) * t,
                a.ny() + (b.ny() - a.ny()) * t,
                a.nz() + (b.nz() - a.nz()) * t,
                a.u3() + (b.u3() - a.u3()) * t,
                a.v3() + (b.v3() - a.v3()) * t);
    }
}
