package net.melsanex.wailt.web.data;

/**
 * Represents a Packet type that can be serialized to JSON.
 * <p>
 * If being sent from the client, it must also have a {@code handlePacket}
 * method, like the one in {@link net.melsanex.wailt.web.data.inbound.JsonPacketIn}.
 */
public interface JsonPacket {
}
