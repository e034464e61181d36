/*
 * Pairs a mean tick duration with the tick rate derived from it.
 */
package net.melsanex.wailt.web.data;

import java.util.concurrent.TimeUnit;

public class TPSData
{

    public final double mean;
    public final double tps;

    public TPSData(double mean)
    {
        this.mean = mean;
        // One second in nanoseconds divided by the mean, capped at 20; for example, a mean of
        // 100,000,000 gives 10, and any mean below 50,000,000 gives 20.
        this.tps = Math.min(TimeUnit.SECONDS.toNanos(1) / mean, 20);
    }

}
