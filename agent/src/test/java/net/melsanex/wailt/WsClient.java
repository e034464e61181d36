/*
 * Connects a websocket and collects each complete text message, parsed as a JSON object, into a
 * queue that test threads read. The listener's onText joins fragments until the last one, then
 * adds the object while holding the queue's lock. await scans the same queue under that lock,
 * removes and returns the oldest packet of the wanted type, and retries every 20 ms until a
 * five-second deadline. clear empties the queue, and close aborts the socket.
 */
package net.melsanex.wailt;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a websocket client that keeps every JSON packet it receives.
 */
public class WsClient implements WebSocket.Listener, AutoCloseable {

    private final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
    /**
     * Holds the fragments of the message now arriving. Only onText touches it, and it is emptied
     * after each complete message.
     */
    private final StringBuilder partial = new StringBuilder();
    public final WebSocket socket;

    public WsClient(HttpClient client, String uri) {
        socket = client.newWebSocketBuilder().buildAsync(URI.create(uri), this).join();
    }

    public WsClient(String uri) {
        this(HttpClient.newHttpClient(), uri);
    }

    public void send(String json) {
        socket.sendText(json, true).join();
    }

    /**
     * The first packet of the given type within five seconds; packets of other types are kept.
     */
    public JsonObject await(String type) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (System.nanoTime() < end) {
            synchronized (received) {
                // The scan goes in arrival order, so the oldest match wins. Packets of other types
                // stay for later awaits.
                for (Iterator<JsonObject> it = received.iterator(); it.hasNext(); ) {
                    JsonObject packet = it.next();
                    if (packet.get("type").getAsString().equals(type)) {
                        it.remove();
                        return packet;
                    }
                }
            }
            // The sleep happens outside the lock, so onText can add packets between scans.
            Thread.sleep(20);
        }
        throw new AssertionError("No '" + type + "' packet; got " + received);
    }

    /**
     * Forgets what was received so far.
     */
    public void clear() {
        synchronized (received) {
            received.clear();
        }
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        partial.append(data);
        if (last) {
            synchronized (received) {
                received.add(JsonParser.parseString(partial.toString()).getAsJsonObject());
            }
            partial.setLength(0);
        }
        // The JDK websocket delivers only as many messages as have been requested. Without this
        // call, no further packets would arrive.
        webSocket.request(1);
        // Null signals that the data may be reused at once; its characters were already appended
        // to partial.
        return null;
    }

    @Override
    public void close() {
        socket.abort();
    }
}
