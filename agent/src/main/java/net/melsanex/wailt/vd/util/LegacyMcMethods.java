/*
 * Table of method locations used to tell legacy game builds apart. Each LegacyVersion names a
 * class in JVM internal form, a method name and the descriptor "()Z", which is a no-argument
 * method returning boolean. Most entries carry only the location and an empty lookup map. Three
 * entries on net/minecraft/server/MinecraftServer (methods "d", "c" and "s") also map a displayed
 * version string to a stable version id, such as "Beta 1.4_01" to "b1.4_01". The same key can map
 * differently in different entries: "Beta 1.9 Prerelease 3" gives "b1.9-pre3" under "c" but
 * "b1.9-pre4-1425" under "s".
 */
package net.melsanex.wailt.vd.util;

/**
 * Several short class names recur with different methods, for example "nv" with "g" and "j", and
 * "nb" with "j", "g" and "f", so an entry is identified by class and method together. Within one
 * lookup, addVersionLookup uses HashMap.put, so a repeated key keeps only its last value. In the
 * "d" entry, "Beta 1.0" ends up as "b1.0" rather than "b1.0_01", "Beta 1.3" as "b1.3-1731" and
 * "0.2.5" as "a0.2.5-0923". In "c", "Beta 1.6" ends up as "b1.6", and in "s", "Beta 1.9 Prerelease
 * 4" ends up as "b1.9-pre4-1441". Reordering these calls changes the result.
 */
public class LegacyMcMethods {

