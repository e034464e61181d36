/*
 * Payload holding server-wide inbound and outbound NetworkData, plus a map of NetworkDataPair
 * values for each player, keyed by string.
 */
package net.melsanex.wailt.web.data;

import java.util.Map;

import net.melsanex.wailt.api.Data;

public class ServerNetworkData implements Data {

    public final NetworkData overallInbound;

    public final NetworkData overallOutbound;

    public final Map<String, NetworkDataPair> perPlayer;

    public ServerNetworkData(NetworkData overallInbound, NetworkData overallOutbound, Map<String, NetworkDataPair> perPlayer) {
        this.overallInbound = overallInbound;
        this.overallOutbound = overallOutbound;
        this.perPlayer = perPlayer;
    }
}
