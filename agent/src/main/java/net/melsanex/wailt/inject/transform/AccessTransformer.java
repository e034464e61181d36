package net.melsanex.wailt.inject.transform;

import net.melsanex.wailt.data.AtFile;
import net.melsanex.wailt.repack.org.objectweb.asm.ClassVisitor;
import net.melsanex.wailt.repack.org.objectweb.asm.FieldVisitor;
import net.melsanex.wailt.repack.org.objectweb.asm.MethodVisitor;
import net.melsanex.wailt.repack.org.objectweb.asm.Opcodes;

/**
 * Applies the access transformer lines of one class: the class itself, its fields and its methods.
 */
public class AccessTransformer extends VisitorTransformer {

    private final AtFile.AtClass atClass;

    public AccessTransformer(AtFile.AtClass atClass) {
        this.atClass = atClass;
    }

    @Override
    public String className() {
        return atClass.mapping.s_owner;
    }

    @Override
    public ClassVisitor visitor(ClassVisitor delegate) {
        return new ClassVisitor(Opcodes.ASM9, delegate) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                // The class's own access changes only when a class line exists for it.
                super.visit(version, apply(atClass, access), name, signature, superName, interfaces);
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                // The lookup key must match AtFile's "name:desc" form. An unlisted field gets null
                // and keeps its flags.
                return super.visitField(apply(atClass.fields.get(name + ":" + descriptor), access), name, descriptor, signature, value);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return super.visitMethod(apply(atClass.methods.get(name + ":" + descriptor), access), name, descriptor, signature, exceptions);
            }
        };
    }

    private static int apply(AtFile.AtNode node, int access) {
        // A missing node or a node without a change returns the flags untouched.
        return node == null || node.change == null ? access : node.change.apply(access);
    }
}
