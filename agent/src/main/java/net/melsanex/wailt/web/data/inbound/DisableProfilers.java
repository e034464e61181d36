/*
 * Inbound packet whose list of profiler names is passed to the client's disableProfilers.
 */
package net.melsanex.wailt.web.data.inbound;

import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.List;

import net.melsanex.wailt.web.SocketClient;

/**
 * Instructs the server to disable the specified profilers.
 */
public class DisableProfilers extends JsonPacketIn {

    /**
     * Starts empty, so JSON that omits the field yields an empty list rather than null.
     */
    public List<String> profilers = new ArrayList<>();

    @Override
    public void handlePacket(ChannelHandlerContext ctx, SocketClient client) throws Exception {
        client.disableProfilers(profilers);
    }
}
