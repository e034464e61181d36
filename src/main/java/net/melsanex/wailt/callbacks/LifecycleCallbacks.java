package net.melsanex.wailt.callbacks;

import net.melsanex.wailt.api.IMinecraftServer;
import net.melsanex.wailt.profiler.Profilers;
import net.melsanex.wailt.profiler.ServerLifecycleTracker;
import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;

/**
 * Server lifecycle hooks; SERVER stays null until onServerStarting runs.
 */
public class LifecycleCallbacks {
    @Nullable
    public static IMinecraftServer SERVER;

    /**
     * Stores the server for later use; it is not cleared on stopping.
     */
    public static void onServerStarting(IMinecraftServer server) {
        SERVER = server;
    }

    public static void onServerStopping() {
        Profilers.onServerStopping();
    }

    public static void onServerStarted() {
        ServerLifecycleTracker.INSTANCE.onServerStarted();
    }
}
