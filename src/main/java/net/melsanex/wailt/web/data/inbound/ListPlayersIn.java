package net.melsanex.wailt.web.data.inbound;

import com.google.common.collect.ImmutableMap;

import io.netty.channel.ChannelHandlerContext;

import net.melsanex.wailt.web.SocketClient;
import net.melsanex.wailt.web.data.outbound.ListPlayersOut;
import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * Requests a list of players on the server.
 * <p>
 * RESPONSE: This packet will always return {@link ListPlayersOut}.
 */
public class ListPlayersIn extends JsonPacketIn {

    @Override
    public void handlePacket(ChannelHandlerContext ctx, SocketClient client) throws Exception {
        // Queued onto the server thread because the player list is live state; the reply is sent
        // from there, after this method returns.
        client.getServer().execute(() -> {
            ImmutableMap.Builder<String, String> players = ImmutableMap.builder();
            // Same UUID-to-name map as the HTTP ListPlayers endpoint.
            for (ServerPlayerEntity player : client.getServer().func_184103_al().func_181057_v()) {
                players.put(player.func_110124_au().toString(), player.func_146103_bH().getName());
            }
            client.sendPacket(new ListPlayersOut(players.build()));
        });
    }
}
