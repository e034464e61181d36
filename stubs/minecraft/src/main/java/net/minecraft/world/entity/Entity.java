// Stand-in for Minecraft: an entity of a type, at a position in a level.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public class Entity {

    private final ResourceLocation type;
    private final UUID uuid;
    protected ServerLevel level;
    /**
     * The position here never changes, but a Minecraft entity can move.
     */
    private final double x, y, z;
    public int tickCount;

    public Entity(ResourceLocation type, UUID uuid, ServerLevel level, double x, double y, double z) {
        this.type = type;
        this.uuid = uuid;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void tick() {
        tickCount++;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ResourceLocation getType() {
        return type;
    }

    public UUID getUUID() {
        return uuid;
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
}
