/*
 * Detects a Forge server and its Minecraft version from either the command-line flags or the
 * launcher jar. The public detectForge first looks for the --fml flags and uses them when both the
 * Minecraft and Forge versions are present. Otherwise it inspects a jar argument that contains
 * "forge". The jar route tries three sources in order: a sibling unix_args.txt, whose expanded
 * arguments go back through the flag route; then the manifest's ServerLaunchArgs; then a
 * minecraft_server jar on the Class-Path together with version parts parsed from the jar file
 * name. ForgeDetection pairs the vanilla detection with the Forge version string.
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
import java.util.zip.ZipFile;

import net.melsanex.wailt.repack.net.covers1624.quack.collection.ColUtils;
import net.melsanex.wailt.repack.net.covers1624.quack.collection.StreamableIterable;
import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.vd.detector.VanillaVersionDetector.VanillaDetection;
import net.melsanex.wailt.vd.util.DetectionEntry;
import net.melsanex.wailt.vd.util.Utils;

public class ForgeVersionDetector {

    /**
     * These are the flags whose following argument is taken as their value by parseKnownForgeArgs.
     */
    private static final List<String> KNOWN_FORGE_ARGS = Arrays.asList("--fml.forgeVersion", "--fml.mcVersion", "--fml.mcpVersion");

    @Nullable
    public static ForgeDetection detectForge(Path rootDir, List<String> args, @Nullable String jarArg) throws IOException {
        Map<String, String> knownForgeArgs = parseKnownForgeArgs(args);
        // Both flags are required here, while --fml.mcpVersion is optional and defaults to
        // "unknown" in the map-based overload.
        if (knownForgeArgs.containsKey("--fml.mcVersion") && knownForgeArgs.containsKey("--fml.forgeVersion")) {
            return detectForge(rootDir, knownForgeArgs);
        }

        if (jarArg != null && jarArg.contains("forge")) {
            return detectForge(rootDir, jarArg);
        }
        return null;
    }

    /**
     * The map can come from ServerLaunchArgs without the required pair, so forgeVersion may still
     * fall back to "unknown" and make this return null.
     */
    private static ForgeDetection detectForge(Path rootDir, Map<String, String> knownForgeArgs) throws IOException {
        String mcVersion = knownForgeArgs.get("--fml.mcVersion");
        String forgeVersion = knownForgeArgs.getOrDefault("--fml.forgeVersion", "unknown");
        String mcpVersion = knownForgeArgs.getOrDefault("--fml.mcpVersion", "unknown");

        int javaVersion = -1;
        // The path pattern is
        // libraries/net/minecraft/server/<mc>-<mcp>/server-<mc>-<mcp>-extra.jar. When the MCP
        // version is missing, the segment reads "<mc>-unknown".
        Path jarPath = rootDir.resolve("libraries/net/minecraft/server/" + mcVersion + "-" + mcpVersion + "/server-" + mcVersion + "-" + mcpVersion + "-extra.jar");
        VanillaDetection vanilla = null;
        // The test ignores case, so a Forge version of "unknown" or "UNKNOWN" gives null rather
        // than a detection.
        if (forgeVersion.equalsIgnoreCase("unknown")) return null;
        if (Files.exists(jarPath)) {
            vanilla = VanillaVersionDetector.detectVanillaFromJar(jarPath);
        }
        // This covers a missing extra jar or one the vanilla detector could not read. The flag's
        // Minecraft version is kept, with Java version -1.
        if (vanilla == null) {
            vanilla = new VanillaDetection(mcVersion, javaVersion);
        }
        return new ForgeDetection(vanilla, forgeVersion);
    }

    @Nullable
    private static ForgeDetection detectForge(Path rootDir, String jarArg) throws IOException {
        Path jarPath = rootDir.resolve(jarArg);

        Path unixArgs = jarPath.resolveSibling("unix_args.txt");
        if (Files.exists(unixArgs)) {
            // The file is expanded and passed back to the public method with a null jar argument.
            // That method can then only take the flag route, so this never recurses here, and it
            // returns null if the file lacks both version flags.
            return detectForge(rootDir, Utils.expandArgs(rootDir, "@" + rootDir.relativize(unixArgs)), null);
        }

        try (ZipFile zip = new ZipFile(rootDir.resolve(jarArg).toFile())) {
            try (InputStream is = zip.getInputStream(zip.getEntry("META-INF/MANIFEST.MF"))) {
                Manifest manifest = new Manifest(is);
                String serverLaunchArgs = manifest.getMainAttributes().getValue("ServerLaunchArgs");
                if (serverLaunchArgs != null) {
                    // The attribute is split on single spaces into flag and value tokens, for
                    // example "--fml.mcVersion 1.16.5 --fml.forgeVersion 36.2.0".
                    return detectForge(rootDir, parseKnownForgeArgs(Arrays.asList(serverLaunchArgs.split(" "))));
                }
                VanillaDetection vanillaDetection = null;
                // A manifest without Class-Path gives an empty class path, leaving the file name.
                String[] classPath = Objects.requireNonNullElse(manifest.getMainAttributes().getValue("Class-Path"), "").split(" ");
                // This takes the first Class-Path entry that starts with "minecraft_server" and is
                // not under libraries/. firstOrDefault gives null when there is none.
                String mcJar = StreamableIterable.of(classPath)
                        .filter(e -> !e.startsWith("libraries/"))
                        .filter(e -> e.startsWith("minecraft_server"))
                        .firstOrDefault();
                if (mcJar != null) {
                    vanillaDetection = VanillaVersionDetector.detectVanillaFromJar(rootDir.resolve(mcJar));
                }

                String parsedForgeVersion = null;
                String parsedMcVersion = null;
                // Example: "forge-1.12.2-14.23.5.2860-universal.jar" becomes
                // "forge-1.12.2-14.23.5.2860"; the last dash part is taken as the Forge version
                // and the parts between the "forge" prefix and it as the Minecraft version. Only
                // the file name is read, not the folders above it.
                String cleanedJarName = jarPath.getFileName().toString().replace(".jar", "").replace("-universal", "");
                String[] splits = cleanedJarName.split("-");
                // A name without a dash, such as plain "forge", leaves both parsed versions null,
                // so "unknown" is used for each.
                if (splits.length >= 2) {
                    parsedForgeVersion = splits[splits.length - 1];
                    parsedMcVersion = String.join("-", ColUtils.slice(splits, 1, splits.length - 1));
                }
                // The file-name version is used only when no minecraft_server jar was found or the
                // vanilla detector returned null for it.
                if (vanillaDetection == null) {
                    vanillaDetection = new VanillaDetection(parsedMcVersion != null ? parsedMcVersion : "unknown", -1);
                }
                return new ForgeDetection(vanillaDetection, parsedForgeVersion != null ? parsedForgeVersion : "unknown");
            }
        }
    }

    /**
     * A flag's value is the next argument, and ++i consumes it so it is not checked as a flag
     * itself. A flag in last position with no value is ignored, and a repeated flag keeps its last
     * value because HashMap.put overwrites.
     */
    public static Map<String, String> parseKnownForgeArgs(List<String> args) {
        Map<String, String> knownForgeArgs = new HashMap<>();
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            if (KNOWN_FORGE_ARGS.contains(arg)) {
                if (i + 1 < args.size()) {
                    knownForgeArgs.put(arg, args.get(++i));
                }
            }
        }
        return knownForgeArgs;
    }

    public static final class ForgeDetection {

        public final VanillaDetection vanilla;

        public final String forgeVersion;

        public ForgeDetection(VanillaDetection vanilla, String forgeVersion) {
            this.vanilla = vanilla;
            this.forgeVersion = forgeVersion;
        }

        /**
         * The Forge entry goes after the vanilla entries, so vanilla.toList() must return a
         * mutable list.
         */
        public List<DetectionEntry> toList() {
            List<DetectionEntry> entries = vanilla.toList();
            entries.add(DetectionEntry.forgeDetection(forgeVersion));
            return entries;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj == null || obj.getClass() != this.getClass()) return false;
            var that = (ForgeDetection) obj;
            return Objects.equals(this.vanilla, that.vanilla) &&
                    Objects.equals(this.forgeVersion, that.forgeVersion);
        }

        @Override
        public int hashCode() {
            return Objects.hash(vanilla, forgeVersion);
        }

        @Override
        public String toString() {
            return "ForgeDetection[" +
                    "vanilla=" + vanilla + ", " +
                    "forgeVersion=" + forgeVersion + ']';
        }

    }

}
