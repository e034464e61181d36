/*
 * Works out the Minecraft and NeoForge versions of a server install from its launch arguments or
 * from its launch jar. The public entry point first looks for the --fml.mcVersion and
 * --fml.neoForgeVersion flags in the arguments. Failing that, it examines a jar argument that
 * contains "neoforge": a sibling unix_args.txt is expanded and fed back through the entry point,
 * otherwise the jar manifest's ServerLaunchArgs or Class-Path and the jar's file name are read.
 * Minecraft details come from VanillaVersionDetector when the server jar is found, else from the
 * parsed version with Java version -1. A null result means no NeoForge install was recognised.
 */
package net.melsanex.wailt.vd.detector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.melsanex.wailt.repack.net.covers1624.quack.collection.ColUtils;
import net.melsanex.wailt.repack.net.covers1624.quack.collection.StreamableIterable;
import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.vd.util.DetectionEntry;
import net.melsanex.wailt.vd.util.Utils;

public class NeoForgeVersionDetector {

    /**
     * Each of these flags takes the following argument as its value, and only these three are
     * collected by parseKnownNeoForgeArgs.
     */
    private static final List<String> KNOWN_NEO_FORGE_ARGS = Arrays.asList("--fml.neoForgeVersion", "--fml.mcVersion", "--fml.neoFormVersion");

    /**
     * Argument detection takes priority over the jar: both the MC and NeoForge flags must be
     * present, while the NeoForm flag is optional. The jar check is a case-sensitive substring
     * test on the whole argument, so a folder named neoforge also matches.
     */
    @Nullable
    public static NeoForgeDetection detectNeoForge(Path rootDir, List<String> args, @Nullable String jarArg) throws IOException {
        Map<String, String> knownNeoForgeArgs = parseKnownNeoForgeArgs(args);
        if (knownNeoForgeArgs.containsKey("--fml.mcVersion") && knownNeoForgeArgs.containsKey("--fml.neoForgeVersion")) {
            return detectNeoForge(rootDir, knownNeoForgeArgs);
        }

        if (jarArg != null && jarArg.contains("neoforge")) {
            return detectNeoForge(rootDir, jarArg);
        }

        return null;
    }

    /**
     * A missing NeoForm flag puts the literal "unknown" into the extra jar path; for example,
     * mcVersion 1.20.4 gives
     * libraries/net/minecraft/server/1.20.4-unknown/server-1.20.4-unknown-extra.jar.
     */
    private static NeoForgeDetection detectNeoForge(Path rootDir, Map<String, String> knownNeoForgeArgs) throws IOException {
        String mcVersion = knownNeoForgeArgs.get("--fml.mcVersion");
        String neoForgeVersion = knownNeoForgeArgs.getOrDefault("--fml.neoForgeVersion", "unknown");
        String neoFormVersion = knownNeoForgeArgs.getOrDefault("--fml.neoFormVersion", "unknown");
        Path jarPath = rootDir.resolve("libraries/net/minecraft/server/" + mcVersion + "-" + neoFormVersion + "/server-" + mcVersion + "-" + neoFormVersion + "-extra.jar");

        VanillaVersionDetector.VanillaDetection vanilla = null;
        // Maps that come from the manifest may lack the NeoForge flag. Its default, or a value of
        // "unknown" in any case, makes the whole detection null before any file is read.
        if (neoForgeVersion.equalsIgnoreCase("unknown")) {
            return null;
        }

        if (Files.exists(jarPath)) {
            vanilla = VanillaVersionDetector.detectVanillaFromJar(jarPath);
        }
        // Covers both a missing jar and a jar that yields no vanilla detection; the version then
        // comes straight from the flag, with Java version -1.
        if (vanilla == null) {
            vanilla = new VanillaVersionDetector.VanillaDetection(mcVersion, -1);
        }
        return new NeoForgeDetection(vanilla, neoForgeVersion);
    }

