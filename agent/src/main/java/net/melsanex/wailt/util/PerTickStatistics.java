package net.melsanex.wailt.util;

/**
 * One value a tick over a window of the last ticks: {@link #addValue} sets the value of the current
 * tick, {@link #tick()} closes it.
 */
public class PerTickStatistics {

    private final double[] window;
    private int index = 0;
    private int count = 0;
    protected double current = 0;

    public PerTickStatistics(int window) {
        this.window = new double[window];
    }

    public void addValue(double value) {
        current = value;
    }

    /**
     * Once the ring is full, index wraps and overwrites the oldest sample; count stops at the
     * window length, which caps getMean's divisor.
     */
    public void tick() {
        window[index] = current;
        index = (index + 1) % window.length;
        count = Math.min(count + 1, window.length);
        current = 0;
    }

    /**
     * The mean over the closed ticks in the window; 0 before the first tick closes.
     */
    public double getMean() {
        return count == 0 ? 0 : sum() / count;
    }

    /**
     * Covers the whole array; slots not yet written still hold 0, so they add nothing.
     */
    public double sum() {
        double sum = 0;
        for (double value : window) {
            sum += value;
        }
        return sum;
    }
}
