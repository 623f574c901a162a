// Stand-in for Minecraft's ClientPacketListener: applies damage and entity-event packets to the level.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ClientPacketListener {
    /**
     * This only prints, whereas Minecraft's listener passes the packet's damage source to the hurt
     * entity.
     */
    public void handleDamageEvent(ClientboundDamageEventPacket packet) {
        System.out.println("  " + packet.entityId() + " is hurt");
    }

    public void handleEntityEvent(ClientboundEntityEventPacket packet) {
        Entity entity = packet.getEntity(Minecraft.getInstance().level);
        if (entity instanceof LivingEntity living) {
            living.handleEntityEvent(packet.getEventId());
        }
    }
}
