// Stand-in for Minecraft's ClientLevel: the client's world. A sound played is printed and kept.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<String> playedSounds = new ArrayList<>();

    /** Stand-in only: each sound played, as "name volume". */
    public List<String> playedSounds() {
        return playedSounds;
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
        System.out.printf("  sound %s (%s) at %.2f %.2f %.2f, volume %.2f, pitch %.2f%n", sound.location(),
                source, x, y, z, volume, pitch);
        playedSounds.add(sound.location() + " " + volume);
    }
}
