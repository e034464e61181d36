/*
 * Data payload that combines totals per type with per-chunk breakdowns. Each byChunk key maps to a
 * list of ChunkGrouping entries.
 */
package net.melsanex.wailt.web.data;

import java.util.List;
import java.util.Map;

import net.melsanex.wailt.api.Data;

public class ServerEntityGroupedData implements Data {

    public final Map<String, Map<String, Double>> byType;
    public final Map<String, List<ChunkGrouping>> byChunk;

    public ServerEntityGroupedData(Map<String, Map<String, Double>> byType, Map<String, List<ChunkGrouping>> byChunk) {
        this.byType = byType;
        this.byChunk = byChunk;
    }

    /**
     * One entry in a byChunk list: its x/z position, an overall total, and its own map of totals
     * per string key.
     */
    public static class ChunkGrouping {

        public final int x;
        public final int z;
        public final double total;
        public final Map<String, Double> byType;

        public ChunkGrouping(int x, int z, double total, Map<String, Double> byType) {
            this.x = x;
            this.z = z;
            this.total = total;
            this.byType = byType;
        }
    }
}
