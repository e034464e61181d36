/*
 * Callback a Feature invokes on each listener whenever it recomputes its availability.
 */
package net.melsanex.wailt.inject;

public interface FeatureListener {

    void onFeatureChanged();
}
