/*
 * Outbound packet of type "whois" that pairs a uuid string with a name string.
 */
package net.melsanex.wailt.web.data.outbound;

public class WhoisOut extends JsonPacketOut {

    public final String uuid;
    public final String name;

    public WhoisOut(String uuid, String name) {
        super("whois");
        this.uuid = uuid;
        this.name = name;
    }
}
