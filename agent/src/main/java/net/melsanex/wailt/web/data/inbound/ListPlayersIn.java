/*
 * Socket-packet counterpart of the HTTP player list. It replies with ListPlayersOut, a map from
 * each online player's UUID string to that player's profile name.
 */
package net.melsanex.wailt.web.data.inbound;

import com.google.common.collect.ImmutableMap;

import io.netty.channel.ChannelHandlerContext;

import net.melsanex.wailt.api.IPlayer;
import net.melsanex.wailt.web.SocketClient;
import net.melsanex.wailt.web.data.outbound.ListPlayersOut;

/**
 * Requests a list of players on the server.
 * <p>
 * RESPONSE: This packet will always return {@link ListPlayersOut}.
 */
public class ListPlayersIn extends JsonPacketIn {

    @Override
    public void handlePacket(ChannelHandlerContext ctx, SocketClient client) throws Exception {
        // The work is scheduled as a server task, so the reply is sent later from that task, not
        // before handlePacket returns.
        client.getServer().$$wailt$scheduleTask(() -> {
            ImmutableMap.Builder<String, String> players = ImmutableMap.builder();
            for (IPlayer player : client.getServer().$$wailt$getPlayers()) {
                // ImmutableMap's build() throws IllegalArgumentException if two players yield the
                // same UUID key.
                players.put(player.$$wailt$getUUID().toString(), player.$$wailt$getProfile().$$wailt$getName());
            }
            client.sendPacket(new ListPlayersOut(players.build()));
        });
    }
}
