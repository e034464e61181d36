/*
 * Holds block-entity tick statistics as a two-level string-keyed map whose leaves are TileEntry
 * pairs of a mean count and a mean tick time.
 */
package net.melsanex.wailt.web.data;

import java.util.Map;

public final class BlockEntityTickData implements Data {

    public final Map<String, Map<String, TileEntry>> byType;

    public BlockEntityTickData(Map<String, Map<String, TileEntry>> byType)
    {
        // The map is stored as given, without copying.
        this.byType = byType;
    }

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
