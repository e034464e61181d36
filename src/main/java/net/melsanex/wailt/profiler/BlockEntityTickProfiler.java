package net.melsanex.wailt.profiler;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;

import java.util.Iterator;
import java.util.Map;

import net.melsanex.wailt.api.Data;
import net.melsanex.wailt.api.Stopwatch;
import net.melsanex.wailt.util.CollectingPerTickStatistics;
import net.melsanex.wailt.util.Utils;
import net.melsanex.wailt.web.data.BlockEntityData;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityType;
import net.minecraft.util.RegistryKey;
import net.minecraft.world.World;

/**
 * On-demand timing of tile entity ticks, grouped by level key and tile entity type.
 */
public class BlockEntityTickProfiler extends AbstractProfiler
{
    /**
     * Number of ticks of history each statistic averages over.
     */
    private static final int WINDOW = 20;

    private final Stopwatch stopwatch = Stopwatch.createInstance();

    private final Table<RegistryKey<World>, TileEntityType<?>, CollectingPerTickStatistics> byType = HashBasedTable.create();

    public BlockEntityTickProfiler() {
        super("block_entity_tick", true);
    }

    @Override
    public Data buildData() {
        final ImmutableMap.Builder<String, Map<String, Double>> perTypeBuilder = ImmutableMap.builder();
        for (Map.Entry<RegistryKey<World>, Map<TileEntityType<?>, CollectingPerTickStatistics>> entry : this.byType.rowMap().entrySet()) {
            final ImmutableMap.Builder<String, Double> builder = ImmutableMap.builder();
            for (Map.Entry<TileEntityType<?>, CollectingPerTickStatistics> entry2 : entry.getValue().entrySet()) {
                TileEntityType<?> type = entry2.getKey();

                // Each type reports the mean tick time over the window, keyed by its registry
                // name.
                builder.put(type.getRegistryName().toString(), entry2.getValue().getMean());
            }
            perTypeBuilder.put(entry.getKey().func_240901_a_().toString(), builder.build());
        }
        return new BlockEntityData(perTypeBuilder.build());
    }

    /**
     * Must pair with postTileTick; the single stopwatch holds one running measurement at a time.
     */
    public void preTileTick(World level, TileEntity tile) {
        if (!this.isEnabled()) {
            return;
        }
        this.stopwatch.start();
    }

    public void postTileTick(World level, TileEntity tile) {
        if (!this.isEnabled()) {
            return;
        }
        this.stopwatch.stop();
        // Statistics are created lazily the first time a type ticks in a level.
        final CollectingPerTickStatistics byType = Utils.computeIfAbsent(this.byType, level.func_234923_W_(), tile.func_200662_C(), (r, c) -> new CollectingPerTickStatistics(WINDOW));
        byType.addValue(this.stopwatch.getDelta());
    }

    public void postTickAll(World level) {
        if (!this.isEnabled()) {
            return;
        }

        // rowMap() yields null when nothing has ticked in this level yet.
        final Map<TileEntityType<?>, CollectingPerTickStatistics> perLevel = this.byType.rowMap().get(level.func_234923_W_());
        if (perLevel == null) {
            return;
        }

        for (Iterator<Map.Entry<TileEntityType<?>, CollectingPerTickStatistics>> iterator = perLevel.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<TileEntityType<?>, CollectingPerTickStatistics> entry = iterator.next();
            final TileEntityType<?> type = entry.getKey();
            final CollectingPerTickStatistics stats = entry.getValue();
            // Advancing the window before the check lets old samples fall out.
            stats.tick();
            // A type whose whole window sums to zero has not ticked recently and is dropped, so
            // stopped types stop appearing.
            if (stats.sum() == 0.0D) {
                iterator.remove();
                this.byType.remove(level.func_234923_W_(), type);
            }
        }
    }

    @Override
    public void clear() {
        this.byType.clear();
    }
}
