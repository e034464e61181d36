/*
 * Starts the API web server once on a free local port, backed by a fake server that Alice has
 * joined, and talks to it over HTTP and websockets. Setup writes a config file with a 200 ms
 * update interval and a serverStarted webhook. The webhook points at a small local HTTP server
 * whose calls are queued in HOOK_CALLS. HTTP requests go through get, which returns null when the
 * send fails. Websocket tests use WsClient and wait for packets by type. Server and config are
 * static and shared by all tests, so the access token is cleared after each one.
 */
package net.melsanex.wailt.web;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.melsanex.wailt.Fakes;
import net.melsanex.wailt.WailtConfig;
import net.melsanex.wailt.WsClient;
import net.melsanex.wailt.profiler.PlayerTracker;
import net.melsanex.wailt.profiler.Profilers;
import net.melsanex.wailt.profiler.ServerLifecycleTracker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The dashboard API as the agent starts it, with the test playing the instrumented server.
 */
public class ApiWebServerTest {

    /**
     * Static and shared: the fake player joins once during setup, and the HTTP, whois and player
     * tests reuse it.
     */
    private static final Fakes.Entity ALICE = Fakes.Entity.player("Alice");
    private static final Fakes.Server SERVER = new Fakes.Server();
    /**
     * Bounded at four; add throws once four calls are queued and not taken.
     */
    private static final BlockingQueue<String> HOOK_CALLS = new ArrayBlockingQueue<>(4);
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static int port;

    @BeforeAll
    public static void start(@TempDir Path dir) throws IOException, InterruptedException {
        // Port 0 lets the system pick a free port for the webhook receiver, which serves only
        // /ready.
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/ready", exchange -> {
            // Records the method and body as one string, which the server-started test compares
            // with the packet it received.
            HOOK_CALLS.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        hook.start();
        // Binding port 0 and closing again finds a free port for the API server to bind
        // afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path config = dir.resolve("config/wailt.json");
        Files.createDirectories(config.getParent());
        // Written in lenient JSON with unquoted keys, and only some fields are given, so loading
        // has to fill in the rest.
        Files.writeString(config, "{ updateInterval: 200, bindAddress: \"127.0.0.1\", bindPort: " + port + ",\n"
                + "profilers: { entity: { maxGroupByType: 3 }, blockEntity: { maxGroupByChunk: 4 } },\n"
                + "webHooks: { serverStarted: \"http://127.0.0.1:" + hook.getAddress().getPort() + "/ready\" } }");
        WailtConfig.loadConfig(config);
        WailtConfig loaded = WailtConfig.instance();
        assertEquals(200, loaded.updateInterval);
        assertEquals(3, loaded.profilers.entity.maxGroupByType);
        assertEquals(4, loaded.profilers.blockEntity.maxGroupByChunk);
        // maxGroupByChunk for entities is not in the file, so 20 is its default.
        assertEquals(20, loaded.profilers.entity.maxGroupByChunk);
        // Loading writes the config back in standard JSON with quoted keys, so the file now holds
        // "bindPort": port.
        assertTrue(Files.readString(config).contains("\"bindPort\": " + port));

        // Alice joins before the server starts, so list_players already includes her.
        SERVER.join(ALICE);
        ApiWebServer.start(SERVER);
        // start may return before the port accepts connections, so setup waits for the bind.
        awaitBind();
    }

    private static void awaitBind() throws InterruptedException {
        // Up to 100 tries, 50 ms apart (about five seconds). get returns null while the connection
        // is refused.
        for (int i = 0; i < 100 && get("/api/v1/list_players", null) == null; i++) {
            Thread.sleep(50);
        }
    }

    @AfterEach
    public void resetToken() {
        // Every test but accessToken expects open access, so the token is cleared after each test.
        WailtConfig.instance().accessToken = null;
    }

