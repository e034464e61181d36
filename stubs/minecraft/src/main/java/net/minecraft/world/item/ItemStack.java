// Stand-in for Minecraft: a stack of one item.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public class ItemStack {

    /**
     * Unlike Minecraft, this stub has no count.
     */
    private final ResourceLocation item;

    public ItemStack(ResourceLocation item) {
        this.item = item;
    }
}
