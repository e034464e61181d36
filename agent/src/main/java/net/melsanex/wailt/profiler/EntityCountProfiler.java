/*
 * Keeps a windowed mean of each level's entity count. tickPost adds one sample for a level,
 * onPostServerTick advances every level's window once per server tick, and buildData reports level
 * identity to mean. The profiler is not on demand, so it is always enabled, and levels are never
 * removed from the map.
 */
package net.melsanex.wailt.profiler;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import net.melsanex.wailt.api.ILevel;
import net.melsanex.wailt.inject.Features;
import net.melsanex.wailt.util.PerTickStatistics;
import net.melsanex.wailt.web.data.Data;
import net.melsanex.wailt.web.data.EntityCountData;

public class EntityCountProfiler extends AbstractProfiler
{
    private static final int WINDOW = 20;

    /**
     * Keyed by level identity; an entry is created on a level's first tickPost.
     */
    private final Map<Object, PerTickStatistics> perLevel = new HashMap<>();

    public EntityCountProfiler() {
        super("entity_count", false, Features.LEVEL_TICK);
    }

    @Override
    public Data buildData() {
        final ImmutableMap.Builder<String, Double> builder = ImmutableMap.builder();
        for (Map.Entry<Object, PerTickStatistics> entry : this.perLevel.entrySet()) {
            builder.put(entry.getKey().toString(), entry.getValue().getMean());
        }
        return new EntityCountData(builder.build());
    }

    /**
     * One sample of the level's entity count each server tick.
     */
    public void tickPost(ILevel level) {
        // The entity count is taken straight from the level, not by counting entities here.
        this.perLevel
                .computeIfAbsent(level.$$wailt$getIdentity(), e -> new PerTickStatistics(WINDOW))
                .addValue(level.$$wailt$getEntityCount());
    }

    /**
     * Closes the tick of every level once the server tick is done.
     */
    public void onPostServerTick() {
        // Every known level is advanced, including one that was not ticked during this server
        // tick.
        for (PerTickStatistics value : this.perLevel.values()) {
            value.tick();
        }
    }
}
