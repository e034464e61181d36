package net.melsanex.wailt.web.api;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.melsanex.wailt.api.Data;
import net.melsanex.wailt.web.StatusResponse;
import net.minecraft.server.MinecraftServer;

public class PlayerWhois implements ApiRequestHandler {

    @Override
    public void handleRequest(RequestContext ctx, MinecraftServer server) {
        // Only the first 'uuid' value is used when the parameter repeats.
        String uuid = ctx.getParameter("uuid");
        if (uuid == null) {
            ctx.badRequest(new StatusResponse("Missing 'uuid' parameter."));
            return;
        }

        // UUID.fromString throws IllegalArgumentException on a malformed value, so bad input does
        // not reach the badRequest path.
        GameProfile profile = server.func_152358_ax().func_152652_a(UUID.fromString(uuid));
        if (profile == null) {
            // Unknown UUIDs get a 404 with an empty body rather than a JSON error.
            ctx.notFound(null);
        } else {
            ctx.ok(new Response(profile.getName()));
        }
    }

    private static class Response implements Data {

        /**
         * Serialised as {"name": ...}.
         */
        public final String name;

        private Response(String name) {
            this.name = name;
        }
    }
}
