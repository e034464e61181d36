/*
 * Profiler with no feature that is not on demand; every buildData call returns a new JVMData.
 */
package net.melsanex.wailt.profiler;

import net.melsanex.wailt.api.Data;
import net.melsanex.wailt.web.data.JVMData;

public class JvmProfiler extends AbstractProfiler
{
    protected JvmProfiler() {
        super("jvm", false);
    }

    @Override
    public Data buildData() {
        return new JVMData();
    }
}
