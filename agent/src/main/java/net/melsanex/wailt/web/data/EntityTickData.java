/*
 * Carries a two-level string-keyed map of Double values, stored as passed in.
 */
package net.melsanex.wailt.web.data;

import java.util.Map;

public class EntityTickData implements Data {

    public final Map<String, Map<String, Double>> byType;

    public EntityTickData(Map<String, Map<String, Double>> byType)
    {
        this.byType = byType;
    }

}
