/*
 * Answers an HTTP API request with a map from each online player's UUID string to that player's
 * profile name. The request runs on the server's sync thread, because requiresMainSync returns
 * true. The map is wrapped in Response and sent as JSON.
 */
package net.melsanex.wailt.web.api;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import net.melsanex.wailt.api.Data;
import net.melsanex.wailt.api.IMinecraftServer;
import net.melsanex.wailt.api.IPlayer;

public class ListPlayers implements ApiRequestHandler {

    @Override
    public boolean requiresMainSync() {
        return true;
    }

    @Override
    public void handleRequest(RequestContext ctx, IMinecraftServer server) {
        ImmutableMap.Builder<String, String> players = ImmutableMap.builder();
        for (IPlayer player : server.$$wailt$getPlayers()) {
            // Guava's ImmutableMap builder throws IllegalArgumentException from build() if the
            // same UUID key is put twice.
            players.put(player.$$wailt$getUUID().toString(), player.$$wailt$getProfile().$$wailt$getName());
        }
        ctx.ok(new Response(players.build()));
    }

    private static class Response implements Data {

        public final Map<String, String> players;

        private Response(Map<String, String> players) {
            this.players = players;
        }
    }
}
