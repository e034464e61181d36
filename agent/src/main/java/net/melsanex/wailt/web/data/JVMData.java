/*
 * Snapshots JVM memory and thread counters once, at construction. Each instance reflects the
 * moment it was built, and its fields never change afterwards. It is sent as a Data payload.
 */
package net.melsanex.wailt.web.data;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import net.melsanex.wailt.api.Data;

public class JVMData implements Data {

    public final long freeMemory;
    public final long totalMemory;
    public final long maxMemory;
    public final long threadCount;
    public final long peakThreadCount;
    public final long totalStartedThreadCount;
    public final long daemonThreadCount;

    public JVMData() {
        Runtime runtime = Runtime.getRuntime();
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        // Runtime figures are in bytes. freeMemory is the unused part of totalMemory, the heap
        // currently reserved, and maxMemory is the ceiling the heap may grow to.
        freeMemory = runtime.freeMemory();
        totalMemory = runtime.totalMemory();
        maxMemory = runtime.maxMemory();
        // ThreadMXBean returns int counts for live, peak and daemon threads, which are widened to
        // long here. totalStartedThreadCount counts every thread started since the JVM began.
        threadCount = threadMXBean.getThreadCount();
        peakThreadCount = threadMXBean.getPeakThreadCount();
        totalStartedThreadCount = threadMXBean.getTotalStartedThreadCount();
        daemonThreadCount = threadMXBean.getDaemonThreadCount();
    }
}
