package dev.dormerio.core;

import java.util.List;

/**
 * A captured body with its materials: entry i of materials is the render type of every part whose
 * material is i. The type is left to each Minecraft version, so this class stays engine-free.
 */
public record CapturedMesh<M>(MeshSnapshot geometry, List<M> materials) {
    public CapturedMesh {
        // The copy means later edits to the caller's list do not change the materials. A null
        // entry throws here.
        materials = List.copyOf(materials);
    }
}
