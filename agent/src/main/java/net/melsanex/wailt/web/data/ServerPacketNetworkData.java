/*
 * Payload of network means broken down per packet. Inbound and outbound packets each have their
 * own map keyed by name. Custom payloads share one map that pairs both directions under each key.
 */
package net.melsanex.wailt.web.data;

import java.util.Map;

import net.melsanex.wailt.api.Data;

public class ServerPacketNetworkData implements Data {

    public final Map<String, NetworkData> perInboundPacket;
    public final Map<String, NetworkData> perOutboundPacket;
    public final Map<String, NetworkDataPair> perCustomPayload;

    public ServerPacketNetworkData(Map<String, NetworkData> perInboundPacket, Map<String, NetworkData> perOutboundPacket, Map<String, NetworkDataPair> perCustomPayload) {
        this.perInboundPacket = perInboundPacket;
        this.perOutboundPacket = perOutboundPacket;
        this.perCustomPayload = perCustomPayload;
    }
}
