/*
 * Carries entity counts in three views: byType nests two string levels deep, byContext nests
 * three, and byChunk holds lists of ChunkGrouping records under each string key.
 */
package net.melsanex.wailt.web.data;

import java.util.List;
import java.util.Map;

public class EntityCountGroupedData implements Data {

    public final Map<String, Map<String, Double>> byType;
    public final Map<String, Map<String, Map<String, Double>>> byContext;
    public final Map<String, List<ChunkGrouping>> byChunk;

    public EntityCountGroupedData(Map<String, Map<String, Double>> byType, Map<String, Map<String, Map<String, Double>>> byContext, Map<String, List<ChunkGrouping>> byChunk)
    {
        this.byType = byType;
        this.byContext = byContext;
        this.byChunk = byChunk;
    }

    /**
     * Holds one chunk's x and z coordinates, a total and its per-type counts, with the total taken
     * as given rather than summed here.
     */
    public static class ChunkGrouping {
        public final int x;
        public final int z;
        public final double total;
        public final Map<String, Double> byType;

        public ChunkGrouping(int x, int z, double total, Map<String, Double> byType)
        {
            this.x = x;
            this.z = z;
            this.total = total;
            this.byType = byType;
        }
    }

}
