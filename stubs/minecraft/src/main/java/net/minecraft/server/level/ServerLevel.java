// Stand-in for Minecraft: a level that ticks its entities and block entities each server tick.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ServerLevel {

    private final ResourceLocation dimension;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final List<BlockEntity> blockEntityList = new ArrayList<>();
    private int nextEntityId;

    public ServerLevel(ResourceLocation dimension) {
        this.dimension = dimension;
    }

    public ResourceLocation dimension() {
        return dimension;
    }

    public void addFreshEntity(Entity entity) {
        entitiesById.put(nextEntityId++, entity);
    }

    public void removeEntity(Entity entity) {
        entitiesById.values().remove(entity);
    }

    public void addBlockEntity(BlockEntity blockEntity) {
        blockEntityList.add(blockEntity);
    }

    public void tick() {
        for (Entity entity : entitiesById.values()) {
            tickNonPassenger(entity);
        }
        for (BlockEntity blockEntity : blockEntityList) {
            tickBlockEntity(blockEntity);
        }
    }

    public void tickNonPassenger(Entity entity) {
        entity.tick();
    }

    public void tickBlockEntity(BlockEntity blockEntity) {
        blockEntity.tick();
    }
}
