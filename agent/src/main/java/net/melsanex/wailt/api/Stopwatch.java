/*
 * Measures the elapsed time between start and stop calls. The default implementation reads
 * System.nanoTime, so its deltas are in nanoseconds.
 */
package net.melsanex.wailt.api;

import java.util.function.LongSupplier;

public interface Stopwatch {

    void start();

    void stop();

    long getDelta();

    static Stopwatch createInstance() {
        return new DefaultStopwatch(DefaultStopwatch.NANO_TIME);
    }

    static Stopwatch createThreadLocalInstance() {
        return new ThreadLocalStopwatch();
    }

    class DefaultStopwatch implements Stopwatch {

        private static final LongSupplier NANO_TIME = System::nanoTime;

        private final LongSupplier supplier;
        /**
         * getDelta returns the last stopped interval and is 0 before any stop. For example, start
         * at 1000 and stop at 1500 gives 500. Calling start again does not reset it.
         */
        private long startTime = 0L;
        private long timeDelta = 0L;

        public DefaultStopwatch(LongSupplier supplier) {
            this.supplier = supplier;
        }

        @Override
        public void start() {
            startTime = supplier.getAsLong();
        }

        @Override
        public void stop() {
            timeDelta = supplier.getAsLong() - startTime;
        }

        @Override
        public long getDelta() {
            return timeDelta;
        }
    }

    /**
     * Each thread gets its own DefaultStopwatch, so timings made on different threads never
     * overwrite each other. getDelta returns the calling thread's value.
     */
    class ThreadLocalStopwatch implements Stopwatch {

        private final ThreadLocal<Stopwatch> stopwatches = ThreadLocal.withInitial(Stopwatch::createInstance);

        @Override
        public void start() {
            stopwatches.get().start();
        }

        @Override
        public void stop() {
            stopwatches.get().stop();
        }

        @Override
        public long getDelta() {
            return stopwatches.get().getDelta();
        }
    }
}
