// Stand-in for Minecraft's SoundEvents: the vanilla sounds that the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = vanilla("entity.lightning_bolt.thunder");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST = vanilla("entity.firework_rocket.large_blast");
    public static final SoundEvent BEACON_AMBIENT = vanilla("block.beacon.ambient");

    private SoundEvents() {}

    private static SoundEvent vanilla(String name) {
        return new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", name));
    }
}
