/*
 * Value type that pairs a platform type tag with a version string. The static factories fix the
 * tag for each known platform ("minecraft", "java", "neoforge", "forge", "mohist", "fabric"), so
 * callers pass only the version. Equality, hashing and toString all use both fields, so two
 * detections of the same type and version compare equal and can serve as map keys or set members.
 */
package net.melsanex.wailt.vd.util;

import java.util.Objects;

import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;

public final class DetectionEntry {

    public final String type;
    public final String version;

    public DetectionEntry(String type, String version) {
        this.type = type;
        this.version = version;
    }

    public static DetectionEntry vanillaDetection(String version) {
        return new DetectionEntry("minecraft", version);
    }

    /**
     * A Java version of -1 stands for none found and yields null instead of an entry, so callers
     * must null-check the result; Utils.nonNullListOf drops such nulls.
     */
    @Nullable
    public static DetectionEntry javaDetection(int version) {
        if (version == -1) {
            return null;
        }
        return new DetectionEntry("java", String.valueOf(version));
    }

    public static DetectionEntry neoForgeDetection(String version) {
        return new DetectionEntry("neoforge", version);
    }

    public static DetectionEntry forgeDetection(String version) {
        return new DetectionEntry("forge", version);
    }

    public static DetectionEntry mohistDetection(String version) {
        return new DetectionEntry("mohist", version);
    }

    public static DetectionEntry fabricDetection(String version) {
        return new DetectionEntry("fabric", version);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null || obj.getClass() != getClass()) return false;
        DetectionEntry that = (DetectionEntry) obj;
        return Objects.equals(this.type, that.type) &&
                Objects.equals(this.version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, version);
    }

    @Override
    public String toString() {
        return "DetectionEntry[" +
                "type=" + type + ", " +
                "version=" + version + ']';
    }

}
