package net.melsanex.wailt.web.data.inbound;

import io.netty.channel.ChannelHandlerContext;

import java.util.UUID;

import net.melsanex.wailt.api.IGameProfile;
import net.melsanex.wailt.web.SocketClient;
import net.melsanex.wailt.web.data.outbound.WhoisOut;

import org.jetbrains.annotations.Nullable;

/**
 * Requests a UUID to Name lookup.
 * <p>
 * RESPONSE: {@link WhoisOut}, unless no {@link #uuid} is given.
 */
public class WhoisIn extends JsonPacketIn {

    @Nullable
    public String uuid = null;

    @Override
    public void handlePacket(ChannelHandlerContext ctx, SocketClient client) throws Exception {
        // No uuid means no reply at all, unlike the HTTP endpoint, which answers 400.
        if (uuid == null) return;

        // A malformed uuid makes UUID.fromString throw, which escapes handlePacket.
        UUID id = UUID.fromString(uuid);
        // Queued onto the server thread, which alone may read the profile cache.
        client.getServer().$$wailt$scheduleTask(() -> {
            IGameProfile profile = client.getServer().$$wailt$getProfile(id);
            if (profile == null) {
                // An unknown profile falls back to the uuid itself as the name, so the client
                // always gets a reply.
                client.sendPacket(new WhoisOut(uuid, uuid));
            } else {
                client.sendPacket(new WhoisOut(uuid, profile.$$wailt$getName()));
            }
        });
    }
}
