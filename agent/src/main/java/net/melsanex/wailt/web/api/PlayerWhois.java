/*
 * Resolves the 'uuid' query parameter to a player name through the server's profile lookup and
 * replies with it as JSON. A missing parameter or one that is not a valid UUID gets 400 with a
 * status message. An unknown profile gets 404 with an empty body.
 */
package net.melsanex.wailt.web.api;

import java.util.UUID;

import net.melsanex.wailt.api.Data;
import net.melsanex.wailt.api.IGameProfile;
import net.melsanex.wailt.api.IMinecraftServer;
import net.melsanex.wailt.web.StatusResponse;

public class PlayerWhois implements ApiRequestHandler {

    @Override
    public boolean requiresMainSync() {
        // Reads the server's profile cache, which only the server's sync thread may touch.
        return true;
    }

    @Override
    public void handleRequest(RequestContext ctx, IMinecraftServer server) {
        // If the parameter is repeated, as in "?uuid=a&uuid=b", only the first value is used.
        String uuid = ctx.getParameter("uuid");
        if (uuid == null) {
            ctx.badRequest(new StatusResponse("Missing 'uuid' parameter."));
            return;
        }

        UUID id;
        try {
            // UUID.fromString throws IllegalArgumentException on malformed text such as "abc",
            // which is turned into the 400 reply below.
            id = UUID.fromString(uuid);
        } catch (IllegalArgumentException ex) {
            ctx.badRequest(new StatusResponse("Invalid 'uuid' parameter."));
            return;
        }
        IGameProfile profile = server.$$wailt$getProfile(id);
        if (profile == null) {
            // A null body makes toBuf return null, so send writes a zero-length body.
            ctx.notFound(null);
        } else {
            ctx.ok(new Response(profile.$$wailt$getName()));
        }
    }

    private static class Response implements Data {

        public final String name;

        private Response(String name) {
            this.name = name;
        }
    }
}
