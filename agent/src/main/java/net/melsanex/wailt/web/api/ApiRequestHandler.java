package net.melsanex.wailt.web.api;

import net.melsanex.wailt.api.IMinecraftServer;

public interface ApiRequestHandler {

    /**
     * Gets whether the task should be executed on the server's sync thread or not.
     * <p>
     * If you are querying any server data, you'll likely need this set to {@code true}.
     * If you are just sending static stats, or reading statistics, you can just set this
     * to false, and perform the task on the web thread.
     *
     * @return Whether the task should be executed on the server's sync thread.
     */
    default boolean requiresMainSync() {
        // Handlers run on the web thread unless they override this, so any handler touching live
        // server state must return true.
        return false;
    }

    /**
     * Handles the request.
     *
     * @param ctx    Request context.
     * @param server The MinecraftServer instance.
     */
    void handleRequest(RequestContext ctx, IMinecraftServer server);
}
