/*
 * Outbound packet of type "stats" that maps string keys to Data values.
 */
package net.melsanex.wailt.web.data.outbound;

import java.util.Map;

import net.melsanex.wailt.web.data.Data;

public class StatsUpdate extends JsonPacketOut {

    /**
     * Set from nanoTime when the packet is built, so only differences between two timestamps mean
     * anything.
     */
    public long timestamp = System.nanoTime();
    public Map<String, Data> data;

    public StatsUpdate(Map<String, Data> data) {
        super("stats");
        this.data = data;
    }
}
