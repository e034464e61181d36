/*
 * Hooks around a block entity tick, forwarding the start and the ticked block entity to both the
 * plain and the grouped tick profilers.
 */
package net.melsanex.wailt.callbacks;

import net.melsanex.wailt.api.IBlockEntity;
import net.melsanex.wailt.profiler.Profilers;

public class BlockEntityCallbacks {
    public static void tickPre() {
        Profilers.BLOCK_ENTITY_TICK.tickPre();
        Profilers.BLOCK_ENTITY_TICK_GROUPED.tickPre();
    }

    public static void tickPost(IBlockEntity tile) {
        Profilers.BLOCK_ENTITY_TICK.tickPost(tile);
        Profilers.BLOCK_ENTITY_TICK_GROUPED.tickPost(tile);
    }
}
