/*
 * Outbound packet of type "login" carrying one final message string.
 */
package net.melsanex.wailt.web.data.outbound;

public class LoginOut extends JsonPacketOut {

    public final String message;

    public LoginOut(String message) {
        super("login");
        this.message = message;
    }
}
