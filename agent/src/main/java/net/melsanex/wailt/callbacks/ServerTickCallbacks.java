/*
 * Hooks for the start and end of a server tick and of each level tick. At the end of a level tick
 * the level's timing is recorded first, then each per-level profiler finishes its pass; at the end
 * of a server tick, entity counts close and the web server, if running, gets its tick.
 */
package net.melsanex.wailt.callbacks;

import net.melsanex.wailt.api.ILevel;
import net.melsanex.wailt.profiler.Profilers;
import net.melsanex.wailt.web.ApiWebServer;

public class ServerTickCallbacks {

    public static void tickPre() {
        Profilers.SERVER_TICK.serverTickPre();
    }

    public static void tickPost() {
        Profilers.SERVER_TICK.serverTickPost();
        Profilers.ENTITY_COUNT.onPostServerTick();
        ApiWebServer.instance().ifPresent(ApiWebServer::tick);
    }

    public static void levelTickPre() {
        Profilers.SERVER_TICK.onLevelTickPre();
    }

    public static void levelTickPost(ILevel level) {
        Profilers.SERVER_TICK.onLevelTickPost(level);
        Profilers.BLOCK_ENTITY_TICK.postTickAll(level);
        Profilers.BLOCK_ENTITY_TICK_GROUPED.postTickAll(level);
        Profilers.ENTITY_TICK.postTickAll(level);

        Profilers.ENTITY_COUNT.tickPost(level);

        Profilers.ENTITY_COUNT_GROUPED.tickPost(level);
    }
}
