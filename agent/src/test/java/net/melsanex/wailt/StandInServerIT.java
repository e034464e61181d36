package net.melsanex.wailt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Writer;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the packaged stand-in server with the packaged agent, as a user would.
 */
public class StandInServerIT {

    private static final String ALICE = "10920508-d5d8-3eed-93d2-92f193afe7d7";

    @Test
    public void agentProfilesTheStandInServer(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("server.log");
        // Uses the test's own JVM. The build must set the system properties wailt.jar and
        // server.jar.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + Paths.get(System.getProperty("wailt.jar")).toAbsolutePath(),
                "-jar", Paths.get(System.getProperty("server.jar")).toAbsolutePath().toString())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try (Writer console = process.outputWriter(StandardCharsets.UTF_8)) {
            // Startup is complete only once the agent's web port accepts connections.
            awaitPort(true);
            // The agent writes its config file relative to the server's working directory at
            // startup.
            assertTrue(Files.exists(dir.resolve("config/wailt.json")));
            command(console, "join Alice");
            command(console, "summon zombie 37 64 -1 the_nether");
            command(console, "drop diamond -5 64 20");
            command(console, "setblock furnace 3 64 3 the_nether");

            HttpClient http = HttpClient.newHttpClient();
            // Gives the console commands time to take effect before the player list is read.
            Thread.sleep(500);
            String players = http.send(HttpRequest.newBuilder(URI.create("http://localhost:14001/api/v1/list_players")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            // An exact string match, so key order and whitespace in the JSON matter.
            assertEquals("{\"players\":{\"" + ALICE + "\":\"Alice\"}}", players);

            try (WsClient ws = new WsClient("ws://localhost:14001/ws")) {
                ws.send("{\"type\":\"list_players\"}");
                assertEquals("Alice", ws.await("players").getAsJsonObject("players").get(ALICE).getAsString());

                ws.send("{\"type\":\"profilers_status\"}");
                for (JsonElement profiler : ws.await("profilers_status").getAsJsonArray("profilers")) {
                    // Every profiler must report AVAILABLE. The failure message includes that
                    // profiler's JSON.
                    assertEquals("AVAILABLE", profiler.getAsJsonObject().get("status").getAsString(), profiler.toString());
                }

                // The first stats packet is discarded, and assertions use the second.
                ws.await("stats");
                JsonObject data = ws.await("stats").getAsJsonObject("data");
                JsonObject perLevel = data.getAsJsonObject("server_tick").getAsJsonObject("perLevel");
                // Both levels must report 20 tps, including the nether used by the summon and
                // setblock commands.
                assertEquals(20, perLevel.getAsJsonObject("minecraft:overworld").get("tps").getAsDouble());
                assertEquals(20, perLevel.getAsJsonObject("minecraft:the_nether").get("tps").getAsDouble());
                JsonObject counts = data.getAsJsonObject("entity_count").getAsJsonObject("totals");
                // Overworld counts Alice plus the dropped diamond, giving 2. Nether counts only
                // the zombie, giving 1. The furnace is a block entity and is not counted.
                assertEquals(2, counts.get("minecraft:overworld").getAsDouble());
                assertEquals(1, counts.get("minecraft:the_nether").getAsDouble());
            }
            command(console, "stop");
            // The stop command must end the process within 20 seconds, or the test fails.
            assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        } finally {
            // Always runs, so a failed assertion never leaves the server process behind.
            process.destroyForcibly();
        }
        // Waits until the process has released port 14001.
        awaitPort(false);
        String out = Files.readString(log);
        // Any class the agent failed to transform shows up in the log and fails the test.
        assertFalse(out.contains("Failed to transform"), out);
    }

    private static void command(Writer console, String line) throws IOException {
        console.write(line + "\n");
        console.flush();
    }

    private static void awaitPort(boolean open) throws InterruptedException {
        // 200 attempts 100 ms apart gives about 20 seconds before giving up.
        for (int i = 0; i < 200; i++) {
            // A successful connect means the port is open.
            try (Socket ignored = new Socket("localhost", 14001)) {
                if (open) return;
            } catch (IOException ex) {
                if (!open) return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Port 14001 did not " + (open ? "open" : "close"));
    }
}
