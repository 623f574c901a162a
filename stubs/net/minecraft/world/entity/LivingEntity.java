// Stand-in for Minecraft's LivingEntity: body and head yaw, the entity events the mod watches, the
// death poof, and removal once the death animation is over.
package net.minecraft.world.entity;

import net.minecraft.Util;

public abstract class LivingEntity extends Entity {
    public float yBodyRot;
    public float yHeadRot;
    /** When the death event came, or -1 while alive. */
    private long deathMillis = -1;

    protected LivingEntity(int id) {
        super(id);
    }

    /** The body stays for its death animation (20 ticks) and is then removed. */
    public boolean isRemoved() {
        // Counted in wall-clock milliseconds, not game ticks: 20 ticks at 20 per second is 1000
        // ms.
        return deathMillis >= 0 && Util.getMillis() - deathMillis > 1000;
    }

    /** Event 3 is a death; event 35 a totem of undying, which the entity survives. */
    public void handleEntityEvent(byte event) {
        if (event == 3) {
            deathMillis = Util.getMillis();
        } else if (event == 35) {
            System.out.println("  totem of undying: " + getId());
        }
    }

    public void makePoofParticles() {
        System.out.println("  death poof: " + getId());
    }
}
