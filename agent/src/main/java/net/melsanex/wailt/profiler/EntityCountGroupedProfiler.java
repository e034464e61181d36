/*
 * Samples, once per level tick, how many entities exist, grouped three ways: by type, by type and
 * extra context, and by chunk and type. tickPost scans the level's entities once into plain
 * per-tick counts. It then feeds those counts into windowed statistics kept in tables keyed by
 * level identity, advances them, and drops any whose sum has reached zero. buildData reports
 * means, keeping only the highest types per group and the busiest chunks per level, within the
 * configured limits.
 */
package net.melsanex.wailt.profiler;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;
import com.google.common.util.concurrent.AtomicDouble;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.melsanex.wailt.WailtConfig;
import net.melsanex.wailt.api.IEntity;
import net.melsanex.wailt.api.ILevel;
import net.melsanex.wailt.inject.Features;
import net.melsanex.wailt.util.MCUtils;
import net.melsanex.wailt.util.PerTickStatistics;
import net.melsanex.wailt.util.Utils;
import net.melsanex.wailt.web.data.Data;
import net.melsanex.wailt.web.data.EntityCountGroupedData;

public class EntityCountGroupedProfiler extends AbstractProfiler
{
    private static final int WINDOW = 20;

    /**
     * Rows are level identities and columns are entity type identities; each cell holds the
     * windowed count of that type.
     */
    private final Table<Object, Object, PerTickStatistics> perType = HashBasedTable.create();
    /**
     * Per level and entity type, a map from extra context to its count statistics.
     */
    private final Table<Object, Object, Map<Object, PerTickStatistics>> perContext = HashBasedTable.create();
    /**
     * Per level and packed chunk position, a map from entity type to its count statistics.
     */
    private final Table<Object, Long, Map<Object, PerTickStatistics>> perChunk = HashBasedTable.create();

    public EntityCountGroupedProfiler() {
        super("entity_count_grouped", true, Features.LEVEL_TICK);
    }

    @Override
    public Data buildData() {
        ImmutableMap.Builder<String, Map<String, Double>> byTypeBuilder = ImmutableMap.builder();
        for (Map.Entry<Object, Map<Object, PerTickStatistics>> entry : this.perType.rowMap().entrySet()) {
            // For each level, only the types with the highest mean count, highest first.
            byTypeBuilder.put(entry.getKey().toString(), filterMax(entry.getValue().entrySet().stream()));

        }

        ImmutableMap.Builder<String, Map<String, Map<String, Double>>> byContextBuilder = ImmutableMap.builder();
        for (Map.Entry<Object, Map<Object, Map<Object, PerTickStatistics>>> entry : this.perContext.rowMap().entrySet()) {
            ImmutableMap.Builder<String, Map<String, Double>> types = ImmutableMap.builder();
            for (Map.Entry<Object, Map<Object, PerTickStatistics>> typeEntry : entry.getValue().entrySet()) {
                ImmutableMap.Builder<String, Double> contexts = ImmutableMap.builder();
                // Context maps are reported whole, neither sorted nor limited.
                typeEntry.getValue().forEach((context, stats) -> contexts.put(context.toString(), stats.getMean()));
                types.put(typeEntry.getKey().toString(), contexts.build());
            }
            byContextBuilder.put(entry.getKey().toString(), types.build());
        }

        ImmutableMap.Builder<String, List<EntityCountGroupedData.ChunkGrouping>> byChunkBuilder = ImmutableMap.builder();
        for (Map.Entry<Object, Map<Long, Map<Object, PerTickStatistics>>> entry : this.perChunk.rowMap().entrySet()) {
            final List<EntityCountGroupedData.ChunkGrouping> groups = new LinkedList<>();
            for (Map.Entry<Long, Map<Object, PerTickStatistics>> chunkEntry : entry.getValue().entrySet()) {
                final int x = MCUtils.chunkX(chunkEntry.getKey());
                final int z = MCUtils.chunkZ(chunkEntry.getKey());
                // The peek sits before filterMax's sort, which must consume every element, so
                // total sums the means of all types in the chunk, including those later cut by the
                // type limit.
                final AtomicDouble total = new AtomicDouble();
                final Map<String, Double> entities = filterMax(chunkEntry.getValue().entrySet().stream()
                        .peek(e -> total.getAndAdd(e.getValue().getMean())));

                final EntityCountGroupedData.ChunkGrouping grouping = new EntityCountGroupedData.ChunkGrouping(x, z, total.get(), entities);
                groups.add(grouping);
            }
            // Busiest chunks first, by total mean count.
            groups.sort(Collections.reverseOrder(Comparator.comparingDouble(e -> e.total)));

            final ImmutableList.Builder<EntityCountGroupedData.ChunkGrouping> groupBuilder = ImmutableList.builder();
            int i = 0;
            for (EntityCountGroupedData.ChunkGrouping group : groups) {
                // Stops after maxGroupByChunk groups: with a limit of 3, groups at i = 0, 1 and 2
                // are added and the loop breaks at 3; a negative limit never matches, so every
                // chunk is kept.
                if (i++ == WailtConfig.instance().profilers.entity.maxGroupByChunk) {
                    break;
                }
                groupBuilder.add(group);
            }
            byChunkBuilder.put(entry.getKey().toString(), groupBuilder.build());
        }
        return new EntityCountGroupedData(byTypeBuilder.build(), byContextBuilder.build(), byChunkBuilder.build());
    }

