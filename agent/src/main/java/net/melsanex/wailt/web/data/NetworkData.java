/*
 * Holds the mean packets and bytes per tick for one traffic direction. It is nested inside Data
 * payloads rather than sent alone.
 */
package net.melsanex.wailt.web.data;

public class NetworkData {

    public final double meanPacketsPerTick;
    public final double meanBytesPerTick;

    public NetworkData(double meanPacketsPerTick, double meanBytesPerTick) {
        this.meanPacketsPerTick = meanPacketsPerTick;
        this.meanBytesPerTick = meanBytesPerTick;
    }
}
