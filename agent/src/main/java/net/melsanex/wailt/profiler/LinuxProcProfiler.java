/*
 * A profiler named linux_proc whose data is a fresh ProcData built on each request, with no state
 * of its own.
 */
package net.melsanex.wailt.profiler;

import net.melsanex.wailt.web.data.Data;
import net.melsanex.wailt.web.data.ProcData;

public class LinuxProcProfiler extends AbstractProfiler {

    public LinuxProcProfiler() {
        super("linux_proc", false);
    }

    @Override
    public Data buildData() {
        return new ProcData();
    }
}
