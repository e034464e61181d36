package net.melsanex.wailt.profiler;

import java.util.HashMap;
import java.util.Map;

import net.melsanex.wailt.api.ILevel;
import net.melsanex.wailt.inject.Features;
import net.melsanex.wailt.repack.com.google.common.collect.ImmutableMap;
import net.melsanex.wailt.util.PerTickStatistics;
import net.melsanex.wailt.web.data.Data;
import net.melsanex.wailt.web.data.ServerTickData;
import net.melsanex.wailt.web.data.TickData;

/**
 * Always-on mean tick time of the whole server and of each level, over WINDOW ticks.
 */
public class ServerTickProfiler extends AbstractProfiler {

    private static final int WINDOW = 20;

    /**
     * Separate stopwatches, so a level measurement taken while the server one runs leaves the
     * server measurement untouched.
     */
    private final Stopwatch serverStopwatch = new Stopwatch();
    private final Stopwatch levelStopwatch = new Stopwatch();
    private final PerTickStatistics overall = new PerTickStatistics(WINDOW);
    private final Map<Object, PerTickStatistics> perLevel = new HashMap<>();

    public ServerTickProfiler() {
        super("server_tick", false, Features.SERVER_TICK);
    }

    @Override
    public Data buildData() {
        ImmutableMap.Builder<String, TickData> builder = ImmutableMap.builder();
        for (Map.Entry<Object, PerTickStatistics> entry : perLevel.entrySet()) {
            builder.put(entry.getKey().toString(), new TickData(entry.getValue().getMean()));
        }
        return new ServerTickData(new TickData(overall.getMean()), builder.build());
    }

    @Override
    public void clear() {
        // Only the per-level data is dropped; the overall window keeps its samples.
        perLevel.clear();
    }

    public void serverTickPre() {
        serverStopwatch.start();
    }

    /**
     * Closes the tick of the server and of every level.
     */
    public void serverTickPost() {
        serverStopwatch.stop();
        // One sample per server tick, so overall's mean is the average server tick time over up to
        // 20 ticks.
        overall.addValue(serverStopwatch.getDelta());
        overall.tick();
        // Level windows close here rather than in onLevelTickPost, so each level gets exactly one
        // sample per server tick; a level that did not tick records 0.
        perLevel.values().forEach(PerTickStatistics::tick);
    }

    public void onLevelTickPre() {
        levelStopwatch.start();
    }

    public void onLevelTickPost(ILevel level) {
        levelStopwatch.stop();
        // addValue replaces the pending value, so a level ticked twice in one server tick keeps
        // only the later time.
        perLevel.computeIfAbsent(level.$$wailt$getIdentity(), e -> new PerTickStatistics(WINDOW)).addValue(levelStopwatch.getDelta());
    }
}
