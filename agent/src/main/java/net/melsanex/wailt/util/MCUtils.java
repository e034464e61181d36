package net.melsanex.wailt.util;

/**
 * Packs chunk coordinates into one long, x in the low and z in the high 32 bits.
 */
public class MCUtils {

    public static long chunkLong(int x, int z) {
        // The masks keep a negative x from sign-extending over z. Example: x = -1, z = 2 gives
        // 0x00000002FFFFFFFF.
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    public static int chunkX(long chunk) {
        return (int) chunk;
    }

    public static int chunkZ(long chunk) {
        return (int) (chunk >>> 32);
    }
}
