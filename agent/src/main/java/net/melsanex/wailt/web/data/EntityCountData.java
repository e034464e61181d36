/*
 * Carries one Double total for each string key, with the map kept as passed in.
 */
package net.melsanex.wailt.web.data;

import java.util.Map;

public class EntityCountData implements Data {

    public final Map<String, Double> totals;

    public EntityCountData(Map<String, Double> totals)
    {
        this.totals = totals;
    }

}
