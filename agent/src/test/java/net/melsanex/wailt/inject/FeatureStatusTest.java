/*
 * Checks how profiler status follows the state of feature injections, using the shared static
 * Features and Profilers constants. The test changes states step by step, so each assertion
 * depends on the changes made before it.
 */
package net.melsanex.wailt.inject;

import net.melsanex.wailt.profiler.Profiler.Status;
import net.melsanex.wailt.profiler.Profilers;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * A profiler's status follows the injections of the feature that feeds it and of its dependencies.
 */
public class FeatureStatusTest {

    private static void setAll(Feature feature, Injection.State state) {
        // Sets every injection of each feature in flatDependencies. SERVER_TICK becoming AVAILABLE
        // below shows that this reaches ENTITY_TICK's dependencies too.
        feature.flatDependencies().flatMap(e -> e.injections.values()).forEach(e -> e.setState(state));
    }

    @Test
    public void statusFromInjectionStates() {
        // Before any state is set, SERVER_TICK is NOT_SUPPORTED while JVM is already AVAILABLE.
        assertEquals(Status.NOT_SUPPORTED, Profilers.SERVER_TICK.getStatus());
        assertEquals(Status.AVAILABLE, Profilers.JVM.getStatus());

        setAll(Features.ENTITY_TICK, Injection.State.UN_APPLIED);
        assertEquals(Status.UNAVAILABLE, Profilers.ENTITY_TICK.getStatus());
        setAll(Features.ENTITY_TICK, Injection.State.APPLIED);
        assertEquals(Status.AVAILABLE, Profilers.ENTITY_TICK.getStatus());
        assertEquals(Status.AVAILABLE, Profilers.SERVER_TICK.getStatus());
        assertEquals(Status.NOT_SUPPORTED, Profilers.BLOCK_ENTITY_TICK.getStatus());

        // A single failed injection makes SERVER_TICK and LEVEL_TICK unavailable. It turns the
        // three profilers checked below BROKEN, although their other injections stay APPLIED.
        Features.SERVER_TICK.injections.get("pre").setState(Injection.State.FAILED);
        assertFalse(Features.SERVER_TICK.isAvailable());
        assertFalse(Features.LEVEL_TICK.isAvailable());
        assertEquals(Status.BROKEN, Profilers.SERVER_TICK.getStatus());
        assertEquals(Status.BROKEN, Profilers.ENTITY_TICK.getStatus());
        assertEquals(Status.BROKEN, Profilers.ENTITY_COUNT.getStatus());
    }
}
