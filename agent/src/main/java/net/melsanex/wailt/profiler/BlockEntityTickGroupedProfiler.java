/*
 * Measures how long each block entity takes to tick, grouped by level identity, then chunk, then
 * block entity identity. Each group keeps a rolling window of per-tick call count and tick time.
 * tickPre starts one shared stopwatch, and tickPost stops it and records the result, so calls must
 * come in strict pairs around each block entity. postTickAll advances the window for one level and
 * prunes idle entries. buildData turns the window means into per-level chunk lists, sorted slowest
 * first and capped by config. The maps and stopwatch are plain unsynchronised fields.
 */
package net.melsanex.wailt.profiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.melsanex.wailt.WailtConfig;
import net.melsanex.wailt.api.IBlockEntity;
import net.melsanex.wailt.api.ILevel;
import net.melsanex.wailt.inject.Features;
import net.melsanex.wailt.repack.com.google.common.collect.ImmutableList;
import net.melsanex.wailt.repack.com.google.common.collect.ImmutableMap;
import net.melsanex.wailt.repack.it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import net.melsanex.wailt.repack.it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.melsanex.wailt.repack.net.covers1624.quack.collection.FastStream;
import net.melsanex.wailt.util.CollectingPerTickStatistics;
import net.melsanex.wailt.util.MCUtils;
import net.melsanex.wailt.web.data.BlockEntityTickGroupedData;
import net.melsanex.wailt.web.data.Data;

public class BlockEntityTickGroupedProfiler extends AbstractProfiler {

    /**
     * Length of the rolling window passed to every statistic.
     */
    private static final int WINDOW = 20;

    /**
     * Shared by all block entities, so a pre/post pair must not overlap another pair.
     */
    private final Stopwatch stopwatch = new Stopwatch();

    /**
     * Level identity maps to a packed chunk-coordinate key, which maps to block entity identity
     * and then to its statistics.
     */
    private final Map<Object, Long2ObjectMap<Map<Object, TickEntry>>> perChunk = new HashMap<>();

    public BlockEntityTickGroupedProfiler() {
        super("block_entity_tick_grouped", true, Features.BLOCK_ENTITY_TICK);
    }

    @Override
    public void clear() {
        perChunk.clear();
    }

    @Override
    public Data buildData() {
        ImmutableMap.Builder<String, List<BlockEntityTickGroupedData.ChunkGrouping>> byChunkBuilder = ImmutableMap.builder();
        for (Map.Entry<Object, Long2ObjectMap<Map<Object, TickEntry>>> entry : perChunk.entrySet()) {
            List<BlockEntityTickGroupedData.ChunkGrouping> groups = new ArrayList<>(entry.getValue().size());
            for (Long2ObjectMap.Entry<Map<Object, TickEntry>> chunkEntry : entry.getValue().long2ObjectEntrySet()) {
                int x = MCUtils.chunkX(chunkEntry.getLongKey());
                int z = MCUtils.chunkZ(chunkEntry.getLongKey());
                double totalCount = 0;
                double totalTime = 0;
                Map<String, BlockEntityTickGroupedData.TileEntry> tiles = new LinkedHashMap<>();
                // Sorting by mean tick time, largest first, makes the LinkedHashMap list the
                // slowest block entities first.
                Map.Entry<Object, TickEntry>[] entries = FastStream.of(chunkEntry.getValue().entrySet())
                        .sorted(Collections.reverseOrder(Comparator.comparingDouble(e -> e.getValue().tickTime.getMean())))
                        .toArray(new Map.Entry[0]);
                for (Map.Entry<Object, TickEntry> sEntry : entries) {
                    Object ident = sEntry.getKey();
                    double meanCount = sEntry.getValue().count.getMean();
                    double meanTickTime = sEntry.getValue().tickTime.getMean();
                    // Chunk totals are sums of the per-entry means.
                    totalCount += meanCount;
                    totalTime += meanTickTime;
                    tiles.put(ident.toString(), new BlockEntityTickGroupedData.TileEntry(meanCount, meanTickTime));
                }
                BlockEntityTickGroupedData.ChunkGrouping grouping = new BlockEntityTickGroupedData.ChunkGrouping(x, z, totalCount, totalTime, tiles);
                groups.add(grouping);
            }
            // Chunks are ordered by total mean tick time, slowest first.
            groups.sort(Collections.reverseOrder(Comparator.comparingDouble(e -> e.totalTickTime)));
            ImmutableList.Builder<BlockEntityTickGroupedData.ChunkGrouping> groupBuilder = ImmutableList.builder();
            int i = 0;
            for (BlockEntityTickGroupedData.ChunkGrouping group : groups) {
                // Post-increment comparison: with a limit of 3, i is 0, 1 and 2 for the added
                // groups and 3 triggers the break, so exactly the limit is kept. A limit of 0
                // yields an empty list, and a negative limit never matches, so every chunk is
                // kept.
                if (i++ == WailtConfig.instance().profilers.blockEntity.maxGroupByChunk) break;
                groupBuilder.add(group);
            }
            byChunkBuilder.put(entry.getKey().toString(), groupBuilder.build());
        }
        return new BlockEntityTickGroupedData(byChunkBuilder.build());
    }

    /**
     * Called just before Block Entities tick.
     */
    public void tickPre() {
        if (!isEnabled()) return;

        stopwatch.start();
    }

    /**
     * Called just after an individual BlockEntity ticks.
     *
     * @param tile The {@link IBlockEntity} that just ticked.
     */
    public void tickPost(IBlockEntity tile) {
        if (!isEnabled()) return;

        stopwatch.stop();

        Object levelIdent = tile.$$wailt$getLevel().$$wailt$getIdentity();
        Object tileIdent = tile.$$wailt$getIdentitySafe();
        // Block coordinates become chunk coordinates by an arithmetic shift of 4, which floors
        // toward negative infinity: x = 33 gives chunk 2, x = -1 gives chunk -1.
        TickEntry tickEntry = perChunk.computeIfAbsent(levelIdent, e -> new Long2ObjectOpenHashMap<>())
                .computeIfAbsent(MCUtils.chunkLong(tile.$$wailt$getX() >> 4, tile.$$wailt$getZ() >> 4), e -> new HashMap<>())
                .computeIfAbsent(tileIdent, e -> new TickEntry());
        tickEntry.count.addValue(1);
        // Records the time since the latest tickPre as this block entity's tick time for the
        // current tick.
        tickEntry.tickTime.addValue(stopwatch.getDelta());
    }

    /**
     * Advances the per-tick statistics of the given level and
     * drops entries that no longer ticked within the window.
     */
    public void postTickAll(ILevel level) {
        if (!isEnabled()) return;

        Long2ObjectMap<Map<Object, TickEntry>> chunkMap = perChunk.get(level.$$wailt$getIdentity());
        if (chunkMap == null) return;
        // Every entry's statistics advance by one tick before the check. An entry is dropped once
        // its count statistic sums to zero, and a chunk is dropped once it has no entries left, so
        // stale groups vanish without a clear.
        chunkMap.values().removeIf(e -> {
            e.values().removeIf(e2 -> {
                e2.count.tick();
                e2.tickTime.tick();
                return e2.count.sum() == 0;
            });
            return e.isEmpty();
        });
    }

    static final class TickEntry {

        public final CollectingPerTickStatistics count = new CollectingPerTickStatistics(WINDOW);
        public final CollectingPerTickStatistics tickTime = new CollectingPerTickStatistics(WINDOW);
    }
}
