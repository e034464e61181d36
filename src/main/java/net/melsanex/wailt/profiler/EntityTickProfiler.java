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
import net.melsanex.wailt.web.data.EntityData;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.util.RegistryKey;
import net.minecraft.world.World;

/**
 * On-demand timing of entity ticks, grouped by level key and entity type.
 */
public class EntityTickProfiler extends AbstractProfiler
{
    /**
     * Number of ticks of history each statistic averages over.
     */
    private static final int WINDOW = 20;

    private final Stopwatch stopwatch = Stopwatch.createInstance();

    private final Table<RegistryKey<World>, EntityType<?>, CollectingPerTickStatistics> byType = HashBasedTable.create();

    public EntityTickProfiler() {
        super("entity_tick", true);
    }

    @Override
    public Data buildData() {
        final ImmutableMap.Builder<String, Map<String, Double>> perTypeBuilder = ImmutableMap.builder();
        for (Map.Entry<RegistryKey<World>, Map<EntityType<?>, CollectingPerTickStatistics>> entry : this.byType.rowMap().entrySet()) {
            final ImmutableMap.Builder<String, Double> builder = ImmutableMap.builder();
            for (Map.Entry<EntityType<?>, CollectingPerTickStatistics> entry2 : entry.getValue().entrySet()) {
                EntityType<?> type = entry2.getKey();

                // Each type reports the mean tick time over the window, keyed by its registry
                // name.
                builder.put(type.getRegistryName().toString(), entry2.getValue().getMean());
            }
            perTypeBuilder.put(entry.getKey().func_240901_a_().toString(), builder.build());
        }
        return new EntityData(perTypeBuilder.build());
    }

    /**
     * Must pair with postTick; the single stopwatch holds one running measurement at a time.
     */
    public void preTick(World level, Entity entity) {
        if (!this.isEnabled()) {
            return;
        }
        this.stopwatch.start();
    }

    public void postTick(World level, Entity entity) {
        if (!this.isEnabled()) {
            return;
        }
        this.stopwatch.stop();
        // Statistics are created lazily the first time a type ticks in a level.
        final CollectingPerTickStatistics byType = Utils.computeIfAbsent(this.byType, level.func_234923_W_(), entity.func_200600_R(), (r, c) -> new CollectingPerTickStatistics(WINDOW));
        byType.addValue(this.stopwatch.getDelta());
    }

    public void postTickAll(World level) {
        if (!this.isEnabled()) {
            return;
        }

        // rowMap() yields null when nothing has ticked in this level yet.
        final Map<EntityType<?>, CollectingPerTickStatistics> perLevel = this.byType.rowMap().get(level.func_234923_W_());
        if (perLevel == null) {
            return;
        }

        for (Iterator<Map.Entry<EntityType<?>, CollectingPerTickStatistics>> iterator = perLevel.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<EntityType<?>, CollectingPerTickStatistics> entry = iterator.next();
            final EntityType<?> type = entry.getKey();
            final CollectingPerTickStatistics stats = entry.getValue();
            // Advancing the window before the check lets old samples fall out.
            stats.tick();
            // A type whose window sums to zero has not ticked recently and is dropped, so
            // despawned types stop appearing.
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
