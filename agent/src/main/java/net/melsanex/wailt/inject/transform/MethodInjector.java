package net.melsanex.wailt.inject.transform;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.melsanex.wailt.repack.codechicken.asm.ASMBlock;
import net.melsanex.wailt.repack.codechicken.asm.ObfMapping;
import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.repack.org.objectweb.asm.ClassVisitor;
import net.melsanex.wailt.repack.org.objectweb.asm.MethodVisitor;
import net.melsanex.wailt.repack.org.objectweb.asm.Opcodes;
import net.melsanex.wailt.repack.org.objectweb.asm.tree.AbstractInsnNode;
import net.melsanex.wailt.repack.org.objectweb.asm.tree.FieldInsnNode;
import net.melsanex.wailt.repack.org.objectweb.asm.tree.IincInsnNode;
import net.melsanex.wailt.repack.org.objectweb.asm.tree.InsnList;
import net.melsanex.wailt.repack.org.objectweb.asm.tree.IntInsnNode;
import net.melsanex.wailt.repack.org.objectweb.asm.tree.LdcInsnNode;
import net.melsanex.wailt.repack.org.objectweb.asm.tree.MethodInsnNode;
import net.melsanex.wailt.repack.org.objectweb.asm.tree.MethodNode;
import net.melsanex.wailt.repack.org.objectweb.asm.tree.TypeInsnNode;
import net.melsanex.wailt.repack.org.objectweb.asm.tree.VarInsnNode;

/**
 * Inserts a block of instructions into one method: at its start (no needle, BEFORE), before every
 * return (no needle, BEFORE_RETURN), or before or after each match of the needle's instructions. A
 * missing method or needle throws, so the class transformer reports the injection FAILED.
 */
public class MethodInjector extends VisitorTransformer {

    public final ObfMapping method;
    @Nullable
    public final ASMBlock needle;
    public final ASMBlock injection;
    public final Mode mode;

    public MethodInjector(ObfMapping method, @Nullable ASMBlock needle, ASMBlock injection, Mode mode) {
        this.method = method;
        this.needle = needle;
        this.injection = injection;
        this.mode = mode;
    }

    @Override
    public String className() {
        return method.s_owner;
    }

    @Override
    public ClassVisitor visitor(ClassVisitor delegate) {
        return new ClassVisitor(Opcodes.ASM9, delegate) {

            private boolean found = false;

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                // The downstream visitor is fetched first. The MethodNode buffers the whole method
                // and replays it into that visitor at visitEnd.
                MethodVisitor visitor = super.visitMethod(access, name, descriptor, signature, exceptions);
                // A method matches only on an exact name and descriptor.
                if (!name.equals(method.s_name) || !descriptor.equals(method.s_desc)) return visitor;
                found = true;
                return new MethodNode(Opcodes.ASM9, access, name, descriptor, signature, exceptions) {
                    @Override
                    public void visitEnd() {
                        // The injection runs before the replay, so the downstream visitor receives
                        // the changed instructions.
                        inject(instructions);
                        accept(visitor);
                    }
                };
            }

            @Override
            public void visitEnd() {
                // Checked at the end of the class, once every method has been seen.
                if (!found) throw new IllegalStateException("Method " + method + " not found.");
                super.visitEnd();
            }
        };
    }

    private void inject(InsnList instructions) {
        // Without a needle, every mode other than BEFORE_RETURN inserts at the start, AFTER
        // included.
        if (needle == null) {
            if (mode == Mode.BEFORE_RETURN) {
                // toArray takes a snapshot, so inserting while looping cannot disturb the
                // iteration.
                for (AbstractInsnNode insn : instructions.toArray()) {
                    // The range IRETURN..RETURN covers all six return opcodes. ATHROW exits get no
                    // injection.
                    if (insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN) {
                        // Each site gets a fresh copy, since an instruction node can belong to
                        // only one list.
                        instructions.insertBefore(insn, injection.rawListCopy());
                    }
                }
            } else {
                instructions.insert(injection.rawListCopy());
            }
            return;
        }
        // Labels, line numbers and frames are dropped on both sides, so they never affect whether
        // the needle matches.
        List<AbstractInsnNode> pattern = real(needle.list.toArray());
        List<AbstractInsnNode> insns = real(instructions.toArray());
        List<AbstractInsnNode[]> matches = new ArrayList<>();
        // With a pattern of 3 and 10 instructions, candidate starts are 0 to 7. Overlapping
        // matches are all kept.
        for (int i = 0; i + pattern.size() <= insns.size(); i++) {
            boolean match = true;
            for (int j = 0; j < pattern.size() && match; j++) {
                match = same(pattern.get(j), insns.get(i + j));
            }
            if (match) matches.add(new AbstractInsnNode[] { insns.get(i), insns.get(i + pattern.size() - 1) });
        }
        // All matches are collected before any insert, so inserted code can never be matched
        // itself.
        if (matches.isEmpty()) throw new IllegalStateException("Needle not found in " + method + ".");
        for (AbstractInsnNode[] match : matches) {
            if (mode == Mode.AFTER) {
                // AFTER inserts right after the last matched instruction; the other modes insert
                // before the first one.
                instructions.insert(match[1], injection.rawListCopy());
            } else {
                instructions.insertBefore(match[0], injection.rawListCopy());
            }
        }
    }

    /**
     * The real instructions, without labels, line numbers and frames.
     */
    private static List<AbstractInsnNode> real(AbstractInsnNode[] insns) {
        List<AbstractInsnNode> list = new ArrayList<>();
        for (AbstractInsnNode insn : insns) {
            if (insn.getOpcode() != -1) list.add(insn);
        }
        return list;
    }

    private static boolean same(AbstractInsnNode a, AbstractInsnNode b) {
        if (a.getOpcode() != b.getOpcode()) return false;
        // The cast holds because equal opcodes imply the same node class.
        if (a instanceof VarInsnNode va) return va.var == ((VarInsnNode) b).var;
        if (a instanceof IntInsnNode ia) return ia.operand == ((IntInsnNode) b).operand;
        if (a instanceof TypeInsnNode ta) return ta.desc.equals(((TypeInsnNode) b).desc);
        if (a instanceof LdcInsnNode la) return Objects.equals(la.cst, ((LdcInsnNode) b).cst);
        if (a instanceof IincInsnNode ia) return ia.var == ((IincInsnNode) b).var && ia.incr == ((IincInsnNode) b).incr;
        if (a instanceof FieldInsnNode fa) {
            FieldInsnNode fb = (FieldInsnNode) b;
            return fa.owner.equals(fb.owner) && fa.name.equals(fb.name) && fa.desc.equals(fb.desc);
        }
        if (a instanceof MethodInsnNode ma) {
            MethodInsnNode mb = (MethodInsnNode) b;
            return ma.owner.equals(mb.owner) && ma.name.equals(mb.name) && ma.desc.equals(mb.desc);
        }
        // All other instruction kinds, jumps and switches among them, compare by opcode only.
        return true;
    }

    public enum Mode {
        BEFORE,
        AFTER,
        BEFORE_RETURN
    }
}
