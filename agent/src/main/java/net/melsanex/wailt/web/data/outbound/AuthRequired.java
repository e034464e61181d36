/*
 * Outbound packet of type "auth_required" that carries one message string.
 */
package net.melsanex.wailt.web.data.outbound;

public class AuthRequired extends JsonPacketOut {

    public String message;

    public AuthRequired(String message) {
        super("auth_required");
        this.message = message;
    }
}
