/*
 * Builds per-client stats packets for one update round, caching each profiler's data so it is
 * built at most once per round, however many clients enable that profiler.
 */
package net.melsanex.wailt.web;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import net.melsanex.wailt.profiler.Profiler;
import net.melsanex.wailt.web.data.Data;
import net.melsanex.wailt.web.data.outbound.StatsUpdate;

public class UpdateContext {

    private Map<Profiler, Data> profilerData = new HashMap<>();

    public UpdateContext() {

    }

    public StatsUpdate buildUpdatePacket(SocketClient client) {
        assert client.wantsUpdates();

        ImmutableMap.Builder<String, Data> dataBuilder = ImmutableMap.builder();
        for (Profiler profiler : client.getEnabledProfilers()) {
            // Example: clients enabling {A} and {A, B} cause two buildData calls, one for A and
            // one for B, and both packets share A's object under A's name.
            dataBuilder.put(profiler.getName(), profilerData.computeIfAbsent(profiler, Profiler::buildData));
        }
        return new StatsUpdate(dataBuilder.build());
    }
}
