package dev.dormerio.mc26_1.render;

import dev.dormerio.core.AbductionGeometry;
import dev.dormerio.core.AbductionSequence;
import dev.dormerio.core.ButterflySequence;
import dev.dormerio.core.CapturedMesh;
import dev.dormerio.core.FragmentGeometry;
import dev.dormerio.core.LightningGeometry;
import dev.dormerio.core.SupernovaGeometry;
import dev.dormerio.core.SupernovaSequence;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Everything one running effect draws. The variant parts that the animation does not use are null;
 * EffectRenderer picks the variant by which of them is set.
 */
public record EffectInstance(CapturedMesh<RenderType> mesh, FragmentGeometry fragments, LightningGeometry lightning, SupernovaSequence supernova, SupernovaGeometry supernovaGeometry,
    ButterflySequence butterflies, AbductionSequence abduction, AbductionGeometry abductionGeometry) {
}
