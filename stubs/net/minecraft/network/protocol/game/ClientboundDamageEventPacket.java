// Stand-in for Minecraft's ClientboundDamageEventPacket: who was hurt, by whom, and through what.
package net.minecraft.network.protocol.game;

public record ClientboundDamageEventPacket(int entityId, int sourceCauseId, int sourceDirectId) {
}