    @Nullable
    private static NeoForgeDetection detectNeoForge(Path rootDir, String jarArg) throws IOException {
        Path jarPath = rootDir.resolve(jarArg);
        // Passing null as the jar argument means the expanded file is only checked for flags and
        // cannot send control back here, so the recursion is one level deep. When the file exists
        // its answer is final, even if null, and the jar itself is not opened.
        Path unixArgs = jarPath.resolveSibling("unix_args.txt");
        if (Files.exists(unixArgs)) {
            return detectNeoForge(rootDir, Utils.expandArgs(rootDir, "@" + rootDir.relativize(unixArgs)), null);
        }

        try (ZipFile zip = new ZipFile(rootDir.resolve(jarArg).toFile())) {
            ZipEntry manifestEntry = zip.getEntry("META-INF/MANIFEST.MF");
            Manifest manifest;
            try (InputStream is = zip.getInputStream(manifestEntry)) {
                manifest = new Manifest(is);
            }

            // The attribute is split on single spaces, so a doubled space yields an empty token
            // that can be taken as a flag's value. The result of the map-based method is returned
            // as is, null included.
            String serverLaunchArgs = manifest.getMainAttributes().getValue("ServerLaunchArgs");
            if (serverLaunchArgs != null) {
                return detectNeoForge(rootDir, parseKnownNeoForgeArgs(Arrays.asList(serverLaunchArgs.split(" "))));
            }

            VanillaVersionDetector.VanillaDetection vanillaDetection = null;
            // Without a Class-Path attribute the class path is empty, leaving the file name.
            String[] classPath = Objects.requireNonNullElse(manifest.getMainAttributes().getValue("Class-Path"), "").split(" ");
            // Picks the first class-path entry outside libraries/ whose name starts with
            // minecraft_server, and resolves it against rootDir rather than the jar's folder.
            String mcJar = StreamableIterable.of(classPath)
                    .filter(it -> !it.startsWith("libraries/"))
                    .filter(it -> it.startsWith("minecraft_server"))
                    .firstOrDefault();
            if (mcJar != null) {
                vanillaDetection = VanillaVersionDetector.detectVanillaFromJar(rootDir.resolve(mcJar));
            }

            String parsedNeoForgeVersion = null;
            String parsedMcVersion = null;
            // Example: "neoforge-1.20.1-47.1.0-universal.jar" becomes "neoforge-1.20.1-47.1.0";
            // the last dash segment "47.1.0" is the NeoForge version and the segments after the
            // "neoforge" prefix, "1.20.1", are taken as the MC version. Only the file name is read,
            // not the folders above it.
            String cleanedJarName = jarPath.getFileName().toString().replace(".jar", "").replace("-universal", "");
            String[] splits = cleanedJarName.split("-");
            // A name with no dash leaves both parsed values null, and they later become "unknown".
            if (splits.length >= 2) {
                parsedNeoForgeVersion = splits[splits.length - 1];
                parsedMcVersion = String.join("-", ColUtils.slice(splits, 1, splits.length - 1));
            }

            if (vanillaDetection == null) {
                vanillaDetection = new VanillaVersionDetector.VanillaDetection(parsedMcVersion != null ? parsedMcVersion : "unknown", -1);
            }

            return new NeoForgeDetection(vanillaDetection, parsedNeoForgeVersion != null ? parsedNeoForgeVersion : "unknown");
        }
    }

    /**
     * Scans left to right; when a known flag has a following value, that value is consumed with
     * ++i so it is not itself tested as a flag. A flag in last position is dropped, and a repeated
     * flag keeps its last value. For [--fml.mcVersion, 1.20.4, --fml.neoForgeVersion] the map
     * holds only --fml.mcVersion=1.20.4.
     */
    public static Map<String, String> parseKnownNeoForgeArgs(List<String> args) {
        Map<String, String> knownNeoForgeArgs = new HashMap<>();
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            if (KNOWN_NEO_FORGE_ARGS.contains(arg)) {
                if (i + 1 < args.size()) {
                    knownNeoForgeArgs.put(arg, args.get(++i));
                }
            }
        }
        return knownNeoForgeArgs;
    }

    /**
     * Immutable pair of the vanilla result and the NeoForge version; equality and hashing cover
     * both fields.
     */
    public final static class NeoForgeDetection {
        public final VanillaVersionDetector.VanillaDetection vanilla;
        public final String neoForgeVersion;

        public NeoForgeDetection(VanillaVersionDetector.VanillaDetection vanilla, String neoForgeVersion) {
            this.vanilla = vanilla;
            this.neoForgeVersion = neoForgeVersion;
        }

        /**
         * Vanilla entries come first, then the NeoForge entry is appended to the same list.
         */
        public List<DetectionEntry> toList() {
            List<DetectionEntry> entries = this.vanilla.toList();
            entries.add(DetectionEntry.neoForgeDetection(neoForgeVersion));
            return entries;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) return true;
            if (obj == null || obj.getClass() != this.getClass()) return false;
            NeoForgeDetection that = (NeoForgeDetection) obj;
            return Objects.equals(this.vanilla, that.vanilla) &&
                    Objects.equals(this.neoForgeVersion, that.neoForgeVersion);
        }

        @Override
        public int hashCode() {
            return Objects.hash(vanilla, neoForgeVersion);
        }

        @Override
        public String toString() {
            return "NeoForgeDetection[" +
                    "vanilla=" + vanilla + ", " +
                    "neoForgeVersion=" + neoForgeVersion + ']';
        }

    }
}
