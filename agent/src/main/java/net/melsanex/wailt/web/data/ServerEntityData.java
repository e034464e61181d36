/*
 * Wraps a flat map of string keys to double totals as a Data payload.
 */
package net.melsanex.wailt.web.data;

import java.util.Map;

import net.melsanex.wailt.api.Data;

public class ServerEntityData implements Data {

    public final Map<String, Double> totals;

    public ServerEntityData(Map<String, Double> totals) {
        this.totals = totals;
    }
}
