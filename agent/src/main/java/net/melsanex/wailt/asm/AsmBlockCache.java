/*
 * Resolves named ASM blocks from bundled resource files, reading each file once and caching its
 * blocks by version and architecture. getAsmBlock picks the architecture and block name from a
 * notation, getAsmBlocks returns the cached map or loads it through loadASM, and a missing block
 * goes to the overridable blockNotFound hook. Files that are absent or fail to load are cached as
 * empty maps.
 */
package net.melsanex.wailt.asm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.melsanex.wailt.data.ArchitectureType;
import net.melsanex.wailt.repack.codechicken.asm.ASMBlock;
import net.melsanex.wailt.repack.codechicken.asm.ASMReader;
import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.repack.org.slf4j.Logger;
import net.melsanex.wailt.repack.org.slf4j.LoggerFactory;

public class AsmBlockCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsmBlockCache.class);

    private final Map<String, Map<String, ASMBlock>> blocksMap = new HashMap<>();

    @Nullable
    public ASMBlock getAsmBlock(String id, ArchitectureType type, String notation) {
        // A notation is either 'block', which uses the caller's architecture, or 'arch:block'; for
        // example 'forge:tick' gives arch 'forge' and block 'tick'. Any other segment count is
        // logged and yields null.
        String[] segs = notation.split(":");
        if (segs.length == 0) {
            LOGGER.error("Malformed block notation '" + notation + "' In {} {}", id, type);
            return null;
        }

        String arch;
        String blockName;
        if (segs.length == 1) {
            arch = type.lowerName();
            blockName = segs[0];
        } else if (segs.length == 2) {
            arch = segs[0];
            blockName = segs[1];
        } else {
            LOGGER.error("Malformed block notation '" + notation + "' In {} {}", id, type);
            return null;
        }
        Map<String, ASMBlock> blocks;
        // Architectures starting with 'common' are shared by all versions, so the id is dropped
        // from both the cache key and the resource path.
        if (arch.startsWith("common")) {
            blocks = getAsmBlocks(null, arch);
        } else {
            blocks = getAsmBlocks(id, arch);
        }

        ASMBlock block = blocks.get(blockName);
        if (block == null) {
            return blockNotFound(notation);
        }
        return block;
    }

    @Nullable
    protected ASMBlock blockNotFound(String notation) {
        LOGGER.error("Block {} does not exist.", notation);
        return null;
    }

    private Map<String, ASMBlock> getAsmBlocks(@Nullable String id, String name) {
        // The key is the id followed by the name with no separator, e.g. id '1.20' and 'forge'
        // give '1.20forge'.
        String key = (id != null ? id : "") + name;
        Map<String, ASMBlock> blocks = blocksMap.get(key);
        if (blocks != null) {
            return blocks;
        }

        try {
            blocks = loadASM(id, name);
        } catch (IOException ex) {
            LOGGER.error("", ex);
        }
        // Caching the empty map means a missing or broken file is logged once and later lookups
        // find nothing without reading it again.
        if (blocks == null) {
            blocks = Collections.emptyMap();
        }
        blocksMap.put(key, blocks);
        return blocks;
    }

    @Nullable
    protected Map<String, ASMBlock> loadASM(@Nullable String version, String architecture) throws IOException {
        // An absent resource returns null rather than throwing; any error while reading is wrapped
        // as IOException.
        String resource = "/injections/" + (architecture.startsWith("common") ? architecture : version + "/" + architecture) + ".asm";
        LOGGER.debug("Loading ASM: {}", resource);
        try (InputStream is = AsmBlockCache.class.getResourceAsStream(resource)) {
            if (is == null) {
                return null;
            }
            return ASMReader.loadResource(is, resource);
        } catch (Throwable ex) {
            throw new IOException("Failed to load common ASM resource. " + resource, ex);
        }
    }
}
