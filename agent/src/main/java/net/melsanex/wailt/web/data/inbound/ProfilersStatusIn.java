/*
 * Answers this inbound packet by sending the same client a ProfilersStatusOut built from every
 * profiler that Profilers.getAllProfilers returns.
 */
package net.melsanex.wailt.web.data.inbound;

import io.netty.channel.ChannelHandlerContext;

import net.melsanex.wailt.profiler.Profilers;
import net.melsanex.wailt.web.SocketClient;
import net.melsanex.wailt.web.data.outbound.ProfilersStatusOut;

public class ProfilersStatusIn extends JsonPacketIn
{

    @Override
    public void handlePacket(ChannelHandlerContext ctx, SocketClient client) throws Exception
    {
        client.sendPacket(new ProfilersStatusOut(Profilers.getAllProfilers()));
    }

}
