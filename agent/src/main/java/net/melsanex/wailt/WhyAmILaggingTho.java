/*
 * Entry point of the Java agent. It reads the JVM's launch command, works out which server
 * distribution and game version it belongs to, and registers one class transformer set up for that
 * version. Detection tries the Forge-family detectors before Fabric and vanilla. Its result fills
 * VD_DETECTIONS and gives configure the version and architecture. configure then turns the
 * per-version injection data on the agent's class path into access and visitor transformations.
 * Any failure is logged, and the server keeps running without transformations.
 */
package net.melsanex.wailt;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.melsanex.wailt.data.ArchitectureType;
import net.melsanex.wailt.data.AtFile;
import net.melsanex.wailt.data.MinecraftInjection;
import net.melsanex.wailt.data.VersionJson;
import net.melsanex.wailt.inject.Feature;
import net.melsanex.wailt.inject.Features;
import net.melsanex.wailt.inject.transform.AccessTransformer;
import net.melsanex.wailt.inject.transform.VisitorTransformer;
import net.melsanex.wailt.inject.transform.WAILTClassTransformer;
import net.melsanex.wailt.mappings.RuntimeRemapper;
import net.melsanex.wailt.repack.com.google.gson.Gson;
import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.repack.org.slf4j.Logger;
import net.melsanex.wailt.repack.org.slf4j.LoggerFactory;
import net.melsanex.wailt.vd.detector.FabricVersionDetector;
import net.melsanex.wailt.vd.detector.ForgeVersionDetector;
import net.melsanex.wailt.vd.detector.LegacyNeoForgeVersionDetector;
import net.melsanex.wailt.vd.detector.MohistDetector;
import net.melsanex.wailt.vd.detector.NeoForgeVersionDetector;
import net.melsanex.wailt.vd.detector.VanillaVersionDetector;
import net.melsanex.wailt.vd.detector.VanillaVersionDetector.VanillaDetection;
import net.melsanex.wailt.vd.util.DetectionEntry;
import net.melsanex.wailt.vd.util.Utils;

/**
 * The agent's start: {@code java -javaagent:wailt.jar -jar server.jar}.
 */
public class WhyAmILaggingTho {

    private static final Logger LOGGER = LoggerFactory.getLogger(WhyAmILaggingTho.class);

    /**
     * String.valueOf turns a missing implementation version into the text "null" rather than a
     * null reference.
     */
    public static final String VERSION = String.valueOf(WhyAmILaggingTho.class.getPackage().getImplementationVersion());
    public static final Gson GSON = new Gson();
    /**
     * Stays an empty list unless premain finds a server.
     */
    public static List<DetectionEntry> VD_DETECTIONS = List.of();

    /**
     * The JVM aborts startup if premain throws, so every Throwable is caught here and only logged.
     */
    public static void premain(@Nullable String agentArgs, Instrumentation instrumentation) {
        try {
            // The working directory; the detectors resolve server files against it.
            Path rootDir = Paths.get(".");
            // Uses the process's full command line when the OS reports it. Otherwise it falls back
            // to the JVM's input arguments, which do not include the arguments passed to the main
            // method.
            List<String> args = Utils.expandArgs(rootDir, ProcessHandle.current().info().arguments()
                    .orElseGet(() -> ManagementFactory.getRuntimeMXBean().getInputArguments().toArray(new String[0])));
            Detection detection = detect(rootDir, args);
            if (detection == null) {
                LOGGER.warn("Unable to detect the server from its launch arguments {}.", args);
                return;
            }
            VD_DETECTIONS = detection.entries;
            LOGGER.info("Detected {}", VD_DETECTIONS);
            WAILTClassTransformer transformer = new WAILTClassTransformer();
            // Configuration finishes before addTransformer, so no class passes through a
            // half-filled transformer. Classes already loaded before registration are not passed
            // through it at all.
            configure(transformer, detection.vanilla.version, detection.arch);
            instrumentation.addTransformer(transformer);
        } catch (Throwable ex) {
            LOGGER.error("WAILT failed to start, the server runs without it.", ex);
        }
    }

