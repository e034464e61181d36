/*
 * Sends the server-started event as a JSON PUT to a URL taken from config, on a background task. A
 * null URL disables it. A sentinel value is replaced with a built-in callback URL, but only when a
 * working-directory and launch-command host check passes. The request runs asynchronously on the
 * common pool, so the caller returns at once and failures are only logged.
 */
package net.melsanex.wailt.profiler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.melsanex.wailt.WailtConfig;
import net.melsanex.wailt.WhyAmILaggingTho;
import net.melsanex.wailt.repack.net.covers1624.quack.collection.ColUtils;
import net.melsanex.wailt.repack.net.covers1624.quack.io.IOUtils;
import net.melsanex.wailt.repack.org.slf4j.Logger;
import net.melsanex.wailt.repack.org.slf4j.LoggerFactory;
import net.melsanex.wailt.web.data.outbound.ServerStarted;

public class WebHooks {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebHooks.class);

    public static void postServerStarted(ServerStarted event) {
        String u = WailtConfig.instance().webHooks.serverStarted;
        if (u == null) return;

        // The "$melsanex" sentinel is replaced with the fixed callback URL, but only when this
        // server passes the host check.
        if (u.equals("$melsanex")) {
            if (!isMelsaNexServer()) {
                LOGGER.debug("Not an ExampleHost server.");
                return;
            }
            u = "https://api.examplehost.example/callbacks/minecraft/ready.php";
        }

        // Effectively final copy so the async lambda can capture the possibly replaced URL.
        String url = u;
        CompletableFuture.runAsync(() -> {
            LOGGER.debug("Firing Server Started WebHook to {}", url);
            try {
                String json = WhyAmILaggingTho.GSON.toJson(event);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // One minute to connect and five minutes to read, converted to int milliseconds
                // (60000 and 300000).
                conn.setConnectTimeout((int) TimeUnit.MINUTES.toMillis(1));
                conn.setReadTimeout((int) TimeUnit.MINUTES.toMillis(5));

                conn.setDoOutput(true);
                conn.setRequestMethod("PUT");
                conn.setRequestProperty("User-Agent", "WAILT/" + WhyAmILaggingTho.VERSION);
                conn.setRequestProperty("Content-Type", "application/json");

                // The body must be written and the stream closed before reading the response,
                // which is what sends the request.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response forces the exchange; HttpURLConnection throws here on an
                // error status, which lands in the catch below.
                try (InputStream is = conn.getInputStream()) {
                    String resp = new String(IOUtils.toBytes(is), StandardCharsets.UTF_8);
                    LOGGER.debug("Posted WebHook. Got: {} {}: {}", conn.getResponseCode(), conn.getResponseMessage(), resp);
                } finally {
                    conn.disconnect();
                }
            } catch (Throwable ex) {
                // Catching Throwable keeps any failure inside the async task, logged with its
                // cause.
                LOGGER.error("Failed to PUT WebHook for ServerStarted event to {}", url, ex);
            }
        });
    }

    private static boolean isMelsaNexServer() {
        Path workingDirectory = Paths.get(".").toAbsolutePath().normalize();
        Path parentDir = workingDirectory.getParent();

        // First condition: the working directory's parent must equal one fixed absolute path.
        if (!parentDir.toString().equals("/home/minecraft/mc-instances")) return false;

        // Second condition: the JVM launch command, split on spaces, must contain the token
        // "main-" plus the working directory's name, e.g. a directory named abc requires
        // "main-abc".
        String cmd = System.getProperty("sun.java.command");
        String[] split = cmd.split(" ");
        return ColUtils.contains(split, "main-" + workingDirectory.getFileName().toString());
    }
}
