package net.melsanex.wailt.profiler;

import net.melsanex.wailt.web.data.Data;

public interface Profiler {

    /**
     * Called on Server/Client boot.
     */
    default void onStartup() {}

    /**
     * Clears all collected data.
     */
    default void clear() {}

    /**
     * The ID of this profiler.
     *
     * @return The ID.
     */
    String getName();

    /**
     * Is this profiler an on-demand scanning profiler?
     * <p>
     * If so, the Dashboard will not poll it for data,
     * and instead will show links for on-demand triggers
     * to display the data needed.
     *
     * @return Is an on-demand profiler.
     */
    boolean isOnDemand();

    /**
     * Whether data collection is currently active; collecting hooks return early when it is false.
     */
    boolean isEnabled();

    /**
     * Enable this profiler.
     */
    void enable();

    /**
     * Disable this profiler.
     */
    void disable();

    /**
     * Generates data wrapped up in a {@link Data} for transport.
     * This method should not throw, and should leave
     * the profiler in a usable state.
     */
    Data buildData();

    /**
     * Availability of this profiler on the current platform, which is separate from whether it is
     * enabled.
     */
    Status getStatus();

    enum Status {
        NOT_SUPPORTED, // The profiler is not currently supported on this platform.
        UNAVAILABLE, // The profiler is not currently available.
        AVAILABLE,
        /**
         * This state is terminal: a profiler in BROKEN should not be enabled or polled again.
         */
        BROKEN // An error occurred and the profiler must no longer be used.
    }
}
