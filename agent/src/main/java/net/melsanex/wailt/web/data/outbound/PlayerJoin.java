/*
 * Outbound packet of type "player_join" that names one player as a string.
 */
package net.melsanex.wailt.web.data.outbound;

public class PlayerJoin extends JsonPacketOut {

    public final String player;

    public PlayerJoin(String player) {
        super("player_join");
        this.player = player;
    }
}
