/*
 * Payload holding one overall TickData and one TickData for each level, keyed by a string.
 */
package net.melsanex.wailt.web.data;

import java.util.Map;

import net.melsanex.wailt.api.Data;

public class ServerTickData implements Data {

    public final TickData overall;
    public final Map<String, TickData> perLevel;

    public ServerTickData(TickData overall, Map<String, TickData> perLevel) {
        this.overall = overall;
        this.perLevel = perLevel;
    }
}
