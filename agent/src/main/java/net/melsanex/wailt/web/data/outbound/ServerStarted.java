/*
 * Builds the "server_started" outbound packet, carrying the working directory as a string and the
 * detection list as passed in.
 */
package net.melsanex.wailt.web.data.outbound;

import java.nio.file.Path;
import java.util.List;

import net.melsanex.wailt.vd.util.DetectionEntry;

public class ServerStarted extends JsonPacketOut
{

    public final String workingDirectory;
    public final List<DetectionEntry> detections;

    public ServerStarted(Path workingDirectory, List<DetectionEntry> detections)
    {
        super("server_started");
        // The Path is turned into a string here, so a null path fails at construction.
        this.workingDirectory = workingDirectory.toString();
        this.detections = detections;
    }

}
