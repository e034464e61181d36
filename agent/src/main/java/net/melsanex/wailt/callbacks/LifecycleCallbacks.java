package net.melsanex.wailt.callbacks;

import java.nio.file.Paths;

import net.melsanex.wailt.WailtConfig;
import net.melsanex.wailt.api.IMinecraftServer;
import net.melsanex.wailt.profiler.Profilers;
import net.melsanex.wailt.profiler.ServerLifecycleTracker;
import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.web.ApiWebServer;

/**
 * Server lifecycle hooks; SERVER stays null until onServerStarting runs.
 */
public class LifecycleCallbacks {
    @Nullable
    public static IMinecraftServer SERVER;

    /**
     * Stores the server for later use; it is not cleared on stopping. The config loads before the
     * web server starts; its path is resolved against the working directory.
     */
    public static void onServerStarting(IMinecraftServer server) {
        SERVER = server;
        WailtConfig.loadConfig(Paths.get("config/wailt.json"));
        ApiWebServer.start(server);
    }

    public static void onServerStopping() {
        ApiWebServer.instance().ifPresent(ApiWebServer::shutdown);
        Profilers.onServerStopping();
    }

    public static void onServerStarted() {
        ServerLifecycleTracker.INSTANCE.onServerStarted();
    }
}
