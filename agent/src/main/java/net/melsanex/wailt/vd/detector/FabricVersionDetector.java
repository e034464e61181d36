/*
 * Reports the Minecraft version of a Fabric server launch. It returns null unless the jar argument
 * names Fabric. It first reads "game-version" from install.properties inside that jar. It then
 * looks for a vanilla server jar in three places: the versions folder, the .fabric folder, and
 * finally the jar named in fabric-server-launcher.properties, or server.jar if none is named. When
 * no jar yields a detection, it builds one from the game version, or "unknown", with Java version
 * -1. The Fabric loader version itself is never read.
 */
package net.melsanex.wailt.vd.detector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.vd.detector.VanillaVersionDetector.VanillaDetection;
import net.melsanex.wailt.vd.util.DetectionEntry;
import net.melsanex.wailt.vd.util.Utils;

public class FabricVersionDetector {

    @Nullable
    public static FabricDetection detectFabric(Path rootDir, String jarArg) throws IOException {
        // This is a case-sensitive substring test on the whole argument, so "fabric" anywhere in
        // the path passes, and a null jarArg throws here.
        if (!jarArg.contains("fabric")) {
            return null;
        }
        String mcVersion = null;
        int javaVersion = -1;

        // A missing or non-zip launcher jar throws IOException to the caller, and
        // try-with-resources closes the zip before any other jar is opened.
        try (ZipFile zip = new ZipFile(rootDir.resolve(jarArg).toFile())) {
            ZipEntry installProps = zip.getEntry("install.properties");
            if (installProps != null) {
                Properties props = Utils.loadProps(zip.getInputStream(installProps));
                String gameVersion = props.getProperty("game-version");
                if (gameVersion != null) {
                    mcVersion = gameVersion;
                }
            }
        }
        VanillaDetection vanilla = null;
        if (mcVersion != null) {
            // For game-version 1.20.1 this resolves rootDir/versions/1.20.1/server-1.20.1.jar.
            Path versionsJar = rootDir.resolve("versions").resolve(mcVersion).resolve("server-" + mcVersion + ".jar");
            vanilla = VanillaVersionDetector.detectVanillaFromJar(versionsJar);
            if (vanilla == null) {
                // This is tried only when the versions jar gave no detection, for example
                // rootDir/.fabric/server/1.20.1-server.jar.
                Path dotFabricJar = rootDir.resolve(".fabric").resolve("server").resolve(mcVersion + "-server.jar");
                vanilla = VanillaVersionDetector.detectVanillaFromJar(dotFabricJar);

            }
        }
        // The launcher properties are read even when a vanilla jar was already found, but their
        // serverJar value is only used in the fallback below.
        Path launchPropertiesFile = rootDir.resolve("fabric-server-launcher.properties");
        String serverJar = "server.jar";
        if (Files.exists(launchPropertiesFile)) {
            Properties props = Utils.loadProps(launchPropertiesFile);
            String path = props.getProperty("serverJar");
            if (path != null) {
                serverJar = path;
            }
        }
        // This is reached when install.properties had no game version or both version-specific
        // jars failed, and it uses a path relative to rootDir.
        if (vanilla == null) {
            vanilla = VanillaVersionDetector.detectVanillaFromJar(rootDir.resolve(serverJar));
        }
        if (vanilla == null) {
            // When every jar lookup fails, the version from install.properties is kept and the
            // Java version is set to -1.
            vanilla = new VanillaDetection(mcVersion != null ? mcVersion : "unknown", -1);
        }
        return new FabricDetection(vanilla, "unknown");
    }

    public static final class FabricDetection {

        public final VanillaDetection vanilla;

        public final String fabricVersion;

        public FabricDetection(VanillaDetection vanilla, String fabricVersion) {
            this.vanilla = vanilla;
            this.fabricVersion = fabricVersion;
        }

        /**
         * The Fabric entry goes after the vanilla entries, and vanilla.toList() must return a
         * mutable list or add throws.
         */
        public List<DetectionEntry> toList() {
            List<DetectionEntry> entries = vanilla.toList();
            entries.add(DetectionEntry.fabricDetection(fabricVersion));
            return entries;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj == null || obj.getClass() != this.getClass()) return false;
            var that = (FabricDetection) obj;
            return Objects.equals(this.vanilla, that.vanilla) &&
                    Objects.equals(this.fabricVersion, that.fabricVersion);
        }

        @Override
        public int hashCode() {
            return Objects.hash(vanilla, fabricVersion);
        }

        @Override
        public String toString() {
            return "FabricDetection[" +
                    "vanilla=" + vanilla + ", " +
                    "fabricVersion=" + fabricVersion + ']';
        }

    }

}
