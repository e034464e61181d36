/*
 * Times individual entity ticks, grouped by level and entity type. tickPre starts the shared
 * stopwatch, and tickPost stops it and adds the elapsed time to the statistics for that entity's
 * level and type. postTickAll advances the statistics for one level and drops types whose sum has
 * reached zero. buildData reports the mean per type for each level. Every hook returns at once
 * while this on-demand profiler is disabled.
 */
package net.melsanex.wailt.profiler;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;

import java.util.Iterator;
import java.util.Map;

import net.melsanex.wailt.api.IEntity;
import net.melsanex.wailt.api.ILevel;
import net.melsanex.wailt.api.Stopwatch;
import net.melsanex.wailt.inject.Features;
import net.melsanex.wailt.util.CollectingPerTickStatistics;
import net.melsanex.wailt.util.Utils;
import net.melsanex.wailt.web.data.Data;
import net.melsanex.wailt.web.data.EntityTickData;

public class EntityTickProfiler extends AbstractProfiler
{
    private static final int WINDOW = 20;

    private final Stopwatch stopwatch = Stopwatch.createInstance();

    /**
     * Rows are level identities and columns are entity type identities; each cell gathers tick
     * durations.
     */
    private final Table<Object, Object, CollectingPerTickStatistics> byType = HashBasedTable.create();

    public EntityTickProfiler() {
        super("entity_tick", true, Features.ENTITY_TICK);
    }

    @Override
    public Data buildData() {
        final ImmutableMap.Builder<String, Map<String, Double>> perTypeBuilder = ImmutableMap.builder();
        for (Map.Entry<Object, Map<Object, CollectingPerTickStatistics>> entry : this.byType.rowMap().entrySet()) {
            final ImmutableMap.Builder<String, Double> builder = ImmutableMap.builder();
            for (Map.Entry<Object, CollectingPerTickStatistics> entry2 : entry.getValue().entrySet()) {
                Object type = entry2.getKey();

                // Reports the mean duration per type, keyed by the type's string form.
                builder.put(type.toString(), entry2.getValue().getMean());
            }
            perTypeBuilder.put(entry.getKey().toString(), builder.build());
        }
        return new EntityTickData(perTypeBuilder.build());
    }

    /**
     * Must pair with tickPost; the single stopwatch holds one running measurement at a time.
     */
    public void tickPre() {
        if (!this.isEnabled()) {
            return;
        }
        this.stopwatch.start();
    }

    public void tickPost(IEntity entity) {
        if (!this.isEnabled()) {
            return;
        }
        this.stopwatch.stop();
        // Creates the statistics the first time a type is seen in a level.
        final CollectingPerTickStatistics stats = Utils.computeIfAbsent(this.byType, entity.$$wailt$getLevel().$$wailt$getIdentity(), entity.$$wailt$getIdentitySafe(), (r, c) -> new CollectingPerTickStatistics(WINDOW));
        // One sample for each entity tick, holding the elapsed time of just that tick.
        stats.addValue(this.stopwatch.getDelta());
    }

    public void postTickAll(ILevel level) {
        if (!this.isEnabled()) {
            return;
        }

        // Null when no entity tick has been recorded for this level.
        final Map<Object, CollectingPerTickStatistics> perLevel = this.byType.rowMap().get(level.$$wailt$getIdentity());
        if (perLevel == null) {
            return;
        }

        for (Iterator<Map.Entry<Object, CollectingPerTickStatistics>> iterator = perLevel.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<Object, CollectingPerTickStatistics> entry = iterator.next();
            final Object type = entry.getKey();
            final CollectingPerTickStatistics stats = entry.getValue();
            // The window is advanced before the check. A type whose sum is zero is removed,
            // including one whose every measured delta was zero.
            stats.tick();
            if (stats.sum() == 0.0D) {
                iterator.remove();
                this.byType.remove(level.$$wailt$getIdentity(), type);
            }
        }
    }

    @Override
    public void clear() {
        this.byType.clear();
    }
}
