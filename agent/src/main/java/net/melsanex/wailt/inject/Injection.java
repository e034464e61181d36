/*
 * Represents one named bytecode patch that belongs to a Feature, and tracks whether the patch was
 * applied. configure turns a MinecraftInjection description into a VisitorTransformer for the
 * given version and architecture. It chooses between adding interfaces to a class, injecting an
 * ASM block into a method, or writing a method. The transformer reports back through a listener,
 * and each state change is pushed to the owning feature so that its availability is recomputed.
 */
package net.melsanex.wailt.inject;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import net.melsanex.wailt.asm.AsmBlockCache;
import net.melsanex.wailt.data.ArchitectureType;
import net.melsanex.wailt.data.MinecraftInjection;
import net.melsanex.wailt.inject.transform.MethodInjector;
import net.melsanex.wailt.inject.transform.MethodWriter;
import net.melsanex.wailt.inject.transform.VisitorTransformer;
import net.melsanex.wailt.mappings.RuntimeRemapper;
import net.melsanex.wailt.repack.codechicken.asm.ASMBlock;
import net.melsanex.wailt.repack.codechicken.asm.ObfMapping;
import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.repack.org.jetbrains.annotations.VisibleForTesting;
import net.melsanex.wailt.repack.org.objectweb.asm.ClassVisitor;
import net.melsanex.wailt.repack.org.objectweb.asm.Opcodes;
import net.melsanex.wailt.repack.org.slf4j.Logger;
import net.melsanex.wailt.repack.org.slf4j.LoggerFactory;

public class Injection {
    private static final Logger LOGGER = LoggerFactory.getLogger(Injection.class);

    private static final AsmBlockCache asmBlockCache = new AsmBlockCache();

    public final String name;

    /**
     * Set by the Feature constructor. setState and name() assert that it is present, so the
     * injection has to belong to a feature before either is called.
     */
    @Nullable
    transient Feature feature;

    /**
     * Stays NOT_SUPPORTED unless configure is called. The owning feature counts as available only
     * once all its injections reach APPLIED.
     */
    public State state = State.NOT_SUPPORTED;

    public Injection(String name) {
        this.name = name;
    }

    @Nullable
    public VisitorTransformer configure(String mcVersion, ArchitectureType target, RuntimeRemapper remapper, MinecraftInjection data) {
        // The state is set before the transformer is built. An injection whose asm blocks fail to
        // load returns null but is left UN_APPLIED rather than NOT_SUPPORTED.
        setState(State.UN_APPLIED);

        VisitorTransformer transformer;
        switch (data.type) {
            case CLASS_INTERFACE -> transformer = createClassIFaceInjector(remapper, data);
            case METHOD_INJECT -> transformer = createInjector(mcVersion, target, remapper, data);
            case METHOD_WRITE -> transformer = createWriter(mcVersion, target, remapper, data);
            default -> throw new RuntimeException("Switch falloff.");
        }
        if (transformer == null) return null;

        // Only a non-null transformer gets the listener. onApplied and onFailure move the state to
        // APPLIED or FAILED, and each move triggers an availability update on the feature.
        transformer.listener = new VisitorTransformer.Listener() {
            @Override
            public void onApplied() {
                setState(State.APPLIED);
            }

            @Override
            public void onFailure() {
                setState(State.FAILED);
            }
        };

        return transformer;
    }

