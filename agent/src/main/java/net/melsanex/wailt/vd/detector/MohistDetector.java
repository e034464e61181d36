/*
 * Reads a Mohist server jar's manifest for three version strings. The Minecraft version comes from
 * the MCP section's Specification-Version, the Forge version from the Forge section's
 * Implementation-Version, and the Mohist version from its own section's Specification-Version. The
 * Java version comes from the class-file version of the jar's Main-Class. Nothing falls back to
 * "unknown" here: a missing section or entry fails the call, and a missing attribute leaves that
 * field null. MohistDetection lists the vanilla entries, then Forge, then Mohist.
 */
package net.melsanex.wailt.vd.detector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import net.melsanex.wailt.repack.net.covers1624.quack.util.JavaVersion;
import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.vd.detector.VanillaVersionDetector.VanillaDetection;
import net.melsanex.wailt.vd.util.DetectionEntry;

public class MohistDetector {

    @Nullable
    public static MohistDetection detectMohist(Path rootDir, String jarArg) throws IOException {
        // This is a case-sensitive substring test on the jar argument, and any other launch
        // returns null before the jar is opened.
        if (!jarArg.contains("mohist")) {
            return null;
        }

        String vanillaVersion;
        int javaVersion;
        String forgeVersion;
        String mohistVersion;
        try (ZipFile zip = new ZipFile(rootDir.resolve(jarArg).toFile())) {
            try (InputStream manifestStream = zip.getInputStream(zip.getEntry("META-INF/MANIFEST.MF"))) {
                Manifest manifest = new Manifest(manifestStream);
                // These values are read from per-entry sections named by package path, not from
                // the main attributes.
                vanillaVersion = manifest.getAttributes("net/minecraftforge/versions/mcp/").getValue("Specification-Version");
                forgeVersion = manifest.getAttributes("net/minecraftforge/versions/forge/").getValue("Implementation-Version");
                mohistVersion = manifest.getAttributes("com/mohistmc/").getValue("Specification-Version");

                String mainClass = manifest.getMainAttributes().getValue("Main-Class");
                // A dotted class name becomes a jar entry path, so com.example.Main is read from
                // com/example/Main.class.
                try (InputStream classStream = zip.getInputStream(zip.getEntry(mainClass.replace('.', '/') + ".class"))) {
                    // Skip to relevant bytes.
                    for (int i = 0; i < 7; i++) {
                        classStream.read();
                    }

                    // The byte goes to JavaVersion.parseFromClass, and the shortString of its
                    // result is parsed as an int. A short string that is not all digits throws
                    // NumberFormatException.
                    javaVersion = Integer.parseInt(JavaVersion.parseFromClass(classStream.read()).shortString);
                }
            }
        }

        // A jar whose manifest lacks an attribute still yields a detection here, with that value
        // left as null.
        return new MohistDetection(
                new VanillaDetection(vanillaVersion, javaVersion),
                forgeVersion,
                mohistVersion
        );
    }

    public static final class MohistDetection {

        public final VanillaDetection vanilla;
        public final String forgeVersion;
        public final String mohistVersion;

        public MohistDetection(VanillaDetection vanilla, String forgeVersion, String mohistVersion) {
            this.vanilla = vanilla;
            this.forgeVersion = forgeVersion;
            this.mohistVersion = mohistVersion;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj == null || obj.getClass() != this.getClass()) return false;
            var that = (MohistDetection) obj;
            return Objects.equals(this.vanilla, that.vanilla) &&
                    Objects.equals(this.forgeVersion, that.forgeVersion) &&
                    Objects.equals(this.mohistVersion, that.mohistVersion);
        }

        /**
         * The Forge entry precedes the Mohist entry, and both are appended to the list returned by
         * vanilla.toList().
         */
        public List<DetectionEntry> toList() {
            List<DetectionEntry> entries = vanilla.toList();
            entries.add(DetectionEntry.forgeDetection(forgeVersion));
            entries.add(DetectionEntry.mohistDetection(mohistVersion));
            return entries;
        }

        @Override
        public int hashCode() {
            return Objects.hash(vanilla, forgeVersion, mohistVersion);
        }

        @Override
        public String toString() {
            return "MohistDetection[" +
                    "vanilla=" + vanilla + ", " +
                    "forgeVersion=" + forgeVersion + ", " +
                    "mohistVersion=" + mohistVersion + ']';
        }

    }

}
