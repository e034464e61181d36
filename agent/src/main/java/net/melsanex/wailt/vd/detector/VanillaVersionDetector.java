/*
 * Identifies a Minecraft server jar's version by reading it as a zip. Modern jars carry a
 * version.json whose id and java_version are used. Older jars fall back to scanning the known
 * methods listed in LegacyMcMethods.LOCATIONS for the "Starting minecraft server version" log
 * constant, and if that fails, to scanning every class in the jar. Results are VanillaDetection
 * values whose Java version is -1 when unknown, and they turn into detection entries via toList.
 */
package net.melsanex.wailt.vd.detector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.melsanex.wailt.repack.com.google.gson.JsonObject;
import net.melsanex.wailt.repack.net.covers1624.quack.collection.ColUtils;
import net.melsanex.wailt.repack.net.covers1624.quack.gson.JsonUtils;
import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.repack.org.objectweb.asm.ClassReader;
import net.melsanex.wailt.repack.org.objectweb.asm.ClassVisitor;
import net.melsanex.wailt.repack.org.objectweb.asm.MethodVisitor;
import net.melsanex.wailt.repack.org.objectweb.asm.Opcodes;
import net.melsanex.wailt.vd.util.DetectionEntry;
import net.melsanex.wailt.vd.util.LegacyMcMethods;
import net.melsanex.wailt.vd.util.LegacyVersion;
import net.melsanex.wailt.vd.util.Utils;

public class VanillaVersionDetector {

    /**
     * jarArg is resolved against rootDir; an absolute jarArg replaces rootDir, as Path.resolve
     * does.
     */
    @Nullable
    public static VanillaDetection detectVanilla(Path rootDir, String jarArg) throws IOException {
        return detectVanillaFromJar(rootDir.resolve(jarArg));
    }

    @Nullable
    public static VanillaDetection detectVanillaFromJar(Path jar) throws IOException {
        // A missing jar gives null rather than an exception; a present but unreadable zip still
        // throws from ZipFile.
        if (Files.notExists(jar)) {
            return null;
        }

        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("version.json");
            if (entry == null) return detectLegacy(zip);

            // Absent keys fall back to "unknown" and -1 instead of failing.
            JsonObject rawJson = JsonUtils.parseRaw(zip.getInputStream(entry)).getAsJsonObject();
            String id = JsonUtils.getString(rawJson, "id", "unknown");
            int javaVersion = JsonUtils.getInt(rawJson, "java_version", -1);

            return new VanillaDetection(id, javaVersion);
        }
    }

    @Nullable
    private static VanillaDetection detectLegacy(ZipFile zip) throws IOException {
        // Locations are tried in list order, and the first class that yields a version wins. The
        // raw string is mapped through versionLookup and falls back to itself when it has no
        // mapping.
        for (LegacyVersion version : LegacyMcMethods.LOCATIONS) {
            ZipEntry entry = zip.getEntry(version.cName + ".class");
            if (entry != null) {
                String found = scanClass(zip.getInputStream(entry), version.method, version.desc);
                if (found != null) {
                    return new VanillaDetection(version.versionLookup.getOrDefault(found, found), -1);
                }
            }
        }
        return bruteForceDetect(zip);
    }

    @Nullable
    private static VanillaDetection bruteForceDetect(ZipFile zip) throws IOException {
        // Reads classes in zip entry order and returns the first one whose methods hold the log
        // constant, so when nothing matches every class in the jar is parsed.
        for (ZipEntry entry : ColUtils.iterable(zip.entries())) {
            if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                continue;
            }
            String found = scanClass(zip.getInputStream(entry), "*", "*");
            if (found != null) {
                return new VanillaDetection(found, -1);
            }
        }
        return null;
    }

    // Looks for the server startup log string constant in matching methods ("*" matches any name/descriptor).
    @Nullable
    private static String scanClass(InputStream is, String method, String desc) throws IOException {
        // The holder lets the anonymous visitor report its result; each matching constant
        // overwrites it, so the last match in the class is the one returned.
        AtomicReference<String> ref = new AtomicReference<>();
        ClassReader reader = new ClassReader(is);
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            @Nullable
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                // Returning null makes ASM skip the method body entirely.
                if (!matches(method, name) || !matches(desc, descriptor)) return null;

                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitLdcInsn(Object value) {
                        if (value instanceof String) {
                            String s = (String) value;
                            if (s.startsWith("Starting minecraft server version ")) {
                                // For "Starting minecraft server version 1.7.10" this stores
                                // "1.7.10".
                                ref.set(s.substring("Starting minecraft server version ".length()).trim());
                            }
                        }
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return ref.get();
    }

    private static boolean matches(String expected, String actual) {
        return expected.equals("*") || expected.equals(actual);
    }

    /**
     * A javaVersion of -1 marks an unknown Java version, and version may be the literal "unknown".
     */
    public final static class VanillaDetection {
        public final String version;
        public final int javaVersion;

        public VanillaDetection(String version, int javaVersion) {
            this.version = version;
            this.javaVersion = javaVersion;
        }

        public List<DetectionEntry> toList() {
            return Utils.nonNullListOf(DetectionEntry.vanillaDetection(version), DetectionEntry.javaDetection(javaVersion));
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) return true;
            if (obj == null || obj.getClass() != this.getClass()) return false;
            VanillaDetection that = (VanillaDetection) obj;
            return Objects.equals(this.version, that.version) &&
                    this.javaVersion == that.javaVersion;
        }

        @Override
        public int hashCode() {
            return Objects.hash(version, javaVersion);
        }

        @Override
        public String toString() {
            return "VanillaDetection[" +
                    "version=" + version + ", " +
                    "javaVersion=" + javaVersion + ']';
        }

    }
}
