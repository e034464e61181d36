/*
 * Forwards player join and leave events to the shared player tracker, passing the player
 * unchanged.
 */
package net.melsanex.wailt.callbacks;

import net.melsanex.wailt.api.IPlayer;
import net.melsanex.wailt.profiler.PlayerTracker;

public class PlayerCallbacks {
    public static void onPlayerJoin(IPlayer player) {
        PlayerTracker.INSTANCE.onJoin(player);
    }

    public static void onPlayerLeave(IPlayer player) {
        PlayerTracker.INSTANCE.onLeave(player);
    }
}
