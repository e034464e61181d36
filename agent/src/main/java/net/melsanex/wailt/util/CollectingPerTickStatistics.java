package net.melsanex.wailt.util;

/**
 * Adds up every value of the current tick into that tick's one sample.
 */
public class CollectingPerTickStatistics extends PerTickStatistics {

    public CollectingPerTickStatistics(int window) {
        super(window);
    }

    @Override
    public void addValue(double value) {
        // Sums instead of replacing: values 1, 2 and 3 in one tick close as a single sample of 6.
        current += value;
    }
}
