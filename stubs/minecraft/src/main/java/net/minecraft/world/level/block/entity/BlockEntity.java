// Stand-in for Minecraft: a ticking block entity of a type, at a block position in a level.
package net.minecraft.world.level.block.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public class BlockEntity {

    private final ResourceLocation type;
    protected ServerLevel level;
    private final int x, y, z;
    private long ticks;

    public BlockEntity(ResourceLocation type, ServerLevel level, int x, int y, int z) {
        this.type = type;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Minecraft ticks block entities through tickers, not through a method like this.
     */
    public void tick() {
        ticks++;
    }
}
