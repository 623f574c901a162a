package dev.dormerio.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The abduction ship as data: a saucer turned from a profile, a glass dome on top and an engine ring
 * underneath. It is one unit across, centred on the rim, with +Y up. Built once, since renderers
 * cache it by identity.
 */
public final class UfoMesh {
    /** Height of the engine's underside, where the beam starts. */
    public static final float UNDERSIDE_Y = -0.16f;
    /** Radius of the engine's underside, the top of the beam. */
    public static final float UNDERSIDE_RADIUS = 0.2f;

    /**
     * These are indices into the materials list built in build().
     */
    private static final int HULL = 0;
    private static final int DOME = 1;
    private static final int LIGHTS = 2;
    /** Profiles are (radius, height) pairs walked counter-clockwise, so (dy, -dr) points out. */
    private static final float[][] HULL_PROFILE = {{0f, -0.10f}, {0.22f, -0.10f}, {0.40f, -0.05f},
            {0.50f, 0f}, {0.44f, 0.04f}, {0.22f, 0.09f}, {0.17f, 0.10f}};
    private static final float[][] DOME_PROFILE = {{0.17f, 0.10f}, {0.165f, 0.17f}, {0.13f, 0.23f},
            {0.07f, 0.27f}, {0f, 0.28f}};
    /**
     * Starts at UNDERSIDE_Y and ends at UNDERSIDE_RADIUS, so the beam's top meets this surface.
     */
    private static final float[][] ENGINE_PROFILE = {{0f, UNDERSIDE_Y}, {0.08f, UNDERSIDE_Y},
            {0.18f, -0.15f}, {UNDERSIDE_RADIUS, -0.10f}};
    /**
     * This must stay below the profile arrays. Static fields initialize in order, so build() would
     * otherwise read null profiles.
     */
    private static final Mesh SHIP = build();

    public record Mesh(List<Material> materials, List<Vertex> vertices, List<Face> faces,
            Point engineAxis, Point enginePivot) {
        public Mesh {
            materials = List.copyOf(materials);
            vertices = List.copyOf(vertices);
            faces = List.copyOf(faces);
        }
    }

    /** An empty emissiveTextureId means the material has no glow pass. */
    public record Material(String textureId, String emissiveTextureId, boolean doubleSided) {}

    public record Vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v) {}

    /** A triangle wound counter-clockwise seen from outside; joint 1 is the spinning engine. */
    public record Face(int a, int b, int c, int material, int joint) {}

    public record Point(float x, float y, float z) {}

    private UfoMesh() {}

    /** The one ship, shared for the client's lifetime. */
    public static Mesh ship() {
        return SHIP;
    }

    private static Mesh build() {
        List<Vertex> vertices = new ArrayList<>();
        List<Face> faces = new ArrayList<>();
        // The rim band (3) and the engine's outer band (2) alternate lit and plain segments; the
        // engine's gaps between lights are what show it spinning.
        lathe(vertices, faces, HULL_PROFILE, 32, HULL, 3, 0);
        lathe(vertices, faces, DOME_PROFILE, 24, DOME, -1, 0);
        lathe(vertices, faces, ENGINE_PROFILE, 8, HULL, 2, 1);
        List<Material> materials = List.of(
                new Material("dormerio:textures/effect/ufo_hull.png", "", false),
                new Material("dormerio:textures/effect/ufo_dome.png", "", true),
                new Material("dormerio:textures/effect/ufo_hull.png", "dormerio:textures/effect/ufo_lights.png", false));
        // The engine spins about +Y through the origin.
        return new Mesh(materials, vertices, faces, new Point(0f, 1f, 0f), new Point(0f, 0f, 0f));
    }

    /**
     * Turns a profile around +Y. Each band gets its own two rings of vertices, so normals stay flat
     * along the profile and smooth around it; the seam repeats its first column for the u wrap.
     */
    private static void lathe(List<Vertex> vertices, List<Face> faces, float[][] profile, int segments,
            int material, int lightBand, int joint) {
        // A profile of n points gives n - 1 bands.
        for (int band = 0; band + 1 < profile.length; band++) {
            float[] from = profile[band];
            float[] to = profile[band + 1];
            float dr = to[0] - from[0];
            float dy = to[1] - from[1];
            // A repeated profile point would give length 0 and NaN normals.
            float length = (float) Math.sqrt(dr * dr + dy * dy);
            float normalR = dy / length;
            float normalY = -dr / length;
            int base = vertices.size();
            for (int ring = 0; ring < 2; ring++) {
                float[] point = ring == 0 ? from : to;
                // Each ring has segments + 1 vertices. The last one sits where the first does but
                // has u = 1.
                for (int j = 0; j <= segments; j++) {
                    double angle = Math.PI * 2d * j / segments;
                    float cos = (float) Math.cos(angle);
                    float sin = (float) Math.sin(angle);
                    vertices.add(new Vertex(point[0] * cos, point[1], point[0] * sin, normalR * cos, normalY,
                            normalR * sin, (float) j / segments, (float) (band + ring) / (profile.length - 1)));
                }
            }
            for (int j = 0; j < segments; j++) {
                // Even segments are lit, so the 32-segment rim has 16 lit and 16 plain.
                int faceMaterial = band == lightBand && j % 2 == 0 ? LIGHTS : material;
                int a = base + j;
                int b = base + j + 1;
                // The upper ring starts at base + segments + 1. c is column j + 1 on it and d is
                // column j.
                int c = base + segments + 2 + j;
                int d = base + segments + 1 + j;
                triangle(vertices, faces, a, b, c, faceMaterial, joint);
                triangle(vertices, faces, a, c, d, faceMaterial, joint);
            }
        }
    }

    /** Adds a triangle wound to face along its vertices' normal; one with no area is dropped. */
    private static void triangle(List<Vertex> vertices, List<Face> faces, int a, int b, int c, int material,
            int joint) {
        Vertex p = vertices.get(a);
        Vertex q = vertices.get(b);
        Vertex r = vertices.get(c);
        float ux = q.x() - p.x(), uy = q.y() - p.y(), uz = q.z() - p.z();
        float vx = r.x() - p.x(), vy = r.y() - p.y(), vz = r.z() - p.z();
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        // Profiles that start at radius 0 collapse a ring to one point. One triangle of each quad
        // there has no area and is dropped.
        if (nx * nx + ny * ny + nz * nz < 1.0E-12f) {
            return;
        }
        // The first vertex's normal decides the side. The winding is swapped when the cross
        // product points inward.
        boolean outward = nx * p.nx() + ny * p.ny() + nz * p.nz() > 0f;
        faces.add(outward ? new Face(a, b, c, material, joint) : new Face(a, c, b, material, joint));
    }
}
