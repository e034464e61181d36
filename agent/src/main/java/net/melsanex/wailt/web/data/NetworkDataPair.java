/*
 * Pairs the inbound and outbound NetworkData means for one keyed entry, such as a player.
 */
package net.melsanex.wailt.web.data;

public class NetworkDataPair {

    public final NetworkData inbound;
    public final NetworkData outbound;

    public NetworkDataPair(NetworkData inbound, NetworkData outbound) {
        this.inbound = inbound;
        this.outbound = outbound;
    }
}
