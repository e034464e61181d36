/*
 * Translates class, method and field names in ASM bytecode from one naming scheme to another,
 * using a named mapping file bundled per game version. loadRemapper reads that resource, checks
 * that both scheme names exist, and builds a one-directional map. The overridden Remapper hooks
 * look names up in that map and return the input unchanged when no entry exists. The remap
 * overloads copy an ObfMapping or instruction block before rewriting type, method and field
 * operands, so the caller's object is not modified.
 */
package net.melsanex.wailt.mappings;

import java.io.IOException;
import java.io.InputStream;

import net.melsanex.wailt.data.MappingType;
import net.melsanex.wailt.repack.codechicken.asm.ASMBlock;
import net.melsanex.wailt.repack.codechicken.asm.ObfMapping;
import net.melsanex.wailt.repack.net.minecraftforge.srgutils.IMappingFile;
import net.melsanex.wailt.repack.net.minecraftforge.srgutils.INamedMappingFile;
import net.melsanex.wailt.repack.org.jetbrains.annotations.Contract;
import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.repack.org.objectweb.asm.commons.Remapper;
import net.melsanex.wailt.repack.org.objectweb.asm.tree.AbstractInsnNode;
import net.melsanex.wailt.repack.org.objectweb.asm.tree.FieldInsnNode;
import net.melsanex.wailt.repack.org.objectweb.asm.tree.MethodInsnNode;
import net.melsanex.wailt.repack.org.objectweb.asm.tree.TypeInsnNode;
import net.melsanex.wailt.repack.org.slf4j.Logger;
import net.melsanex.wailt.repack.org.slf4j.LoggerFactory;

public class RuntimeRemapper extends Remapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeRemapper.class);

    private final IMappingFile mappings;

    public RuntimeRemapper(IMappingFile mappings) {
        this.mappings = mappings;
    }

    @Nullable
    public static RuntimeRemapper loadRemapper(String mcVersion, MappingType from, MappingType to) {
        try (InputStream is = RuntimeRemapper.class.getResourceAsStream("/injections/" + mcVersion + "/mappings.tsrg2")) {
            if (is == null) {
                LOGGER.warn("Mappings for {} not found..", mcVersion);
                return null;
            }

            INamedMappingFile mappings = INamedMappingFile.load(is);
            if (!mappings.getNames().contains(from.name())) {
                LOGGER.warn("{} does not exist in mappings..", from);
                return null;
            }
            if (!mappings.getNames().contains(to.name())) {
                LOGGER.warn("{} does not exist in mappings..", to);
                return null;
            }

            return new RuntimeRemapper(mappings.getMap(from.name(), to.name()));
        } catch (IOException ex) {
            LOGGER.warn("Failed to load mappings for {}.", mcVersion, ex);
            return null;
        }
    }

    @Override
    public String map(String internalName) {
        IMappingFile.IClass clazz = mappings.getClass(internalName);
        // Class names with no entry pass through unchanged.
        return clazz != null ? clazz.getMapped() : internalName;
    }

    @Override
    public String mapMethodName(String owner, String name, String descriptor) {
        IMappingFile.IClass clazz = mappings.getClass(owner);
        if (clazz == null) return name;
        // The lookup is by original name and descriptor within the original-named owner, so the
        // owner must not already be mapped.
        IMappingFile.IMethod method = clazz.getMethod(name, descriptor);
        if (method == null) return name;
        return method.getMapped();
    }

    @Override
    public String mapFieldName(String owner, String name, String descriptor) {
        IMappingFile.IClass clazz = mappings.getClass(owner);
        if (clazz == null) return name;
        IMappingFile.IField field = findField(clazz, name, descriptor);
        if (field == null) return name;
        return field.getMapped();
    }

    @Nullable
    private IMappingFile.IField findField(IMappingFile.IClass clazz, String name, String descriptor) {
        // Linear scan of the class's fields; an entry without a descriptor matches on name alone,
        // and the first match wins.
        for (IMappingFile.IField field : clazz.getFields()) {
            if (field.getOriginal().equals(name)) {
                if (field.getDescriptor() == null || field.getDescriptor().equals(descriptor)) {
                    return field;
                }
            }
        }

        return null;
    }

    public ObfMapping remap(ObfMapping mapping) {
        // Copied first so the caller's mapping keeps its original names.
        return mapping.copy()
                .map(this);
    }

    @Nullable
    @Contract ("!null->!null")
    public ASMBlock remap(@Nullable ASMBlock block) {
        if (block == null) return null;
        // The block is copied and only the copy's instructions are rewritten in place.
        block = block.copy();
        for (AbstractInsnNode node : block.list) {
            if (node instanceof TypeInsnNode) {
                TypeInsnNode tNode = (TypeInsnNode) node;
                tNode.desc = mapType(tNode.desc);
            } else if (node instanceof MethodInsnNode) {
                MethodInsnNode mNode = (MethodInsnNode) node;
                // Order matters: the name lookup needs the original owner and descriptor, so the
                // name is mapped before desc and owner are overwritten.
                mNode.name = mapMethodName(mNode.owner, mNode.name, mNode.desc);
                mNode.desc = mapMethodDesc(mNode.desc);
                mNode.owner = mapType(mNode.owner);
            } else if (node instanceof FieldInsnNode) {
                FieldInsnNode fNode = (FieldInsnNode) node;
                // As with methods, the field name is resolved against the still-original owner and
                // descriptor before those are replaced.
                fNode.name = mapFieldName(fNode.owner, fNode.name, fNode.desc);
                fNode.desc = mapDesc(fNode.desc);
                fNode.owner = mapType(fNode.owner);
            }
        }
        return block;
    }
}
