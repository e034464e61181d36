package net.melsanex.wailt.profiler;

/**
 * Each thread gets its own Stopwatch, so starts and stops on different threads don't overwrite
 * each other.
 */
public final class ThreadedStopwatch {

    private final ThreadLocal<Stopwatch> stopwatches = ThreadLocal.withInitial(Stopwatch::new);

    /**
     * Starts tracking the time taken for an event.
     */
    public void start() {
        stopwatches.get().start();
    }

    /**
     * Stops tracking the time for an event.
     */
    public void stop() {
        stopwatches.get().stop();
    }

    /**
     * Gets the latest time delta tracked.
     *
     * @return The latest time delta.
     */
    public long getDelta() {
        return stopwatches.get().getDelta();
    }
}
