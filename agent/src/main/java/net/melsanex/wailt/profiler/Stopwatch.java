package net.melsanex.wailt.profiler;

/**
 * Not thread-safe. It keeps only the last interval, and calling stop without a prior start
 * measures from time 0.
 */
public final class Stopwatch {

    private long startTime = 0;
    private long timeDelta = 0;

    /**
     * Starts tracking the time taken for an event.
     */
    public void start() {
        startTime = System.nanoTime();
    }

    /**
     * Stops tracking the time for an event.
     */
    public void stop() {
        // Measured in nanoseconds, using a monotonic clock rather than wall time.
        timeDelta = System.nanoTime() - startTime;
    }

    /**
     * Gets the latest time delta tracked.
     *
     * @return The latest time delta.
     */
    public long getDelta() {
        return timeDelta;
    }
}
