package net.melsanex.wailt.api;

/**
 * Represents a profiler module, providing functionality
 * that collects data about the server/client runtime.
 * <p>
 * A profiler should subscribe to whatever API's it requires to
 * obtain samples. The intention being that, only subscribing to the
 * callbacks you need means only a small overhead is introduced when the
 * profiler is disabled.
 */
public interface Profiler {

    /**
     * Called on startup.
     * <p>
     * From here you can subscribe to various callbacks.
     */
    default void onStartup() {
    }

    /**
     * Get the name of this profiler.
     * <p>
     * This name is used as the identifier for the profiler.
     * <p>
     * It's also recommended to follow the format: snake_case
     *
     * @return The name of this profiler.
     */
    String getName();

    /**
     * Returns true if this profiler is a on-demand profiler.
     * An on-demand profiler is one that doesn't do any work
     * in the background, and simply responds to requests.
     *
     * @return True to indicate this is an on demand profiler.
     */
    boolean isOnDemand();

    /**
     * Returns true if this profiler is currently enabled.
     *
     * @return True if enabled.
     */
    boolean isEnabled();

    /**
     * Enable this profiler.
     * <p>
     * This call should immediately put this profiler in an
     * enabled state, ready to collect data.
     */
    void enable();

    /**
     * Disable this profiler.
     * <p>
     * This call should immediately cease all data collection
     * and return to the disabled state.
     */
    void disable();

    /**
     * Called to clear whatever data this profiler has collected
     * in its current state.
     */
    default void clear() {
    }

    /**
     * Called to build a new data object to represent the
     * current state of this profiler in it's current configuration
     * and state.
     *
     * @return The data object.
     */
    Data buildData();
}