    /**
     * Sorts entries by mean in descending order, keeps at most maxGroupByType of them, and returns
     * them in that order.
     */
    private static Map<String, Double> filterMax(Stream<Map.Entry<Object, PerTickStatistics>> entries) {
        // use linked hash map to preserve order
        LinkedHashMap<String, Double> filtered = new LinkedHashMap<>();
        entries.sorted(Collections.reverseOrder(Comparator.comparingDouble(e -> e.getValue().getMean())))
                .limit(WailtConfig.instance().profilers.entity.maxGroupByType)
                .forEach(e -> {
                    // Types sharing a name string overwrite each other.
                    filtered.put(e.getKey().toString(), e.getValue().getMean());
                });
        return filtered;
    }

    public void tickPost(ILevel level) {
        if (!this.isEnabled()) {
            return;
        }
        final Object levelIdent = level.$$wailt$getIdentity();
        // Plain counts for this tick only; they are folded into the windowed statistics below.
        final Object2IntMap<Object> counts = new Object2IntOpenHashMap<>();
        final Map<Object, Object2IntMap<Object>> contextCounts = new HashMap<>();

        final Long2ObjectOpenHashMap<Object2IntMap<Object>> chunkCounts = new Long2ObjectOpenHashMap<>();
        for (IEntity entity : level.$$wailt$getEntities()) {
            final Object type = entity.$$wailt$getIdentitySafe();
            counts.compute(type, (e,i) -> i == null ? 1 : i + 1);
            final Object context = entity.$$wailt$getExtraContext();
            // Entities without extra context still count toward the per-type and per-chunk
            // groupings.
            if (context != null) {
                contextCounts.computeIfAbsent(type, e -> new Object2IntOpenHashMap<>()).compute(context, (e, i) -> i == null ? 1 : i + 1);
            }

            // The >> 4 shift turns block coordinates into chunk coordinates, rounding down for
            // negatives: x = 37 gives 2, x = -1 gives -1.
            chunkCounts.computeIfAbsent(MCUtils.chunkLong(entity.$$wailt$getBlockX() >> 4, entity.$$wailt$getBlockZ() >> 4), l -> new Object2IntOpenHashMap<>())
                    .compute(type, (e, i) -> i == null ? 1 : i + 1);
        }

        // Types absent this tick get no sample here, but their windows still advance in the
        // removeIf below.
        for (Object2IntMap.Entry<Object> entry : counts.object2IntEntrySet()) {
            final PerTickStatistics stats = Utils.computeIfAbsent(this.perType, levelIdent, entry.getKey(), (r, c) -> new PerTickStatistics(WINDOW));
            stats.addValue(entry.getIntValue());
        }
        contextCounts.forEach((type, contexts) -> {
            final Map<Object, PerTickStatistics> contextStats = Utils.computeIfAbsent(this.perContext, levelIdent, type, (r, c) -> new HashMap<>());
            for (Object2IntMap.Entry<Object> entry : contexts.object2IntEntrySet()) {
                contextStats.computeIfAbsent(entry.getKey(), k -> new PerTickStatistics(WINDOW)).addValue(entry.getIntValue());
            }
        });

        // Samples are added before ticking, so this tick's counts are included. Each per-type
        // statistic is then advanced and dropped once its sum is zero, meaning the type is absent
        // from the retained samples.
        this.perType.row(levelIdent).values().removeIf(value -> {
            value.tick();
            return value.sum() == 0.0D;
        });

        for (Long2ObjectMap.Entry<Object2IntMap<Object>> chunkEntry : chunkCounts.long2ObjectEntrySet()) {
            final Map<Object, PerTickStatistics> typeStats = Utils.computeIfAbsent(this.perChunk, levelIdent, chunkEntry.getLongKey(), (r, p) -> new HashMap<>());

            for (Object2IntMap.Entry<Object> entry : chunkEntry.getValue().object2IntEntrySet()) {
                PerTickStatistics stats = typeStats.computeIfAbsent(entry.getKey(), k -> new PerTickStatistics(WINDOW));
                stats.addValue(entry.getIntValue());
            }
        }


        // Chunk and context statistics get the same advance-and-drop treatment, after their new
        // samples are in.
        tickAndDrop(this.perChunk.row(levelIdent).values());
        tickAndDrop(this.perContext.row(levelIdent).values());
    }

    /**
     * Advances every statistic in each inner map and removes those whose sum is zero. It then
     * removes inner maps left empty, so a chunk or type with no remaining entities disappears from
     * the level's row.
     */
    private static void tickAndDrop(Collection<Map<Object, PerTickStatistics>> values) {
        values.removeIf(e -> {
            e.values().removeIf(e2 -> {
                e2.tick();
                return e2.sum() == 0.0D;
            });
            return e.isEmpty();
        });
    }

    @Override
    public void clear() {
        // All three tables are cleared together so they cannot disagree about which levels are
        // present.
        this.perType.clear();
        this.perContext.clear();
        this.perChunk.clear();
    }
}