    /**
     * Runs the detectors, most specific first; the first that answers wins.
     */
    @Nullable
    static Detection detect(Path rootDir, List<String> args) throws IOException {
        // Mohist, Fabric and vanilla detection need this jar. The Forge-family detectors also
        // receive the full argument list and may match without a jar.
        String jar = Utils.parseJarArgument(args);
        if (jar != null) {
            MohistDetector.MohistDetection mohist = MohistDetector.detectMohist(rootDir, jar);
            // Mohist, legacy NeoForge and NeoForge are all reported with the FORGE architecture.
            if (mohist != null) return new Detection(mohist.vanilla, ArchitectureType.FORGE, mohist.toList());
        }
        LegacyNeoForgeVersionDetector.LegacyNeoForgeDetection legacyNeo = LegacyNeoForgeVersionDetector.detectNeoForge(rootDir, args, jar);
        // Legacy NeoForge reaches its vanilla detection through its nested Forge detection.
        if (legacyNeo != null) return new Detection(legacyNeo.forge.vanilla, ArchitectureType.FORGE, legacyNeo.toList());
        NeoForgeVersionDetector.NeoForgeDetection neo = NeoForgeVersionDetector.detectNeoForge(rootDir, args, jar);
        if (neo != null) return new Detection(neo.vanilla, ArchitectureType.FORGE, neo.toList());
        ForgeVersionDetector.ForgeDetection forge = ForgeVersionDetector.detectForge(rootDir, args, jar);
        if (forge != null) return new Detection(forge.vanilla, ArchitectureType.FORGE, forge.toList());
        // Without a jar argument, detection ends after the Forge family and returns null.
        if (jar == null) return null;
        FabricVersionDetector.FabricDetection fabric = FabricVersionDetector.detectFabric(rootDir, jar);
        if (fabric != null) return new Detection(fabric.vanilla, ArchitectureType.FABRIC, fabric.toList());
        VanillaDetection vanilla = VanillaVersionDetector.detectVanilla(rootDir, jar);
        return vanilla == null ? null : new Detection(vanilla, ArchitectureType.VANILLA, vanilla.toList());
    }

    /**
     * Loads the injection data of the game version and hands every transformation it describes to
     * the class transformer. A version without data leaves every feature NOT_SUPPORTED.
     */
    static void configure(WAILTClassTransformer transformer, String mcVersion, ArchitectureType arch) throws IOException {
        VersionJson json;
        // The game version string is used as the directory name of the resource. A missing
        // resource returns early, so the transformer is registered with nothing in it.
        try (InputStream is = WhyAmILaggingTho.class.getResourceAsStream("/injections/" + mcVersion + "/version.json")) {
            if (is == null) {
                LOGGER.warn("No injection data for Minecraft {}.", mcVersion);
                return;
            }
            json = GSON.fromJson(new InputStreamReader(is, StandardCharsets.UTF_8), VersionJson.class);
        }
        // Needs both a mappings entry and a target entry for this exact architecture.
        if (json.mappings == null || !json.targets.containsKey(arch)) {
            LOGGER.warn("No mappings for Minecraft {} on {}.", mcVersion, arch);
            return;
        }
        RuntimeRemapper remapper = RuntimeRemapper.loadRemapper(mcVersion, json.mappings, json.targets.get(arch));
        // A null remapper ends configuration here, with no log line from this method.
        if (remapper == null) return;

        // A copy is made because getOrDefault may return the immutable List.of(), which the addAll
        // below would reject. Lines for ANY come first, then the architecture's own lines.
        List<String> atLines = new ArrayList<>(json.accessTransformers.getOrDefault(ArchitectureType.ANY, List.of()));
        // Skipping this case keeps the ANY lines from being added twice when the architecture
        // itself is ANY.
        if (arch != ArchitectureType.ANY) {
            atLines.addAll(json.accessTransformers.getOrDefault(arch, List.of()));
        }
        AtFile atFile = new AtFile();
        atFile.parse(atLines, remapper);
        // Each parsed class gets one AccessTransformer, and these are added before any feature
        // transformer.
        atFile.classes.values().forEach(atClass -> transformer.add(new AccessTransformer(atClass)));

        json.features.forEach((featureName, injections) -> {
            Feature feature = Features.getFeature(featureName);
            if (feature == null) {
                LOGGER.warn("Unknown feature {} in the injection data.", featureName);
                return;
            }
            for (Map.Entry<String, Map<ArchitectureType, MinecraftInjection>> entry : injections.entrySet()) {
                // An entry for this architecture wins, else the ANY entry is used. For example, an
                // injection with FORGE and ANY data uses the ANY data on a FABRIC server. When
                // neither entry is present, it is skipped silently.
                MinecraftInjection data = entry.getValue().getOrDefault(arch, entry.getValue().get(ArchitectureType.ANY));
                if (data == null) continue;
                // An injection name must match one the Feature declares; otherwise it is logged
                // and skipped.
                if (!feature.injections.containsKey(entry.getKey())) {
                    LOGGER.warn("Unknown injection {}.{} in the injection data.", featureName, entry.getKey());
                    continue;
                }
                // A null result means this injection adds no transformation.
                VisitorTransformer t = feature.injections.get(entry.getKey()).configure(mcVersion, arch, remapper, data);
                if (t != null) {
                    transformer.add(t);
                }
            }
        });
    }

    /**
     * Result of detect: the vanilla detection whose version picks the injection data, the
     * architecture, and the entries that go into VD_DETECTIONS.
     */
    record Detection(VanillaDetection vanilla, ArchitectureType arch, List<DetectionEntry> entries) {
    }
}
