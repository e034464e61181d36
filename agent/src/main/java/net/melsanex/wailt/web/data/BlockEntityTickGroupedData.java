/*
 * Carries block-entity tick statistics grouped per chunk. Each string key maps to a list of
 * ChunkGrouping records, and each record gives chunk coordinates, totals and a per-type breakdown.
 */
package net.melsanex.wailt.web.data;

import java.util.List;
import java.util.Map;

public class BlockEntityTickGroupedData implements Data {

    public final Map<String, List<ChunkGrouping>> byChunk;

    public BlockEntityTickGroupedData(Map<String, List<ChunkGrouping>> byChunk)
    {
        this.byChunk = byChunk;
    }

    public static class ChunkGrouping {
        public final int x;
        public final int z;
        /**
         * Both totals are taken as passed in, and nothing here checks them against the entries in
         * byType.
         */
        public final double totalCount;
        public final double totalTickTime;
        public final Map<String, TileEntry> byType;

        public ChunkGrouping(int x, int z, double totalCount, double totalTickTime, Map<String, TileEntry> byType)
        {
            this.x = x;
            this.z = z;
            this.totalCount = totalCount;
            this.totalTickTime = totalTickTime;
            this.byType = byType;
        }
    }

    /**
     * This class is separate from BlockEntityTickData.TileEntry even though the fields match, so
     * the two types are not interchangeable.
     */
    public static final class TileEntry {
        public final double meanCount;
        public final double meanTickTime;

        public TileEntry(double meanCount, double meanTickTime)
        {
            this.meanCount = meanCount;
            this.meanTickTime = meanTickTime;
        }
    }

}
