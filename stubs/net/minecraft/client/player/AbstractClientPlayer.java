// Stand-in for Minecraft's AbstractClientPlayer: a player on the client, with its skin texture.
package net.minecraft.client.player;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(int id) {
        super(id);
    }

    public Identifier getSkinTexture() {
        return Identifier.fromNamespaceAndPath("standin", "skins/" + getId() + ".png");
    }
}
