/*
 * Carries a two-level map of named double values as a Data payload for JSON responses.
 */
package net.melsanex.wailt.web.data;

import java.util.Map;

import net.melsanex.wailt.api.Data;

public class BlockEntityData implements Data {

    public final Map<String, Map<String, Double>> byType;

    public BlockEntityData(Map<String, Map<String, Double>> byType) {
        this.byType = byType;
    }
}
