// Stand-in for Minecraft's MultiPlayerGameMode: the local player's melee attack.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class MultiPlayerGameMode {
    /**
     * Sends nothing; only prints.
     */
    public void attack(Player player, Entity target) {
        System.out.println("  " + player.getId() + " attacks " + target.getId());
    }
}
