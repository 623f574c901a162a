// Stand-in for Minecraft's Entity: an id and a position.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final int id;
    private double x;
    private double y;
    private double z;

    protected Entity(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Always false here, while the game's entity reports true once it has been removed.
     */
    public boolean isRemoved() {
        return false;
    }

    public float distanceTo(Entity other) {
        return (float) position().distanceTo(other.position());
    }
}
