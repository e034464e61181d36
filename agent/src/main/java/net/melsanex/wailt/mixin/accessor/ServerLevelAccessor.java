/*
 * Mixin generates this getter for ServerWorld's map of entities keyed by integer id; cast a
 * ServerWorld to this interface to reach it.
 */
package net.melsanex.wailt.mixin.accessor;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.entity.Entity;
import net.minecraft.world.server.ServerWorld;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin (ServerWorld.class)
public interface ServerLevelAccessor {

    @Accessor
    Int2ObjectMap<Entity> getEntitiesById();
}
