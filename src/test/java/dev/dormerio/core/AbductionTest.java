package dev.dormerio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class AbductionTest {
    private final DormeRioConfig config = new DormeRioConfig();

    @Test
    void shipArrivesBeamsTheBodyUpAndFliesAway() {
        AbductionSequence sequence = new AbductionSequence(Boxes.body(), config, 4L);
        float duration = config.abductionDurationSeconds;
        AbductionSequence.Point pivot = sequence.sourcePivot();
        assertEquals(new AbductionSequence.Point(0f, 0f, 0f), pivot);

        AbductionSequence.State arriving = sequence.sample(0f);
        assertEquals(0f, arriving.shipAlpha());
        assertEquals(0f, arriving.beam());
        assertTrue(arriving.shipY() > config.abductionHeight);
        assertEquals(1f, arriving.playerAlpha());

        AbductionSequence.State lifting = sequence.sample(duration * 0.5f);
        assertEquals(1f, lifting.shipAlpha());
        assertEquals(1f, lifting.beam());
        assertEquals(config.abductionHeight, lifting.shipY(), 1e-4f);
        assertTrue(lifting.playerY() > 0.3f && lifting.playerY() < lifting.beamTopY());
        assertTrue(lifting.playerScale() < 1f && lifting.playerYaw() > 0f);
        assertTrue(lifting.engineAngle() > arriving.engineAngle());

        AbductionSequence.State gone = sequence.sample(duration);
        assertEquals(0f, gone.playerAlpha());
        assertEquals(0f, gone.beam());
        assertEquals(0f, gone.shipAlpha());
        assertTrue(gone.shipTilt() > 0f);
        assertEquals(config.abductionFlightDistance, Math.hypot(gone.shipX(), gone.shipZ()), 1e-4);
        assertEquals(config.abductionWidth * 0.8f, gone.shipScale(), 1e-5f);
    }

    @Test
    void beamIsAConeUnderTheShipOnlyWhileOn() {
        AbductionSequence sequence = new AbductionSequence(Boxes.body(), config, 4L);
        AbductionGeometry geometry = new AbductionGeometry();
        assertEquals(List.of(), geometry.sample(sequence.sample(0f), config));
        assertEquals(List.of(), geometry.sample(sequence.sample(config.abductionDurationSeconds), config));

        AbductionSequence.State state = sequence.sample(config.abductionDurationSeconds * 0.5f);
        List<AbductionGeometry.Quad> quads = geometry.sample(state, config);
        assertTrue(quads.size() >= 16);
        for (AbductionGeometry.Quad quad : quads) {
            assertEquals(state.beamTopY(), quad.a().y());
            assertEquals(config.abductionBeamOpacity, quad.a().alpha(), 1e-6f);
            assertEquals(state.beamBottomY(), quad.d().y());
            assertTrue(quad.d().alpha() < quad.a().alpha());
            assertEquals(config.abductionWidth * 0.5f,
                    Math.hypot(quad.d().x() - state.shipX(), quad.d().z() - state.shipZ()), 1e-4);
        }
        // Half on gives half the opacity.
        AbductionSequence.State dim = new AbductionSequence.State(0, 0, 0, 1, 1, 0, 0, 4, 0, 2, 1, 0, 0, 0,
                0.5f, 3.8f, 0f, 0.4f);
        assertEquals(config.abductionBeamOpacity * 0.5f, geometry.sample(dim, config).getFirst().a().alpha(), 1e-6f);
    }

    @Test
    void shipMeshIsClosedOutwardAndHasASpinningEngine() {
        UfoMesh.Mesh mesh = UfoMesh.ship();
        assertSame(mesh, new AbductionSequence(Boxes.body(), config, 1L).mesh());
        assertTrue(mesh.materials().stream().anyMatch(m -> !m.emissiveTextureId().isEmpty()));
        int engine = 0;
        for (UfoMesh.Face face : mesh.faces()) {
            UfoMesh.Vertex a = mesh.vertices().get(face.a());
            UfoMesh.Vertex b = mesh.vertices().get(face.b());
            UfoMesh.Vertex c = mesh.vertices().get(face.c());
            float ux = b.x() - a.x(), uy = b.y() - a.y(), uz = b.z() - a.z();
            float vx = c.x() - a.x(), vy = c.y() - a.y(), vz = c.z() - a.z();
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            // Counter-clockwise from outside: the winding normal agrees with the surface normal.
            assertTrue(nx * a.nx() + ny * a.ny() + nz * a.nz() > 0f, face.toString());
            assertTrue(face.material() < mesh.materials().size());
            if (face.joint() == 1) {
                engine++;
                assertTrue(a.y() <= -0.09f && b.y() <= -0.09f && c.y() <= -0.09f);
            }
        }
        assertTrue(engine > 0);
        assertEquals(new UfoMesh.Point(0f, 1f, 0f), mesh.engineAxis());
    }
}
