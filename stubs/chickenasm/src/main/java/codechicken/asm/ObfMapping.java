// Stand-in for ChickenASM's ObfMapping (no registry serves ChickenASM): a class, field or method reference.
// Descriptor forms: "owner" (a class), "owner.name:desc" (a field), "owner.name(args)ret" (a method).
package codechicken.asm;

import java.util.Objects;

import org.objectweb.asm.commons.Remapper;

public class ObfMapping {

    public String s_owner;
    public String s_name;
    public String s_desc;

    public ObfMapping(String owner, String name, String desc) {
        s_owner = owner;
        s_name = name;
        s_desc = desc;
    }

    public static ObfMapping fromDesc(String desc) {
        int dot = desc.lastIndexOf('.', desc.contains("(") ? desc.indexOf('(') : desc.length());
        if (dot == -1) return new ObfMapping(desc, "", "");
        String owner = desc.substring(0, dot);
        String member = desc.substring(dot + 1);
        int paren = member.indexOf('(');
        if (paren != -1) return new ObfMapping(owner, member.substring(0, paren), member.substring(paren));
        int colon = member.indexOf(':');
        if (colon != -1) return new ObfMapping(owner, member.substring(0, colon), member.substring(colon + 1));
        return new ObfMapping(owner, member, "");
    }

    public boolean isClass() {
        return s_name.isEmpty();
    }

    public boolean isField() {
        return !isClass() && !s_desc.startsWith("(");
    }

    /**
     * Maps this reference in place (owner, name and descriptor) and returns it.
     */
    public ObfMapping map(Remapper remapper) {
        if (remapper == null) return this;
        if (isField()) {
            s_name = remapper.mapFieldName(s_owner, s_name, s_desc);
            if (!s_desc.isEmpty()) s_desc = remapper.mapDesc(s_desc);
        } else if (!isClass()) {
            s_name = remapper.mapMethodName(s_owner, s_name, s_desc);
            s_desc = remapper.mapMethodDesc(s_desc);
        }
        s_owner = remapper.map(s_owner);
        return this;
    }

    public ObfMapping copy() {
        return new ObfMapping(s_owner, s_name, s_desc);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ObfMapping o && s_owner.equals(o.s_owner) && s_name.equals(o.s_name) && s_desc.equals(o.s_desc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(s_owner, s_name, s_desc);
    }

    @Override
    public String toString() {
        return isClass() ? s_owner : s_owner + "." + s_name + (isField() ? ":" : "") + s_desc;
    }
}
