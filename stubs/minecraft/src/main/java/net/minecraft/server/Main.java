// Stand-in for Minecraft: starts the server on its own thread and hands it the console's lines.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Main {

    public static void main(String[] args) throws InterruptedException {
        MinecraftServer server = new MinecraftServer();
        Thread console = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (line.isBlank()) continue;
                    String command = line;
                    server.execute(() -> server.handleConsoleInput(command));
                }
            } catch (IOException ignored) {
            }
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        Thread thread = new Thread(server::runServer, "Server thread");
        thread.start();
        thread.join();
    }
}
