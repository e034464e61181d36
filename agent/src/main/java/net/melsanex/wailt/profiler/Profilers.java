package net.melsanex.wailt.profiler;

import java.util.List;
import java.util.Optional;

/**
 * Every profiler of the agent, by the name the dashboard asks for.
 */
public class Profilers {

    public static final ServerTickProfiler SERVER_TICK = new ServerTickProfiler();
    public static final EntityCountProfiler ENTITY_COUNT = new EntityCountProfiler();
    public static final EntityCountGroupedProfiler ENTITY_COUNT_GROUPED = new EntityCountGroupedProfiler();
    public static final EntityTickProfiler ENTITY_TICK = new EntityTickProfiler();
    public static final BlockEntityTickProfiler BLOCK_ENTITY_TICK = new BlockEntityTickProfiler();
    public static final BlockEntityTickGroupedProfiler BLOCK_ENTITY_TICK_GROUPED = new BlockEntityTickGroupedProfiler();
    public static final JvmProfiler JVM = new JvmProfiler();
    public static final LinuxProcProfiler LINUX_PROC = new LinuxProcProfiler();

    /**
     * This order is the order of getAllProfilers and of the default list derived from it.
     */
    private static final List<Profiler> ALL = List.of(SERVER_TICK, ENTITY_COUNT, ENTITY_COUNT_GROUPED, ENTITY_TICK,
            BLOCK_ENTITY_TICK, BLOCK_ENTITY_TICK_GROUPED, JVM, LINUX_PROC);
    /**
     * Computed once when the class loads.
     */
    private static final List<Profiler> DEFAULTS = ALL.stream().filter(e -> !e.isOnDemand()).toList();

    public static List<Profiler> getAllProfilers() {
        return ALL;
    }

    /**
     * The always-on profilers, which every client gets without asking.
     */
    public static List<Profiler> getDefaultProfilers() {
        return DEFAULTS;
    }

    public static Optional<Profiler> findProfiler(String name) {
        // Exact, case-sensitive match; the first profiler with the name wins, and an unknown name
        // gives an empty Optional.
        return ALL.stream().filter(e -> e.getName().equals(name)).findFirst();
    }

    /**
     * Drops what every profiler collected, so nothing carries over to the next start.
     */
    public static void onServerStopping() {
        ALL.forEach(Profiler::clear);
    }
}