    private VisitorTransformer createClassIFaceInjector(RuntimeRemapper remapper, MinecraftInjection data) {
        // The mapping descriptor is remapped once here, and its owner gives the class name the
        // transformer targets.
        ObfMapping mapping = remapper.remap(ObfMapping.fromDesc(Objects.requireNonNull(data.mapping)));

        return new VisitorTransformer() {
            @Override
            public String className() {
                return mapping.s_owner;
            }

            @Override
            public ClassVisitor visitor(ClassVisitor delegate) {
                return new ClassVisitor(Opcodes.ASM9, delegate) {
                    @Override
                    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                        // The class's existing interfaces are kept first, and the configured ones,
                        // remapped to runtime names, are appended after them. A null interfaces
                        // array is treated as empty.
                        List<String> iFaceList = new LinkedList<>();
                        if (interfaces != null) {
                            Collections.addAll(iFaceList, interfaces);
                        }
                        for (String iFace : Objects.requireNonNull(data.interfaces)) {
                            iFaceList.add(remapper.mapType(iFace));
                        }
                        super.visit(version, access, name, signature, superName, iFaceList.toArray(new String[0]));
                    }
                };
            }
        };
    }

    @Nullable
    private VisitorTransformer createInjector(String mcVersion, ArchitectureType target, RuntimeRemapper remapper, MinecraftInjection data) {
        ASMBlock injection = asmBlockCache.getAsmBlock(mcVersion, target, Objects.requireNonNull(data.injection));
        if (injection == null) {
            LOGGER.error("Failed to load injection. Missing asm block.");
            return null;
        }

        MethodInjector.Mode mode;
        ASMBlock needle;
        // The special needles HEAD and TAIL select BEFORE and BEFORE_RETURN with a null needle.
        // Any other value names an asm block that is loaded through the cache, and a missing block
        // aborts with null.
        if (data.needle.equals("HEAD")) {
            needle = null;
            mode = MethodInjector.Mode.BEFORE;
        } else if (data.needle.equals("TAIL")) {
            needle = null;
            mode = MethodInjector.Mode.BEFORE_RETURN;
        } else {
            needle = asmBlockCache.getAsmBlock(mcVersion, target, data.needle);

            if (needle == null) {
                LOGGER.error("Failed to load injection. Missing needle asm block.");
                return null;
            }

            // An unset before flag defaults to BEFORE, so only an explicit false gives AFTER.
            if (data.before == null) {
                mode = MethodInjector.Mode.BEFORE;
            } else {
                mode = data.before ? MethodInjector.Mode.BEFORE : MethodInjector.Mode.AFTER;
            }
        }

        ObfMapping mapping = ObfMapping.fromDesc(Objects.requireNonNull(data.mapping));
        return new MethodInjector(
                remapper.remap(mapping),
                remapper.remap(needle),
                remapper.remap(injection),
                mode
        );
    }

    @Nullable
    private VisitorTransformer createWriter(String mcVersion, ArchitectureType target, RuntimeRemapper remapper, MinecraftInjection data) {
        ASMBlock injection = asmBlockCache.getAsmBlock(mcVersion, target, Objects.requireNonNull(data.injection));
        if (injection == null) {
            LOGGER.error("Failed to load injection. Missing asm block.");
            return null;
        }
        // Checked before getAccess is called. Both missing cases log an error and return null,
        // leaving the state UN_APPLIED.
        if (data.access == null) {
            LOGGER.error("Failed to load injection. Access modifiers not specified.");
            return null;
        }

        ObfMapping mapping = ObfMapping.fromDesc(Objects.requireNonNull(data.mapping));
        return new MethodWriter(data.getAccess(), remapper.remap(mapping), remapper.remap(injection));
    }

    public enum State {
        NOT_SUPPORTED,
        UN_APPLIED,
        APPLIED,
        FAILED,
        ;
    }

    /**
     * Each call, even one that sets the same state again, makes the owning feature recompute its
     * availability, and the feature then notifies its dependants in turn.
     */
    @VisibleForTesting
    void setState(State state) {
        LOGGER.debug("Setting {} to {}", name(), state);
        assert feature != null;
        this.state = state;
        feature.updateAvailability();
    }

    /**
     * Qualified name built from the feature name and the injection name; for example, "tile_hooks"
     * and "x" give "tile_hooks.x".
     */
    public String name() {
        assert feature != null;
        return feature.name + "." + name;
    }
}