    // list of class + method id + method descriptor to detect the version
    public static final LegacyVersion[] LOCATIONS = new LegacyVersion[] {
            new LegacyVersion("oz", "d", "()Z"),
            new LegacyVersion("na", "j", "()Z"),
            new LegacyVersion("fc", "b", "()Z"),
            new LegacyVersion("ps", "d", "()Z"),
            new LegacyVersion("pp", "i", "()Z"),
            new LegacyVersion("pm", "h", "()Z"),
            new LegacyVersion("lq", "e", "()Z"),
            new LegacyVersion("nv", "g", "()Z"),
            new LegacyVersion("ho", "c", "()Z"),
            new LegacyVersion("rp", "d", "()Z"),
            new LegacyVersion("nx", "j", "()Z"),
            new LegacyVersion("tl", "d", "()Z"),
            new LegacyVersion("po", "i", "()Z"),
            new LegacyVersion("nm", "g", "()Z"),
            new LegacyVersion("nb", "j", "()Z"),
            new LegacyVersion("lf", "j", "()Z"),
            new LegacyVersion("pk", "h", "()Z"),
            new LegacyVersion("lc", "j", "()Z"),
            new LegacyVersion("kt", "i", "()Z"),
            new LegacyVersion("rd", "d", "()Z"),
            new LegacyVersion("nu", "g", "()Z"),
            new LegacyVersion("nv", "j", "()Z"),
            new LegacyVersion("tn", "d", "()Z"),
            new LegacyVersion("nm", "j", "()Z"),
            new LegacyVersion("kv", "j", "()Z"),
            new LegacyVersion("kq", "i", "()Z"),
            new LegacyVersion("rx", "d", "()Z"),
            new LegacyVersion("mw", "j", "()Z"),
            new LegacyVersion("pn", "i", "()Z"),
            new LegacyVersion("nj", "j", "()Z"),
            new LegacyVersion("kp", "i", "()Z"),
            new LegacyVersion("qy", "d", "()Z"),
            new LegacyVersion("nb", "g", "()Z"),
            new LegacyVersion("nd", "j", "()Z"),
            new LegacyVersion("nt", "g", "()Z"),
            new LegacyVersion("th", "d", "()Z"),
            new LegacyVersion("lt", "e", "()Z"),
            new LegacyVersion("lb", "j", "()Z"),
            new LegacyVersion("lh", "j", "()Z"),
            new LegacyVersion("mb", "e", "()Z"),
            new LegacyVersion("ne", "j", "()Z"),
            new LegacyVersion("rs", "d", "()Z"),
            new LegacyVersion("ti", "d", "()Z"),
            new LegacyVersion("mm", "f", "()Z"),
            new LegacyVersion("oa", "g", "()Z"),
            new LegacyVersion("ms", "f", "()Z"),
            new LegacyVersion("si", "d", "()Z"),
            new LegacyVersion("nz", "j", "()Z"),
            new LegacyVersion("jd", "d", "()Z"),
            new LegacyVersion("rv", "d", "()Z"),
            new LegacyVersion("lh", "e", "()Z"),
            new LegacyVersion("hf", "c", "()Z"),
            new LegacyVersion("qd", "d", "()Z"),
            new LegacyVersion("ry", "d", "()Z"),
            new LegacyVersion("so", "d", "()Z"),
            new LegacyVersion("io", "c", "()Z"),
            new LegacyVersion("jl", "e", "()Z"),
            new LegacyVersion("le", "e", "()Z"),
            new LegacyVersion("pd", "g", "()Z"),
            new LegacyVersion("net/minecraft/server/MinecraftServer", "d", "()Z")
                    .addVersionLookup("Beta 1.4_01", "b1.4_01")
                    .addVersionLookup("0.2.5_02", "a0.2.5_02")
                    .addVersionLookup("0.2.5_01", "a0.2.5_01")
                    .addVersionLookup("Beta 1.1_01", "b1.1_01")
                    .addVersionLookup("Beta 1.1_02", "b1.1_02")
                    .addVersionLookup("Beta 1.0", "b1.0_01")
                    .addVersionLookup("0.2.0", "a0.2.0")
                    .addVersionLookup("0.2.1", "a0.2.1")
                    .addVersionLookup("0.2.2", "a0.2.2")
                    .addVersionLookup("Beta 1.4", "b1.4")
                    .addVersionLookup("0.2.3", "a0.2.3")
                    .addVersionLookup("0.2.4", "a0.2.4")
                    .addVersionLookup("0.2.6", "a0.2.6")
                    .addVersionLookup("Beta 1.0", "b1.0")
                    .addVersionLookup("0.2.6_01", "a0.2.6_01")
                    .addVersionLookup("0.2.7", "a0.2.7")
                    .addVersionLookup("0.2.8", "a0.2.8")
                    .addVersionLookup("Beta 1.2", "b1.2")
                    .addVersionLookup("0.2.2_01", "a0.2.2_01")
                    .addVersionLookup("Beta 1.1", "b1.1")
                    .addVersionLookup("0.2.6_02", "a0.2.6_02")
                    .addVersionLookup("Beta 1.3", "b1.3-1647")
                    .addVersionLookup("0.2.5", "a0.2.5-1004")
                    .addVersionLookup("Beta 1.2_01", "b1.2_01")
                    .addVersionLookup("Beta 1.3", "b1.3-1731")
                    .addVersionLookup("0.2.5", "a0.2.5-0923")
                    .addVersionLookup("0.1.3", "a0.1.3")
                    .addVersionLookup("0.1.4", "a0.1.4")
                    .addVersionLookup("0.2.0_01", "a0.2.0_01"),
            new LegacyVersion("pl", "h", "()Z"),
            new LegacyVersion("qe", "d", "()Z"),
            new LegacyVersion("ru", "d", "()Z"),
            new LegacyVersion("ri", "d", "()Z"),
            new LegacyVersion("md", "e", "()Z"),
            new LegacyVersion("my", "g", "()Z"),
            new LegacyVersion("px", "d", "()Z"),
            new LegacyVersion("nb", "f", "()Z"),
            new LegacyVersion("ft", "b", "()Z"),
            new LegacyVersion("rj", "d", "()Z"),
            new LegacyVersion("lm", "e", "()Z"),
            new LegacyVersion("ir", "d", "()Z"),
            new LegacyVersion("pw", "d", "()Z"),
            new LegacyVersion("np", "g", "()Z"),
            new LegacyVersion("sa", "d", "()Z"),
            new LegacyVersion("jn", "e", "()Z"),
            new LegacyVersion("sn", "d", "()Z"),
            new LegacyVersion("nd", "g", "()Z"),
            new LegacyVersion("ph", "h", "()Z"),
            new LegacyVersion("ib", "c", "()Z"),
            new LegacyVersion("jm", "e", "()Z"),
            new LegacyVersion("ie", "c", "()Z"),
            new LegacyVersion("qc", "d", "()Z"),
            new LegacyVersion("is", "d", "()Z"),
            new LegacyVersion("mr", "f", "()Z"),
            new LegacyVersion("mu", "f", "()Z"),
            new LegacyVersion("mz", "g", "()Z"),
            new LegacyVersion("ip", "d", "()Z"),
            new LegacyVersion("qz", "d", "()Z"),
            new LegacyVersion("li", "e", "()Z"),
            new LegacyVersion("hg", "c", "()Z"),
            new LegacyVersion("sp", "d", "()Z"),
            new LegacyVersion("la", "j", "()Z"),
            new LegacyVersion("kz", "j", "()Z"),
            new LegacyVersion("sk", "d", "()Z"),
            new LegacyVersion("io", "d", "()Z"),
            new LegacyVersion("rw", "d", "()Z"),
            new LegacyVersion("ni", "g", "()Z"),
            new LegacyVersion("pf", "g", "()Z"),
            new LegacyVersion("net/minecraft/server/MinecraftServer", "c", "()Z")
                    .addVersionLookup("Beta 1.6.2", "b1.6.2")
                    .addVersionLookup("Beta 1.6.1", "b1.6.1")
                    .addVersionLookup("0.1.1", "a0.1.1-1707")
                    .addVersionLookup("Beta 1.6", "b1.6-pre-trailer")
                    .addVersionLookup("Beta 1.6.6", "b1.6.6")
                    .addVersionLookup("Beta 1.6.5", "b1.6.5")
                    .addVersionLookup("Beta 1.6 Test Build 3", "b1.6-tb3")
                    .addVersionLookup("Beta 1.6.4", "b1.6.4")
                    .addVersionLookup("Beta 1.6.3", "b1.6.3")
                    .addVersionLookup("Beta 1.8.1", "b1.8.1")
                    .addVersionLookup("Beta 1.5_02", "b1.5_02")
                    .addVersionLookup("Beta 1.5_01", "b1.5_01")
                    .addVersionLookup("Beta 1.8", "b1.8")
                    .addVersionLookup("Beta 1.7", "b1.7")
                    .addVersionLookup("Beta 1.6", "b1.6")
                    .addVersionLookup("Beta 1.5", "b1.5")
                    .addVersionLookup("Beta 1.8 Pre-release 2 ;)", "b1.8-pre2")
                    .addVersionLookup("Beta 1.8 Pre-release", "b1.8-pre1-091358")
                    .addVersionLookup("Beta 1.9 Prerelease", "b1.9-pre1")
                    .addVersionLookup("Beta 1.7.3", "b1.7.3")
                    .addVersionLookup("Beta 1.9 Prerelease 3", "b1.9-pre3")
                    .addVersionLookup("Beta 1.7.2", "b1.7.2")
                    .addVersionLookup("Beta 1.9 Prerelease 2", "b1.9-pre2")
                    .addVersionLookup("0.1.2_01", "a0.1.2_01")
                    .addVersionLookup("Beta 1.7_01", "b1.7_01")
                    .addVersionLookup("0.1.0", "a0.1.0"),
            new LegacyVersion("nu", "j", "()Z"),
            new LegacyVersion("lj", "e", "()Z"),
            new LegacyVersion("net/minecraft/server/MinecraftServer", "s", "()Z")
                    .addVersionLookup("Beta 1.9 Prerelease 3", "b1.9-pre4-1425")
                    .addVersionLookup("RC2", "1.0.0-rc2-1656")
                    .addVersionLookup("Beta 1.9 Prerelease 4", "b1.9-pre4-1435")
                    .addVersionLookup("Beta 1.9 Prerelease 5", "b1.9-pre5")
                    .addVersionLookup("Beta 1.9 Prerelease 6", "b1.9-pre6")
                    .addVersionLookup("Beta 1.9 Prerelease 4", "b1.9-pre4-1441")
                    .addVersionLookup("1.2", "1.2-pre")
                    .addVersionLookup("12w05a", "12w05a-1442"),
            new LegacyVersion("ig", "c", "()Z"),
            new LegacyVersion("mc", "e", "()Z"),
            new LegacyVersion("tm", "d", "()Z"),
            new LegacyVersion("ko", "i", "()Z"),
            new LegacyVersion("hn", "c", "()Z"),
            new LegacyVersion("ls", "e", "()Z"),
            new LegacyVersion("ku", "i", "()Z"),
            new LegacyVersion("rt", "d", "()Z"),
            new LegacyVersion("pf", "d", "()Z"),
            new LegacyVersion("fs", "b", "()Z"),
            new LegacyVersion("rk", "d", "()Z"),
            new LegacyVersion("ld", "j", "()Z"),
            new LegacyVersion("nc", "j", "()Z"),
            new LegacyVersion("hz", "c", "()Z"),
            new LegacyVersion("lg", "j", "()Z"),
    };
}
