/*
 * Carries a two-level map of named double values, keyed by string, as a Data payload.
 */
package net.melsanex.wailt.web.data;

import java.util.Map;

import net.melsanex.wailt.api.Data;

public class EntityData implements Data {

    public final Map<String, Map<String, Double>> byType;

    public EntityData(Map<String, Map<String, Double>> byType) {
        this.byType = byType;
    }
}
