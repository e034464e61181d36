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

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.melsanex.wailt.WailtConfig;
import net.melsanex.wailt.api.Data;
import net.melsanex.wailt.mixin.accessor.ServerLevelAccessor;
import net.melsanex.wailt.util.PerTickStatistics;
import net.melsanex.wailt.util.Utils;
import net.melsanex.wailt.web.data.ServerEntityGroupedData;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * On-demand entity counts per level, both per type and per chunk, each averaged over WINDOW ticks.
 */
public class EntityCountGroupedProfiler extends AbstractProfiler
{
    private static final int WINDOW = 20;

    private final Table<RegistryKey<World>, EntityType<?>, PerTickStatistics> perType = HashBasedTable.create();
    /**
     * Per level and chunk, a map from entity type to its count statistics.
     */
    private final Table<RegistryKey<World>, ChunkPos, Map<EntityType<?>, PerTickStatistics>> perChunk = HashBasedTable.create();

    public EntityCountGroupedProfiler() {
        super("entity_count_grouped", true);
    }

    @Override
    public Data buildData() {
        ImmutableMap.Builder<String, Map<String, Double>> byTypeBuilder = ImmutableMap.builder();
        for (Map.Entry<RegistryKey<World>, Map<EntityType<?>, PerTickStatistics>> entry : this.perType.rowMap().entrySet()) {
            byTypeBuilder.put(entry.getKey().func_240901_a_().toString(), filterMax(entry.getValue().entrySet().stream()));

        }

        ImmutableMap.Builder<String, List<ServerEntityGroupedData.ChunkGrouping>> byChunkBuilder = ImmutableMap.builder();
        for (Map.Entry<RegistryKey<World>, Map<ChunkPos, Map<EntityType<?>, PerTickStatistics>>> entry : this.perChunk.rowMap().entrySet()) {
            final List<ServerEntityGroupedData.ChunkGrouping> groups = new LinkedList<>();
            for (Map.Entry<ChunkPos, Map<EntityType<?>, PerTickStatistics>> chunkEntry : entry.getValue().entrySet()) {
                final int x = chunkEntry.getKey().field_77276_a;
                final int z = chunkEntry.getKey().field_77275_b;
                // Mutable accumulator because a lambda can only capture effectively final locals.
                final AtomicDouble total = new AtomicDouble();
                // sorted() consumes every element before limit() applies, so peek adds up all
                // types in the chunk. Types cut by maxGroupByType still count toward the total.
                final Map<String, Double> entities = filterMax(chunkEntry.getValue().entrySet().stream()
                        .peek(e -> total.getAndAdd(e.getValue().getMean())));

                final ServerEntityGroupedData.ChunkGrouping grouping = new ServerEntityGroupedData.ChunkGrouping(x, z, total.get(), entities);
                groups.add(grouping);
            }
            // Chunks with the most entities come first.
            groups.sort(Collections.reverseOrder(Comparator.comparingDouble(e -> e.total)));

            final ImmutableList.Builder<ServerEntityGroupedData.ChunkGrouping> groupBuilder = ImmutableList.builder();
            int i = 0;
            for (ServerEntityGroupedData.ChunkGrouping group : groups) {
                // Keeps the first maxGroupByChunk chunks; with 3, indexes 0 to 2 are added and the
                // loop stops at the fourth.
                if (i++ == WailtConfig.instance().profilers.entity.maxGroupByChunk) {
                    break;
                }
                groupBuilder.add(group);
            }
            byChunkBuilder.put(entry.getKey().func_240901_a_().toString(), groupBuilder.build());
        }
        return new ServerEntityGroupedData(byTypeBuilder.build(), byChunkBuilder.build());
    }

    /**
     * Top maxGroupByType types by mean count, largest first.
     */
    private static Map<String, Double> filterMax(Stream<Map.Entry<EntityType<?>, PerTickStatistics>> entries) {
        // use linked hash map to preserve order
        LinkedHashMap<String, Double> filtered = new LinkedHashMap<>();
        entries.sorted(Collections.reverseOrder(Comparator.comparingDouble(e -> e.getValue().getMean())))
                .limit(WailtConfig.instance().profilers.entity.maxGroupByType)
                .forEach(e -> {
                    // Types sharing a registry name string overwrite each other.
                    final Double d = filtered.put(e.getKey().getRegistryName().toString(), e.getValue().getMean());
                });
        return filtered;
    }

    public void onLevelTickPost(ServerWorld level) {
        if (!this.isEnabled()) {
            return;
        }
        // Counts are rebuilt from scratch on every call; only the statistics keep history.
        final Object2IntMap<EntityType<?>> counts = new Object2IntOpenHashMap<>();

        final Long2ObjectOpenHashMap<Object2IntMap<EntityType<?>>> map = new Long2ObjectOpenHashMap<>();
        for (Entity entity : ((ServerLevelAccessor) level).getEntitiesById().values()) {
            counts.compute(entity.func_200600_R(), (e,i) -> i == null ? 1 : i + 1);

            final BlockPos pos = entity.func_233580_cy_();
            // The >> 4 shift turns block coordinates into chunk coordinates, rounding down for
            // negatives: x = 37 gives 2, x = -1 gives -1. The long key is turned back into a
            // ChunkPos below.
            map.computeIfAbsent(ChunkPos.func_77272_a(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4), l -> new Object2IntOpenHashMap<>())
                    .compute(entity.func_200600_R(), (e, i) -> i == null ? 1 : i + 1);
        }

        for (Object2IntMap.Entry<EntityType<?>> entry : counts.object2IntEntrySet()) {
            final PerTickStatistics stats = Utils.computeIfAbsent(this.perType, level.func_234923_W_(), entry.getKey(), (r, c) -> new PerTickStatistics(WINDOW));
            stats.addValue(entry.getIntValue());
        }

        // Only this level's row is ticked. A type absent this tick gets no value but still ticks,
        // and it is removed once its window sums to zero.
        this.perType.row(level.func_234923_W_()).values().removeIf(value -> {
            value.tick();
            return value.sum() == 0.0D;
        });

        for (Long2ObjectMap.Entry<Object2IntMap<EntityType<?>>> chunkEntry : map.long2ObjectEntrySet()) {
            final ChunkPos pos = new ChunkPos(chunkEntry.getLongKey());

            final Map<EntityType<?>, PerTickStatistics> typeStats = Utils.computeIfAbsent(this.perChunk, level.func_234923_W_(), pos, (r, p) -> new HashMap<>());

            for (Object2IntMap.Entry<EntityType<?>> entry : chunkEntry.getValue().object2IntEntrySet()) {
                PerTickStatistics stats = typeStats.computeIfAbsent(entry.getKey(), k -> new PerTickStatistics(WINDOW));
                stats.addValue(entry.getIntValue());
            }
        }


        // Chunks not seen this tick still tick. A chunk entry goes away once all of its types have
        // been removed.
        this.perChunk.row(level.func_234923_W_()).values().removeIf(e -> {
            e.values().removeIf(e2 -> {
                e2.tick();
                return e2.sum() == 0.0D;
            });
            return e.isEmpty();
        });
    }

    @Override
    public void clear() {
        this.perType.clear();
        this.perChunk.clear();
    }
}
