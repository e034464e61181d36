package net.melsanex.wailt.web.data.inbound;

import io.netty.channel.ChannelHandlerContext;

import net.melsanex.wailt.web.SocketClient;
import net.melsanex.wailt.web.data.outbound.EchoOut;

/**
 * Tests the connection, by requesting a reply containing {@link #data}.
 */
public class EchoIn extends JsonPacketIn {

    /**
     * Sent back unchanged; a missing field echoes null.
     */
    public String data;

    @Override
    public void handlePacket(ChannelHandlerContext ctx, SocketClient client) throws Exception {
        client.sendPacket(new EchoOut(data));
    }
}
