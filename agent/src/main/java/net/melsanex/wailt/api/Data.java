package net.melsanex.wailt.api;

/**
 * Represents a response {@link Data} object for a given
 * {@link Profiler}'s collected data.
 */
public interface Data extends net.melsanex.wailt.web.data.Data {
}
