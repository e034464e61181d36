package net.melsanex.wailt.web.data.outbound;

import net.melsanex.wailt.web.data.JsonPacket;

/**
 * Represents a JSON value that is sent to a web-session.
 * <p>
 * All implementations must not include the {@link #type}
 * property as this should be included by this base-class
 * as required.
 */
public abstract class JsonPacketOut implements JsonPacket {

    /**
     * Every subclass passes a fixed type string that the client uses to tell packets apart.
     */
    public final String type;

    protected JsonPacketOut(String type) {
        this.type = type;
    }
}
