/*
 * Outbound packet of type "player_leave" that names one player as a string.
 */
package net.melsanex.wailt.web.data.outbound;

public class PlayerLeave extends JsonPacketOut {

    public final String player;

    public PlayerLeave(String player) {
        super("player_leave");
        this.player = player;
    }
}
