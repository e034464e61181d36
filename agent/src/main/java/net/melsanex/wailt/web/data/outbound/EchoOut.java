/*
 * Outbound packet of type "echo" carrying one data string.
 */
package net.melsanex.wailt.web.data.outbound;

public class EchoOut extends JsonPacketOut {

    public String data;

    public EchoOut(String data) {
        super("echo");
        this.data = data;
    }
}
