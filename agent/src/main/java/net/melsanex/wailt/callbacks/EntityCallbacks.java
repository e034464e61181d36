/*
 * Hooks around an entity tick, marking the start and reporting the ticked entity to the entity
 * tick profiler.
 */
package net.melsanex.wailt.callbacks;

import net.melsanex.wailt.api.IEntity;
import net.melsanex.wailt.profiler.Profilers;

public class EntityCallbacks {
    public static void tickPre() {
        Profilers.ENTITY_TICK.tickPre();
    }

    public static void tickPost(IEntity entity) {
        Profilers.ENTITY_TICK.tickPost(entity);
    }
}
