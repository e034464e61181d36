package net.melsanex.wailt.profiler;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.melsanex.wailt.api.IPlayer;
import net.melsanex.wailt.web.ApiWebServer;
import net.melsanex.wailt.web.data.outbound.PlayerJoin;
import net.melsanex.wailt.web.data.outbound.PlayerLeave;

/**
 * Tracks the players online and tells the websocket clients when one joins or leaves.
 */
public class PlayerTracker {

    /**
     * The single shared instance; the private constructor prevents any other.
     */
    public static final PlayerTracker INSTANCE = new PlayerTracker();

    private final Set<UUID> players = new HashSet<>();

    private PlayerTracker() {
    }

    public void onJoin(IPlayer player) {
        // The set keeps each UUID once, so a repeated join is stored once but still announced to
        // clients again.
        players.add(player.$$wailt$getUUID());
        // Nothing is sent while no web server instance is present.
        ApiWebServer.instance().ifPresent(e -> e.sendToClients(new PlayerJoin(player.$$wailt$getUUID().toString())));
    }

    public void onLeave(IPlayer player) {
        players.remove(player.$$wailt$getUUID());
        ApiWebServer.instance().ifPresent(e -> e.sendToClients(new PlayerLeave(player.$$wailt$getUUID().toString())));
    }

    public void reset() {
        players.clear();
    }
}
