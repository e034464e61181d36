/*
 * Derives TPS from a mean tick time in nanoseconds. A mean of 100,000,000 gives 10, 25,000,000
 * gives 40 capped to 20, and 0 gives infinity capped to 20.
 */
package net.melsanex.wailt.web.data;

import java.util.concurrent.TimeUnit;

public class TickData {

    public final double mean;
    public final double tps;

    public TickData(double mean) {
        this.mean = mean;
        this.tps = Math.min(TimeUnit.SECONDS.toNanos(1) / mean, 20D);
    }
}
