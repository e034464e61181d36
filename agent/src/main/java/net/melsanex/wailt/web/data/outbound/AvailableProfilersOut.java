/*
 * Describes each available profiler to the web session in a packet of type "available_profilers".
 * Every profiler is reduced to just its name and its on-demand flag.
 */
package net.melsanex.wailt.web.data.outbound;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import net.melsanex.wailt.profiler.Profiler;

public class AvailableProfilersOut extends JsonPacketOut {

    public final List<ProfilerEntry> profilers;

    public AvailableProfilersOut(Collection<Profiler> availableProfilers) {
        super("available_profilers");
        // The list is copied once, when the packet is built, so later changes to the given
        // collection do not show up in it.
        profilers = availableProfilers.stream()
                .map(ProfilerEntry::new)
                .collect(Collectors.toList());
    }

    private static class ProfilerEntry {

        public String name;
        public boolean onDemand;

        private ProfilerEntry(Profiler profiler) {
            name = profiler.getName();
            onDemand = profiler.isOnDemand();
        }
    }
}
