/*
 * Base class for profilers that holds a name, an on-demand flag and an optional feature. getStatus
 * works out availability from that feature's injection states. An on-demand profiler counts its
 * enables: each enable adds one, each disable takes one away, and the last disable clears the
 * collected data. A profiler that is not on demand is always enabled and ignores both calls.
 */
package net.melsanex.wailt.profiler;

import net.melsanex.wailt.inject.Feature;
import net.melsanex.wailt.inject.Injection;
import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.web.ApiWebServer;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractProfiler implements Profiler
{
    private static final Logger LOGGER = LogManager.getLogger();

    protected final String name;
    protected final boolean onDemand;
    /**
     * The feature whose hooks feed this profiler; null when it needs none.
     */
    @Nullable
    protected final Feature feature;

    /**
     * Number of enable calls not yet matched by a disable; only changes for on-demand profilers
     * and must never go below zero.
     */
    private int enableCount = 0;

    protected AbstractProfiler(String name, boolean onDemand) {
        this(name, onDemand, null);
    }

    protected AbstractProfiler(String name, boolean onDemand, @Nullable Feature feature) {
        this.name = name;
        this.onDemand = onDemand;
        this.feature = feature;
    }

    /**
     * An injection that FAILED makes the profiler BROKEN, one that is NOT_SUPPORTED makes it
     * NOT_SUPPORTED; otherwise it waits, UNAVAILABLE, for its hooks to apply.
     */
    @Override
    public Status getStatus() {
        // With no feature, or an available one, the injection states are not inspected.
        if (feature == null || feature.isAvailable()) return Status.AVAILABLE;
        // Collects the state of every injection across the feature and its flattened dependencies
        // into one list.
        List<Injection.State> states = feature.flatDependencies()
                .flatMap(e -> e.injections.values())
                .map(e -> e.state)
                .toList();
        // FAILED is checked first, so it wins when both FAILED and NOT_SUPPORTED are present.
        if (states.contains(Injection.State.FAILED)) return Status.BROKEN;
        if (states.contains(Injection.State.NOT_SUPPORTED)) return Status.NOT_SUPPORTED;
        return Status.UNAVAILABLE;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final boolean isOnDemand() {
        return this.onDemand;
    }

    @Override
    public final boolean isEnabled() {
        // An on-demand profiler stays enabled while at least one enable is outstanding.
        return !this.onDemand || this.enableCount != 0;
    }

    @Override
    public final void enable() {
        if (!this.onDemand) {
            return;
        }
        assert this.enableCount >= 0;
        // Logs only on the 0 to 1 step, so nested enables log once.
        if (ApiWebServer.ASSERTIONS_ENABLED && this.enableCount == 0) {
            LOGGER.info("Enabling On-Demand profiler: {}", this.name);
        }
        this.enableCount++;
    }

    @Override
    public final void disable() {
        if (!this.onDemand) {
            return;
        }
        assert this.enableCount > 0;
        // Only the disable that brings the count to zero clears the data: enable, enable, disable
        // leaves the count at 1 and keeps everything.
        if (--this.enableCount == 0) {
            if (ApiWebServer.ASSERTIONS_ENABLED) {
                LOGGER.info("Disabling On-Demand profiler: {}", this.name);
            }
            this.clear();
        }
    }
}
