/*
 * Base for inbound packets. Each subclass acts on its own fields in handlePacket, given the
 * channel context and the client that sent it.
 */
package net.melsanex.wailt.web.data.inbound;

import io.netty.channel.ChannelHandlerContext;

import net.melsanex.wailt.web.SocketClient;
import net.melsanex.wailt.web.data.JsonPacket;

public abstract class JsonPacketIn implements JsonPacket {

    public abstract void handlePacket(ChannelHandlerContext ctx, SocketClient client) throws Exception;
}
