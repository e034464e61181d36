package net.melsanex.wailt.web.data.inbound;

import io.netty.channel.ChannelHandlerContext;

import net.melsanex.wailt.profiler.Profilers;
import net.melsanex.wailt.web.SocketClient;
import net.melsanex.wailt.web.data.outbound.AvailableProfilersOut;

/**
 * Requests a list of profilers the server could support.
 * <p>
 * RESPONSE: This packet will always return {@link AvailableProfilersOut}.
 */
public class AvailableProfilersIn extends JsonPacketIn {

    /**
     * Answers without checking login state in this method; the list comes from
     * Profilers.getAllProfilers.
     */
    @Override
    public void handlePacket(ChannelHandlerContext ctx, SocketClient client) throws Exception {
        client.sendPacket(new AvailableProfilersOut(Profilers.getAllProfilers()));
    }
}
