// Stand-in for Minecraft: a dropped item stack.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class ItemEntity extends Entity {

    /**
     * Unlike Minecraft's ItemEntity, this stub has no getItem accessor.
     */
    private final ItemStack item;

    public ItemEntity(ServerLevel level, double x, double y, double z, ItemStack item) {
        super(ResourceLocation.of("item"), UUID.randomUUID(), level, x, y, z);
        this.item = item;
    }
}
