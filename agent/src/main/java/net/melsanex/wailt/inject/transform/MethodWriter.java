/*
 * Replaces one method in a target class with a prepared instruction list during an ASM class pass,
 * or adds the method if the class has none. The constructors reduce their inputs to an access
 * mask, a method mapping, an optional exception list and an InsnList. className gives the
 * mapping's owner, so WAILTClassTransformer files the writer under that class. The wrapping
 * visitor overwrites the method whose name and descriptor match; if none matches, it appends the
 * method at visitEnd.
 */
package net.melsanex.wailt.inject.transform;

import net.melsanex.wailt.repack.codechicken.asm.ASMBlock;
import net.melsanex.wailt.repack.codechicken.asm.ObfMapping;
import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.repack.org.objectweb.asm.ClassVisitor;
import net.melsanex.wailt.repack.org.objectweb.asm.MethodVisitor;
import net.melsanex.wailt.repack.org.objectweb.asm.Opcodes;
import net.melsanex.wailt.repack.org.objectweb.asm.tree.InsnList;
import net.melsanex.wailt.repack.org.slf4j.Logger;
import net.melsanex.wailt.repack.org.slf4j.LoggerFactory;

public class MethodWriter extends VisitorTransformer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodWriter.class);

    public final int access;
    public final ObfMapping method;
    public final String @Nullable [] exceptions;
    public final InsnList list;

    public MethodWriter(int access, ObfMapping method, ASMBlock block) {
        this(access, method, null, block);
    }

    public MethodWriter(int access, ObfMapping method, String @Nullable [] exceptions, ASMBlock block) {
        this(access, method, exceptions, block.rawListCopy());
    }

    public MethodWriter(int access, ObfMapping method, String @Nullable [] exceptions, InsnList list) {
        this.access = access;
        this.method = method;
        this.exceptions = exceptions;
        this.list = list;
    }

    @Override
    public String className() {
        return method.s_owner;
    }

    @Override
    public ClassVisitor visitor(ClassVisitor delegate) {
        return new ClassVisitor(Opcodes.ASM9, delegate) {

            // Set on this wrapper when a matching method was rewritten, so visitEnd does not
            // append a second copy.
            private boolean written = false;

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                if (name.equals(method.s_name) && descriptor.equals(method.s_desc)) {
                    written = true;
                    LOGGER.debug("Overwriting method '{}'.", method);
                    // Keeps the original generic signature but takes access and exceptions from
                    // this writer.
                    MethodVisitor visitor = super.visitMethod(MethodWriter.this.access, name, descriptor, signature, MethodWriter.this.exceptions);
                    visitor.visitCode();
                    list.accept(visitor);
                    // The -1 sizes are placeholders; WAILTClassTransformer's writer recomputes
                    // maxs and frames.
                    visitor.visitMaxs(-1, -1);
                    visitor.visitEnd();
                    // A null visitor makes ClassReader skip the original body, so only the new
                    // instructions reach the writer.
                    return null;
                }
                return super.visitMethod(access, name, descriptor, signature, exceptions);
            }

            @Override
            public void visitEnd() {
                if (!written) {
                    LOGGER.debug("Writing method '{}'.", method);
                    MethodVisitor visitor = super.visitMethod(MethodWriter.this.access, method.s_name, method.s_desc, null, MethodWriter.this.exceptions);
                    visitor.visitCode();
                    list.accept(visitor);
                    visitor.visitMaxs(-1, -1);
                    visitor.visitEnd();
                }

                super.visitEnd();
            }
        };
    }
}
