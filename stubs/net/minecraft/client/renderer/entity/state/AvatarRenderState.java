// Stand-in for Minecraft's AvatarRenderState: a player's render state, with its skin.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.resources.Identifier;

public class AvatarRenderState extends LivingEntityRenderState {
    public Identifier skin;
}
