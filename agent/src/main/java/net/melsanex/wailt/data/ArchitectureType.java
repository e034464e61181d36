/*
 * Names the loader architecture; lowerName gives the form used in resource paths.
 */
package net.melsanex.wailt.data;

import java.util.Locale;

public enum ArchitectureType {
    ANY,
    VANILLA,
    FORGE,
    FABRIC;

    public String lowerName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Forge takes precedence when both flags are true; neither flag gives VANILLA.
     */
    public static ArchitectureType getArchitecture(boolean isForge, boolean isFabric) {
        return isForge ? FORGE : (isFabric ? FABRIC : VANILLA);
    }
}
