package net.melsanex.wailt.web.data.outbound;

import java.util.Map;

/**
 * Represents a list of players in the form of a {@code Map<UUID, String>}
 * <p>
 * UUID to data
 */
public class ListPlayersOut extends JsonPacketOut {

    /**
     * Keyed by UUID string, despite the class comment naming UUID; the map is held, not copied.
     */
    private final Map<String, String> players;

    public ListPlayersOut(Map<String, String> players) {
        super("players");
        this.players = players;
    }
}
