// Stand-in for ChickenASM's ASMReader (no registry serves ChickenASM), reading its own small text format:
//   # comment
//   list NAME            starts the block NAME; the lines up to the next 'list' are its instructions
//   OPCODE operands      one instruction, opcode named as in org.objectweb.asm.Opcodes:
//     ALOAD 1 / BIPUSH 5                      variable and int instructions
//     CHECKCAST owner/Type                    type instructions
//     GETFIELD owner/Type name desc           field and method instructions
//     LDC "text" / LDC 12 / LDC 12L           constants
//     IFNULL L1 / GOTO L1 ... L1:             jumps and their label lines
package codechicken.asm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ASMReader {

    public static Map<String, ASMBlock> loadResource(InputStream is, String name) throws IOException {
        Map<String, ASMBlock> blocks = new LinkedHashMap<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        InsnList list = null;
        Map<String, LabelNode> labels = new HashMap<>();
        int lineNo = 0;
        for (String line; (line = reader.readLine()) != null; ) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 2);
            if (parts[0].equals("list")) {
                list = new InsnList();
                labels = new HashMap<>();
                blocks.put(parts[1].trim(), new ASMBlock(list));
                continue;
            }
            if (list == null) {
                throw new IOException(name + ":" + lineNo + ": instruction outside a 'list' block");
            }
            try {
                list.add(parseInsn(parts[0], parts.length > 1 ? parts[1].trim() : "", labels));
            } catch (RuntimeException | ReflectiveOperationException ex) {
                throw new IOException(name + ":" + lineNo + ": bad instruction '" + line + "'", ex);
            }
        }
        return blocks;
    }

    private static AbstractInsnNode parseInsn(String op, String args, Map<String, LabelNode> labels) throws ReflectiveOperationException {
        if (op.endsWith(":")) {
            return labels.computeIfAbsent(op.substring(0, op.length() - 1), e -> new LabelNode());
        }
        int opcode = Opcodes.class.getField(op).getInt(null);
        String[] a = args.isEmpty() ? new String[0] : args.split("\\s+");
        return switch (opcode) {
            case Opcodes.BIPUSH, Opcodes.SIPUSH, Opcodes.NEWARRAY -> new IntInsnNode(opcode, Integer.parseInt(a[0]));
            case Opcodes.ILOAD, Opcodes.LLOAD, Opcodes.FLOAD, Opcodes.DLOAD, Opcodes.ALOAD,
                    Opcodes.ISTORE, Opcodes.LSTORE, Opcodes.FSTORE, Opcodes.DSTORE, Opcodes.ASTORE -> new VarInsnNode(opcode, Integer.parseInt(a[0]));
            case Opcodes.NEW, Opcodes.ANEWARRAY, Opcodes.CHECKCAST, Opcodes.INSTANCEOF -> new TypeInsnNode(opcode, a[0]);
            case Opcodes.GETSTATIC, Opcodes.PUTSTATIC, Opcodes.GETFIELD, Opcodes.PUTFIELD -> new FieldInsnNode(opcode, a[0], a[1], a[2]);
            case Opcodes.INVOKEVIRTUAL, Opcodes.INVOKESPECIAL, Opcodes.INVOKESTATIC, Opcodes.INVOKEINTERFACE ->
                    new MethodInsnNode(opcode, a[0], a[1], a[2], opcode == Opcodes.INVOKEINTERFACE);
            case Opcodes.LDC -> new LdcInsnNode(parseConstant(args));
            case Opcodes.IFEQ, Opcodes.IFNE, Opcodes.IFLT, Opcodes.IFGE, Opcodes.IFGT, Opcodes.IFLE, Opcodes.IF_ICMPEQ,
                    Opcodes.IF_ICMPNE, Opcodes.IF_ICMPLT, Opcodes.IF_ICMPGE, Opcodes.IF_ICMPGT, Opcodes.IF_ICMPLE,
                    Opcodes.IF_ACMPEQ, Opcodes.IF_ACMPNE, Opcodes.GOTO, Opcodes.IFNULL, Opcodes.IFNONNULL ->
                    new JumpInsnNode(opcode, labels.computeIfAbsent(a[0], e -> new LabelNode()));
            default -> new InsnNode(opcode);
        };
    }

    private static Object parseConstant(String text) {
        if (text.startsWith("\"")) return text.substring(1, text.length() - 1);
        if (text.endsWith("L")) return Long.parseLong(text.substring(0, text.length() - 1));
        if (text.contains(".")) return Double.parseDouble(text);
        return Integer.parseInt(text);
    }
}
