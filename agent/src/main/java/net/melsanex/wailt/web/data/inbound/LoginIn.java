/*
 * Compares the packet's token with the configured access token and, if they match, marks the
 * client as logged in. A missing token, a wrong token and a match each get a LoginOut message.
 * When no access token is configured, the packet gets no reply at all.
 */
package net.melsanex.wailt.web.data.inbound;

import io.netty.channel.ChannelHandlerContext;

import javax.annotation.Nullable;

import net.melsanex.wailt.WailtConfig;
import net.melsanex.wailt.web.SocketClient;
import net.melsanex.wailt.web.data.outbound.LoginOut;

/**
 * Authenticates with the configured access token.
 */
public class LoginIn extends JsonPacketIn {

    @Nullable
    public String token;

    @Override
    public void handlePacket(ChannelHandlerContext ctx, SocketClient client) throws Exception {
        if (WailtConfig.instance().accessToken == null) return;

        if (token == null) {
            client.sendPacket(new LoginOut("Missing 'token' field"));
            return;
        }

        if (WailtConfig.instance().accessToken.equals(token)) {
            // The client is marked as logged in before the success reply is queued.
            client.onLoginSuccess();
            client.sendPacket(new LoginOut("Authenticated"));
        } else {
            client.sendPacket(new LoginOut("Invalid token"));
        }
    }
}
