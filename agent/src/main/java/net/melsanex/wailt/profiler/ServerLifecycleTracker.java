/*
 * Builds a ServerStarted event when the server has started, from the normalised absolute working
 * directory and the recorded detections. The event is pushed to connected dashboard clients if the
 * API web server exists, then handed to the web-hook poster.
 */
package net.melsanex.wailt.profiler;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.melsanex.wailt.WhyAmILaggingTho;
import net.melsanex.wailt.web.ApiWebServer;
import net.melsanex.wailt.web.data.outbound.ServerStarted;

public class ServerLifecycleTracker {

    public static ServerLifecycleTracker INSTANCE = new ServerLifecycleTracker();

    private ServerLifecycleTracker() {
    }

    public void onServerStarted() {
        Path workingDirectory = Paths.get(".").toAbsolutePath().normalize();
        ServerStarted event = new ServerStarted(workingDirectory, WhyAmILaggingTho.VD_DETECTIONS);
        ApiWebServer.instance().ifPresent(e -> e.sendToClients(event));
        WebHooks.postServerStarted(event);
    }
}
