/*
 * Times block entity ticks and counts them, grouped by level and block entity type. tickPre starts
 * the shared stopwatch and tickPost stops it, then records one count and one elapsed time into the
 * entry for that level and type. postTickAll closes the tick for one level and drops types whose
 * count has summed to zero. buildData turns the table into maps from level to type to mean count
 * and mean time. Every hook returns at once while this on-demand profiler is disabled.
 */
package net.melsanex.wailt.profiler;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;

import java.util.Iterator;
import java.util.Map;

import net.melsanex.wailt.api.IBlockEntity;
import net.melsanex.wailt.api.ILevel;
import net.melsanex.wailt.api.Stopwatch;
import net.melsanex.wailt.inject.Features;
import net.melsanex.wailt.profiler.BlockEntityTickGroupedProfiler.TickEntry;
import net.melsanex.wailt.util.Utils;
import net.melsanex.wailt.web.data.BlockEntityTickData;
import net.melsanex.wailt.web.data.Data;

public class BlockEntityTickProfiler extends AbstractProfiler
{
    private static final int WINDOW = 20;

    private final Stopwatch stopwatch = Stopwatch.createInstance();

    /**
     * Rows are level identities and columns are block entity type identities.
     */
    private final Table<Object, Object, TickEntry> byType = HashBasedTable.create();

    public BlockEntityTickProfiler() {
        super("block_entity_tick", true, Features.BLOCK_ENTITY_TICK);
    }

    @Override
    public Data buildData() {
        final ImmutableMap.Builder<String, Map<String, BlockEntityTickData.TileEntry>> perTypeBuilder = ImmutableMap.builder();
        for (Map.Entry<Object, Map<Object, TickEntry>> entry : this.byType.rowMap().entrySet()) {
            final ImmutableMap.Builder<String, BlockEntityTickData.TileEntry> builder = ImmutableMap.builder();
            for (Map.Entry<Object, TickEntry> entry2 : entry.getValue().entrySet()) {
                Object type = entry2.getKey();

                // Each type reports its mean count and mean tick time over the window, keyed by
                // its identity.
                builder.put(type.toString(), new BlockEntityTickData.TileEntry(entry2.getValue().count.getMean(), entry2.getValue().tickTime.getMean()));
            }
            perTypeBuilder.put(entry.getKey().toString(), builder.build());
        }
        return new BlockEntityTickData(perTypeBuilder.build());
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

    public void tickPost(IBlockEntity tile) {
        if (!this.isEnabled()) {
            return;
        }
        this.stopwatch.stop();
        // Creates the entry the first time a type is seen in a level.
        final TickEntry stats = Utils.computeIfAbsent(this.byType, tile.$$wailt$getLevel().$$wailt$getIdentity(), tile.$$wailt$getIdentitySafe(), (r, c) -> new TickEntry());
        // Adds one for each ticked block entity, so within a tick the count gathers how many of
        // this type ran.
        stats.count.addValue(1);
        stats.tickTime.addValue(this.stopwatch.getDelta());
    }

    public void postTickAll(ILevel level) {
        if (!this.isEnabled()) {
            return;
        }

        // Only this level's row is touched; it is null when nothing has been recorded for the
        // level.
        final Map<Object, TickEntry> perLevel = this.byType.rowMap().get(level.$$wailt$getIdentity());
        if (perLevel == null) {
            return;
        }

        for (Iterator<Map.Entry<Object, TickEntry>> iterator = perLevel.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<Object, TickEntry> entry = iterator.next();
            final Object type = entry.getKey();
            final TickEntry stats = entry.getValue();
            // Both statistics are advanced together, so their windows stay aligned.
            stats.count.tick();
            stats.tickTime.tick();
            // A type is dropped once its count sum is zero, which happens when it has had no ticks
            // in the retained samples.
            if (stats.count.sum() == 0.0D) {
                iterator.remove();
                this.byType.remove(level.$$wailt$getIdentity(), type);
            }
        }
    }

    @Override
    public void clear() {
        // Also reached from disable when the last enable is released.
        this.byType.clear();
    }
}
