/*
 * Recognises NeoForge servers that launch through the Forge-style path. It requires a successful
 * Forge detection with a real version. It then looks for a legacyClassPath system property, taken
 * from the command line or, for a jar-only launch, from the unix_args.txt beside the jar. A match
 * needs a class-path entry under libraries/net/neoforged/fancymodloader. The result wraps the
 * Forge detection and reuses its version string as the NeoForge version.
 */
package net.melsanex.wailt.vd.detector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.vd.detector.ForgeVersionDetector.ForgeDetection;
import net.melsanex.wailt.vd.util.DetectionEntry;
import net.melsanex.wailt.vd.util.Utils;

public class LegacyNeoForgeVersionDetector {

    @Nullable
    public static LegacyNeoForgeDetection detectNeoForge(Path rootDir, List<String> args, @Nullable String jarArg) throws IOException {
        ForgeDetection forge = ForgeVersionDetector.detectForge(rootDir, args, jarArg);
        // The exact string "unknown" is checked case-sensitively, and without a Forge detection
        // nothing here is looked at.
        if (forge == null || forge.forgeVersion.equals("unknown")) return null;

        // The arguments are replaced only when the command line has none. This reads the same
        // unix_args.txt the Forge detector expands, so the system properties come from that file.
        if (args.isEmpty() && jarArg != null) {
            Path jarPath = rootDir.resolve(jarArg);
            Path unixArgs = jarPath.resolveSibling("unix_args.txt");

            if (Files.exists(unixArgs)) {
                args = Utils.expandArgs(rootDir, "@" + rootDir.relativize(unixArgs));
            }
        }

        // When there are no arguments and no unix_args.txt, there is nothing to search for the
        // property, so the result is null.
        if (!args.isEmpty()) {
            return detectNeoForge(forge, args);
        }

        return null;
    }

    @Nullable
    private static LegacyNeoForgeDetection detectNeoForge(ForgeDetection forge, List<String> args) {
        Map<String, String> sysProps = Utils.parseSystemProperties(args);
        String legacyClasspath = sysProps.get("legacyClassPath");

        if (legacyClasspath == null) {
            return null;
        }

        // Entries are split on either OS's path separator, as unix_args.txt is read on any host.
        String[] paths = legacyClasspath.split("[:;]");
        for (String path : paths) {
            // This is a prefix match on relative entries, so an absolute path to the same library
            // does not count. Any single matching entry is enough.
            if (path.startsWith("libraries/net/neoforged/fancymodloader")) {
                // No separate NeoForge version is read, so the Forge version string is reported
                // as-is.
                return new LegacyNeoForgeDetection(forge, forge.forgeVersion);
            }
        }

        return null;
    }

    public static final class LegacyNeoForgeDetection {

        public final ForgeDetection forge;

        public final String neoForgeVersion;

        public LegacyNeoForgeDetection(ForgeDetection forge, String neoForgeVersion) {
            this.forge = forge;
            this.neoForgeVersion = neoForgeVersion;
        }

        /**
         * Entries come out as the vanilla list, then Forge, then NeoForge, all added to the list
         * returned by forge.toList().
         */
        public List<DetectionEntry> toList() {
            List<DetectionEntry> entries = forge.toList();
            entries.add(DetectionEntry.neoForgeDetection(neoForgeVersion));
            return entries;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj == null || obj.getClass() != this.getClass()) return false;
            var that = (LegacyNeoForgeDetection) obj;
            return Objects.equals(this.forge, that.forge) &&
                    Objects.equals(this.neoForgeVersion, that.neoForgeVersion);
        }

        @Override
        public int hashCode() {
            return Objects.hash(forge, neoForgeVersion);
        }

        @Override
        public String toString() {
            return "NeoForgeDetection[" +
                    "forge=" + forge + ", " +
                    "neoForgeVersion=" + neoForgeVersion + ']';
        }

    }

}