    private static HttpResponse<String> get(String path, String token) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).timeout(Duration.ofSeconds(10));
        // The token travels in an AccessToken header.
        if (token != null) request.header("AccessToken", token);
        try {
            return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException ex) {
            return null;
        }
    }

    private static WsClient connect(String path) {
        return new WsClient("ws://127.0.0.1:" + port + path);
    }

    @Test
    public void httpApi() {
        assertEquals("{\"players\":{\"" + ALICE.uuid() + "\":\"Alice\"}}", get("/api/v1/list_players", null).body());
        assertEquals("{\"name\":\"Alice\"}", get("/api/v1/whois?uuid=" + ALICE.uuid(), null).body());
        assertEquals("Server thread", SERVER.profileReader);
        // A uuid that does not parse gives 400. A well-formed but unknown one gives 404 with an
        // empty body. A missing parameter gives 400 with a JSON status message, and an unknown
        // endpoint also gives 400.
        assertEquals(400, get("/api/v1/whois?uuid=nobody", null).statusCode());
        HttpResponse<String> unknown = get("/api/v1/whois?uuid=" + UUID.randomUUID(), null);
        assertEquals(404, unknown.statusCode());
        assertEquals("", unknown.body());
        HttpResponse<String> missing = get("/api/v1/whois", null);
        assertEquals(400, missing.statusCode());
        assertEquals("Missing 'uuid' parameter.", JsonParser.parseString(missing.body()).getAsJsonObject().get("status").getAsString());
        assertEquals(400, get("/api/v1/nothing", null).statusCode());
    }

    @Test
    public void startsAgainAfterShutdown() throws InterruptedException {
        // After shutdown, start binds the same configured port again, and awaitBind waits until it
        // does.
        ApiWebServer.instance().orElseThrow().shutdown();
        ApiWebServer.start(SERVER);
        awaitBind();
        assertEquals(200, get("/api/v1/list_players", null).statusCode());
    }

    @Test
    public void accessToken() throws InterruptedException {
        WailtConfig.instance().accessToken = "secret";
        // HTTP gives 401 with no header or a wrong token, and 200 with the right one.
        assertEquals(401, get("/api/v1/list_players", null).statusCode());
        assertEquals(401, get("/api/v1/list_players", "wrong").statusCode());
        assertEquals(200, get("/api/v1/list_players", "secret").statusCode());

        try (WsClient ws = connect("/ws")) {
            ws.send("{\"type\":\"echo\",\"data\":\"x\"}");
            // Before login, the echo is answered with auth_required instead of being handled.
            ws.await("auth_required");
            ws.send("{\"type\":\"login\"}");
            // Every login reply has type login; only its message tells missing, invalid and
            // accepted tokens apart.
            assertEquals("Missing 'token' field", ws.await("login").get("message").getAsString());
            ws.send("{\"type\":\"login\",\"token\":\"wrong\"}");
            assertEquals("Invalid token", ws.await("login").get("message").getAsString());
            ws.send("{\"type\":\"login\",\"token\":\"secret\"}");
            assertEquals("Authenticated", ws.await("login").get("message").getAsString());
            ws.send("{\"type\":\"echo\",\"data\":\"x\"}");
            assertEquals("x", ws.await("echo").get("data").getAsString());
            // Once logged in, the client also receives the periodic stats.
            ws.await("stats");
        }
    }

    @Test
    public void websocketPackets() throws InterruptedException {
        // Both /ws and /v1 accept websocket clients.
        for (String path : new String[] { "/ws", "/v1" }) {
            try (WsClient ws = connect(path)) {
                ws.send("{\"type\":\"echo\",\"data\":\"" + path + "\"}");
                assertEquals(path, ws.await("echo").get("data").getAsString());
            }
        }
        try (WsClient ws = connect("/ws")) {
            ws.send("{\"type\":\"available_profilers\"}");
            JsonObject available = ws.await("available_profilers");
            // One entry per profiler. Index 3 is entity_tick, marked onDemand.
            assertEquals(Profilers.getAllProfilers().size(), available.getAsJsonArray("profilers").size());
            assertEquals("{\"name\":\"entity_tick\",\"onDemand\":true}", available.getAsJsonArray("profilers").get(3).toString());
            ws.send("{\"type\":\"profilers_status\"}");
            JsonObject entry = ws.await("profilers_status").getAsJsonArray("profilers").get(0).getAsJsonObject();
            assertEquals("server_tick", entry.get("name").getAsString());
            assertEquals("NOT_SUPPORTED", entry.get("status").getAsString());

            ws.send("{\"type\":\"whois\",\"uuid\":\"" + ALICE.uuid() + "\"}");
            assertEquals("Alice", ws.await("whois").get("name").getAsString());
            assertEquals("Server thread", SERVER.profileReader);
            String stranger = UUID.randomUUID().toString();
            ws.send("{\"type\":\"whois\",\"uuid\":\"" + stranger + "\"}");
            // Over the websocket an unknown uuid still gets a reply, with the uuid itself as the
            // name, unlike the HTTP 404.
            assertEquals(stranger, ws.await("whois").get("name").getAsString());
            ws.send("{\"type\":\"list_players\"}");
            // The reply type is players, not list_players.
            assertEquals("Alice", ws.await("players").getAsJsonObject("players").get(ALICE.uuid().toString()).getAsString());

            // A packet without a type, or of an unknown type, is dropped and the connection stays.
            ws.send("{\"data\":\"x\"}");
            ws.send("{\"type\":\"nothing\"}");
            ws.send("{\"type\":\"echo\",\"data\":\"still here\"}");
            assertEquals("still here", ws.await("echo").get("data").getAsString());
        }
    }

    @Test
    public void statsWithTheDefaultsEveryInterval() throws InterruptedException {
        try (WsClient ws = connect("/ws")) {
            // Timestamps are in nanoseconds. With updateInterval 200, two consecutive stats
            // packets must lie between 150 and 400 ms apart.
            long first = ws.await("stats").get("timestamp").getAsLong();
            JsonObject stats = ws.await("stats");
            long interval = TimeUnit.NANOSECONDS.toMillis(stats.get("timestamp").getAsLong() - first);
            assertTrue(interval >= 150 && interval < 400, "interval " + interval);
            // Without an enable request, stats carry only these four default profilers, in this
            // order.
            assertEquals("[server_tick, entity_count, jvm, linux_proc]", stats.getAsJsonObject("data").keySet().toString());
        }
    }

    @Test
    public void onDemandProfilersCountedAcrossClients() throws InterruptedException {
        try (WsClient first = connect("/ws"); WsClient second = connect("/v1")) {
            first.send("{\"type\":\"enable_profilers\",\"profilers\":[\"entity_tick\"]}");
            second.send("{\"type\":\"enable_profilers\",\"profilers\":[\"entity_tick\"]}");
            // Clearing drops the stats sent before the enables, so the awaited packet comes after
            // them.
            first.clear();
            assertTrue(first.await("stats").getAsJsonObject("data").has("entity_tick"));
            assertTrue(Profilers.ENTITY_TICK.isEnabled());

            // Profilers are counted per client: first's disable leaves entity_tick on while second
            // still has it enabled.
            first.send("{\"type\":\"disable_profilers\",\"profilers\":[\"entity_tick\"]}");
            first.send("{\"type\":\"echo\"}");
            // Waiting for the echo reply makes the check below run after the disable packet was
            // sent and answered.
            first.await("echo");
            assertTrue(Profilers.ENTITY_TICK.isEnabled());
            // Aborting second's socket releases its enable, and entity_tick turns off within about
            // two seconds (100 tries of 20 ms).
            second.socket.abort();
            for (int i = 0; i < 100 && Profilers.ENTITY_TICK.isEnabled(); i++) {
                Thread.sleep(20);
            }
            assertFalse(Profilers.ENTITY_TICK.isEnabled());

            // An empty list disables all of this client's profilers, or enables the defaults.
            first.send("{\"type\":\"enable_profilers\",\"profilers\":[\"entity_tick\"]}");
            first.send("{\"type\":\"disable_profilers\",\"profilers\":[]}");
            first.send("{\"type\":\"echo\"}");
            first.await("echo");
            assertFalse(Profilers.ENTITY_TICK.isEnabled());
            // An empty enable list brings back the four defaults; clearing first makes the awaited
            // stats come after it.
            first.send("{\"type\":\"enable_profilers\",\"profilers\":[]}");
            first.clear();
            assertEquals("[server_tick, entity_count, jvm, linux_proc]", first.await("stats").getAsJsonObject("data").keySet().toString());
        }
    }

    @Test
    public void playerJoinAndLeave() throws InterruptedException {
        try (WsClient ws = connect("/ws")) {
            // Waiting for stats first shows the connection is open before the event is fired.
            ws.await("stats");
            PlayerTracker.INSTANCE.onJoin(ALICE);
            assertEquals(ALICE.uuid().toString(), ws.await("player_join").get("player").getAsString());
            PlayerTracker.INSTANCE.onLeave(ALICE);
            assertEquals(ALICE.uuid().toString(), ws.await("player_leave").get("player").getAsString());
        }
    }

    @Test
    public void serverStartedToClientsAndWebHook() throws InterruptedException {
        try (WsClient ws = connect("/ws")) {
            ws.await("stats");
            ServerLifecycleTracker.INSTANCE.onServerStarted();
            JsonObject started = ws.await("server_started");
            // workingDirectory is the JVM's current directory, made absolute and normalized.
            assertEquals(Paths.get(".").toAbsolutePath().normalize().toString(), started.get("workingDirectory").getAsString());
            assertTrue(started.has("detections"));
            String call = HOOK_CALLS.poll(5, TimeUnit.SECONDS);
            // The webhook receives a PUT whose body is the same compact JSON as the server_started
            // packet. poll waits up to five seconds for it.
            assertEquals("PUT " + started, call);
        }
    }
}
