/*
 * Builds the "profilers_status" outbound packet, which holds a list with each profiler's name,
 * status and on-demand flag.
 */
package net.melsanex.wailt.web.data.outbound;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import net.melsanex.wailt.profiler.Profiler;

public class ProfilersStatusOut extends JsonPacketOut {

    public final List<ProfilerEntry> profilers;

    public ProfilersStatusOut(Collection<Profiler> profilers)
    {
        super("profilers_status");
        // Each profiler's values are read once here, so the packet reflects their state at
        // construction time.
        this.profilers = profilers.stream().map(ProfilerEntry::new).collect(Collectors.toList());
    }

    /**
     * Copies the three getter results into fields so that the entry does not hold the Profiler
     * itself.
     */
    private static class ProfilerEntry {
        public final String name;
        public final Profiler.Status status;
        public final boolean onDemand;

        private ProfilerEntry(Profiler profiler)
        {
            this.name = profiler.getName();
            this.status = profiler.getStatus();
            this.onDemand = profiler.isOnDemand();
        }
    }

}
