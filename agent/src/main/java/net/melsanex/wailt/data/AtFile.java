/*
 * Builds a tree of access changes from transformer lines: each line names an access level and a
 * class, field or method descriptor, optionally remapped, and lands on a node under its owner
 * class. Fields and methods sit in their class's maps keyed by name and descriptor, and repeated
 * entries merge to the more open access, which AccessChange.apply later writes into a flag word.
 */
package net.melsanex.wailt.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.melsanex.wailt.repack.codechicken.asm.ObfMapping;
import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.repack.org.objectweb.asm.Opcodes;
import net.melsanex.wailt.repack.org.objectweb.asm.commons.Remapper;

public class AtFile {

    public final Map<ObfMapping, AtClass> classes = new HashMap<>();

    public void parse(List<String> lines, @Nullable Remapper remapper) {
        for (String line : lines) {
            // Each line is '<access> <descriptor>'; everything after the first space is the
            // descriptor with spaces removed, and a line with no space throws when reading
            // splits[1].
            String[] splits = line.split(" ", 2);
            AccessChange change = AccessChange.parse(splits[0]);
            ObfMapping mapping = ObfMapping.fromDesc(splits[1].replace(" ", ""));
            mapping.map(remapper);

            AtClass atClass = classes.computeIfAbsent(ObfMapping.fromDesc(mapping.s_owner), AtClass::new);
            AtNode node;
            if (mapping.isClass()) {
                node = atClass;
            } else if (mapping.isField()) {
                node = atClass.fields.computeIfAbsent(mapping.s_name + ":" + mapping.s_desc, e -> new AtNode(mapping));
            } else {
                node = atClass.methods.computeIfAbsent(mapping.s_name + ":" + mapping.s_desc, e -> new AtNode(mapping));
            }
            // The first entry sets the change and later ones merge, e.g. PRIVATE then PUBLIC ends
            // as PUBLIC.
            node.change = AccessChange.merge(node.change, change);
        }
    }

    public static class AtNode {
        public final ObfMapping mapping;
        @Nullable
        public AccessChange change;


        public AtNode(ObfMapping mapping) {
            this.mapping = mapping;
        }
    }

    public static class AtClass extends AtNode {
        public final Map<String, AtNode> fields = new HashMap<>();
        public final Map<String, AtNode> methods = new HashMap<>();

        public AtClass(ObfMapping mapping) {
            super(mapping);
        }
    }

    public enum AccessChange {
        PUBLIC(Opcodes.ACC_PUBLIC),
        PROTECTED(Opcodes.ACC_PROTECTED),
        DEFAULT(0),
        PRIVATE(Opcodes.ACC_PRIVATE),
        ;

        public static final int STRIP = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED;

        public final int access;

        AccessChange(int access) {
            this.access = access;
        }

        public static AccessChange parse(String str) {
            for (AccessChange value : AccessChange.values()) {
                if (value.name().equalsIgnoreCase(str)) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unknown access change: " + str);
        }

        public static AccessChange merge(@Nullable AccessChange a, AccessChange b) {
            if (a == null) {
                return b;
            }
            // A lower ordinal is more open (PUBLIC 0 through PRIVATE 3), so the result keeps the
            // wider of the two.
            return a.ordinal() > b.ordinal() ? b : a;
        }

        public int apply(int access) {
            // Clears the public, protected and private bits and sets this level's bit; DEFAULT
            // sets none, leaving package access. E.g. private static 0x000A with PUBLIC becomes
            // 0x0009.
            return (access & ~STRIP) | this.access;
        }
    }
}
