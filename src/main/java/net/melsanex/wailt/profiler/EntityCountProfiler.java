package net.melsanex.wailt.profiler;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import net.melsanex.wailt.api.Data;
import net.melsanex.wailt.mixin.accessor.ServerLevelAccessor;
import net.melsanex.wailt.util.PerTickStatistics;
import net.melsanex.wailt.web.data.ServerEntityData;
import net.minecraft.util.RegistryKey;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Always-on total entity count per level, averaged over WINDOW ticks.
 */
public class EntityCountProfiler extends AbstractProfiler
{
    private static final int WINDOW = 20;

    /**
     * Has no clear override, so data persists across enable and disable.
     */
    private final Map<RegistryKey<World>, PerTickStatistics> perLevel = new HashMap<>();

    public EntityCountProfiler() {
        super("entity_count", false);
    }

    @Override
    public Data buildData() {
        final ImmutableMap.Builder<String, Double> builder = ImmutableMap.builder();
        for (Map.Entry<RegistryKey<World>, PerTickStatistics> entry : this.perLevel.entrySet()) {
            builder.put(entry.getKey().func_240901_a_().toString(), entry.getValue().getMean());
        }
        return new ServerEntityData(builder.build());
    }

    public void onLevelTickPost(ServerWorld world) {
        this.perLevel
                .computeIfAbsent(world.func_234923_W_(), e -> new PerTickStatistics(WINDOW))
                .addValue(((ServerLevelAccessor) world).getEntitiesById().size());

        // Every level's statistics are ticked on each call, not only the statistics of the world
        // passed in.
        for (PerTickStatistics value : this.perLevel.values()) {
            value.tick();
        }
    }
}
