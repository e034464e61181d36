/*
 * Counts inbound and outbound packet bytes, both overall and for each connected player. The packet
 * hooks always add to the overall statistics, and add to a player's own statistics only if
 * onPlayerConnect has registered that player. tickEnd advances every window, and buildData reports
 * overall in and out plus one pair for each player UUID. onStartup resets the overall statistics
 * and forgets all players.
 */
package net.melsanex.wailt.profiler;

import com.google.common.collect.ImmutableMap;

import io.netty.util.AttributeKey;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.melsanex.wailt.api.Data;
import net.melsanex.wailt.util.NetworkTrackingStats;
import net.melsanex.wailt.web.data.NetworkDataPair;
import net.melsanex.wailt.web.data.ServerNetworkData;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.ServerPlayNetHandler;

import org.jetbrains.annotations.Nullable;

public class NetworkProfiler extends AbstractProfiler
{
    /**
     * Netty attribute key created once when the class loads; AttributeKey.newInstance throws if
     * another key with the same name already exists.
     */
    public static final AttributeKey<ServerPlayNetHandler> NET_HANDLER = AttributeKey.newInstance("wailt:play_net_handler");

    private static final int WINDOW = 20;

    private final NetworkTrackingStats overall = new NetworkTrackingStats();
    /**
     * A ConcurrentHashMap lets players be added or removed while buildData or tickEnd iterates
     * without a ConcurrentModificationException.
     */
    private final Map<UUID, NetworkTrackingStats> perPlayer = new ConcurrentHashMap<>();

    public NetworkProfiler() {
        super("network", false);
    }

    @Override
    public Data buildData() {
        final ImmutableMap.Builder<String, NetworkDataPair> perPlayer = ImmutableMap.builder();
        for (Map.Entry<UUID, NetworkTrackingStats> entry : this.perPlayer.entrySet()) {
            perPlayer.put(entry.getKey().toString(), entry.getValue().buildPair());
        }
        return new ServerNetworkData(this.overall.buildIn(), this.overall.buildOut(), perPlayer.build());
    }

    public void tickEnd() {
        this.overall.tick();
        for (NetworkTrackingStats value : this.perPlayer.values()) {
            value.tick();
        }
    }

    public void onInboundPacket(int bytes, @Nullable ServerPlayerEntity player) {
        this.overall.trackIn(bytes);
        if (player != null) {
            // Packets from a player not registered, or already disconnected, count only toward the
            // overall totals.
            NetworkTrackingStats playerStats = this.perPlayer.get(player.func_110124_au());
            if (playerStats != null) {
                playerStats.trackIn(bytes);
            }
        }
    }

    public void onOutboundPacket(int bytes, @Nullable ServerPlayerEntity player) {
        this.overall.trackOut(bytes);
        if (player != null) {
            NetworkTrackingStats playerStats = this.perPlayer.get(player.func_110124_au());
            if (playerStats != null) {
                playerStats.trackOut(bytes);
            }
        }
    }

    public void onPlayerConnect(UUID player) {
        // A second connect with the same UUID replaces the entry and discards the earlier
        // statistics.
        this.perPlayer.put(player, new NetworkTrackingStats());
    }

    public void onPlayerDisconnect(UUID player) {
        // The player's statistics are removed, so they no longer appear in buildData.
        this.perPlayer.remove(player);
    }

    @Override
    public void onStartup() {
        // Resets the overall statistics and drops every player; players count again only after a
        // new onPlayerConnect.
        this.overall.reset();
        this.perPlayer.clear();
    }
}
