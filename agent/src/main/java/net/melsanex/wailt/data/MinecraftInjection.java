/*
 * Holds one injection entry as read from a version file's features, with target ANY and type
 * METHOD_INJECT when the entry gives none. getAccess turns the textual access field into an access
 * flag word using the fixed name table.
 */
package net.melsanex.wailt.data;

import java.util.Map;

import net.melsanex.wailt.repack.com.google.common.collect.ImmutableMap;
import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.repack.org.objectweb.asm.Opcodes;

public class MinecraftInjection {
    public ArchitectureType target = ArchitectureType.ANY;
    public InjectionType type = InjectionType.METHOD_INJECT;
    @Nullable
    public String mapping;
    @Nullable
    public String needle;
    @Nullable
    public Boolean before;
    @Nullable
    public String injection;
    @Nullable
    public String access;
    public String @Nullable [] interfaces;

    public static final Map<String, Integer> ACCESS_FLAGS = ImmutableMap.<String, Integer>builder()
            .put("ACC_PUBLIC", Opcodes.ACC_PUBLIC)
            .put("ACC_PROTECTED", Opcodes.ACC_PROTECTED)
            .put("ACC_STATIC", Opcodes.ACC_STATIC)
            .put("ACC_FINAL", Opcodes.ACC_FINAL)
            .put("ACC_SUPER", Opcodes.ACC_SUPER)
            .put("ACC_SYNCHRONIZED", Opcodes.ACC_SYNCHRONIZED)
            .put("ACC_VOLATILE", Opcodes.ACC_VOLATILE)
            .put("ACC_TRANSIENT", Opcodes.ACC_TRANSIENT)
            .put("ACC_INTERFACE", Opcodes.ACC_INTERFACE)
            .put("ACC_ABSTRACT", Opcodes.ACC_ABSTRACT)
            .put("ACC_ENUM", Opcodes.ACC_ENUM)
            .build();

    public int getAccess() {
        // access must be set; names are split on '|' and trimmed, so 'ACC_PUBLIC | ACC_FINAL'
        // gives 0x0001|0x0010 = 0x0011, while an empty string or unknown name throws.
        String[] split = access.split("\\|");
        int access = 0;
        for (String s : split) {
            Integer i = ACCESS_FLAGS.get(s.trim());
            if (i == null) {
                throw new IllegalArgumentException("Unknown access flag: " + s);
            }
            access |= i;
        }
        return access;
    }
}
