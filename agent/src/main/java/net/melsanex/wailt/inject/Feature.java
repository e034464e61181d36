/*
 * Models a named capability as a node in a dependency graph, where availability depends on both
 * the parent features and this feature's own bytecode injections. The constructor links the node
 * into the graph: it registers itself as a dependant of each dependency and points each injection
 * back at itself. Injections then call updateAvailability when their state changes, and each
 * recomputation notifies the dependants, so the change ripples down to every feature built on top.
 */
package net.melsanex.wailt.inject;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.melsanex.wailt.repack.net.covers1624.quack.collection.FastStream;
import net.melsanex.wailt.repack.org.slf4j.Logger;
import net.melsanex.wailt.repack.org.slf4j.LoggerFactory;

public final class Feature implements FeatureListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(Feature.class);

    public final String name;
    private final List<Feature> dependencies;
    public final Map<String, Injection> injections;

    private boolean isAvailable = false;

    private final List<FeatureListener> dependants = new LinkedList<>();

    public Feature(String name, List<Feature> dependencies, List<Injection> injections) {
        this.name = name;
        this.dependencies = dependencies;
        this.injections = FastStream.of(injections).toImmutableMap(e -> e.name, e -> e);
        for (Feature dependency : dependencies) {
            dependency.dependants.add(this);
        }
        for (Injection injection : injections) {
            injection.feature = this;
        }
        updateAvailability();
    }

    @Override
    public void onFeatureChanged() {
        updateAvailability();
    }

    public void addFeatureListener(FeatureListener listener) {
        dependants.add(listener);
    }

    void updateAvailability() {
        // True only when every dependency is available and every injection is APPLIED. With no
        // dependencies and no injections, both allMatch calls see empty streams and the result is
        // true.
        boolean available =
                dependencies
                        .stream()
                        .allMatch(e -> e.isAvailable)
                        &&
                        injections.values().stream().allMatch(e -> e.state == Injection.State.APPLIED);
        boolean prev = isAvailable;
        isAvailable = available;
        if (prev != available) {
            LOGGER.debug("Feature {} availability changed to {}", name, available);
        }
        // Dependants are notified even when the value did not change, so each call recomputes the
        // whole downstream chain.
        for (FeatureListener dependant : dependants) {
            dependant.onFeatureChanged();
        }
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public FastStream<Feature> flatDependencies() {
        // Yields this feature first, then a depth-first walk of each dependency, and shared
        // ancestors are not merged. For example, LEVEL_TICK reaches LIFECYCLE_HOOKS both directly
        // and through SERVER_TICK, so it appears twice.
        return FastStream.of(this)
                .concat(FastStream.of(dependencies).flatMap(Feature::flatDependencies));
    }
}
