/*
 * Mutable record of one method location (class, method, descriptor) plus a map from version string
 * to stable version id, filled by chained addVersionLookup calls.
 */
package net.melsanex.wailt.vd.util;

import java.util.HashMap;
import java.util.Map;

public class LegacyVersion {

    public final String cName;
    public final String method;
    public final String desc;
    public final Map<String, String> versionLookup = new HashMap<>();


    public LegacyVersion(String cName, String method, String desc) {
        this.cName = cName;
        this.method = method;
        this.desc = desc;
    }

    /**
     * Returns this so calls chain at construction; a repeated key replaces its earlier value.
     */
    public LegacyVersion addVersionLookup(String version, String stableVersion) {
        versionLookup.put(version, stableVersion);
        return this;
    }

}
