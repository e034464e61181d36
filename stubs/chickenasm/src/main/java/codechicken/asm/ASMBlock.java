// Stand-in for ChickenASM's ASMBlock (no registry serves ChickenASM): a named list of instructions.
package codechicken.asm;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;

public class ASMBlock {

    public InsnList list;

    public ASMBlock(InsnList list) {
        this.list = list;
    }

    public ASMBlock copy() {
        return new ASMBlock(rawListCopy());
    }

    /**
     * A fresh list of cloned nodes, labels included, ready to be inserted into a method.
     */
    public InsnList rawListCopy() {
        Map<LabelNode, LabelNode> labels = new HashMap<>();
        for (AbstractInsnNode node : list) {
            if (node instanceof LabelNode label) {
                labels.put(label, new LabelNode());
            }
        }
        InsnList copy = new InsnList();
        for (AbstractInsnNode node : list) {
            copy.add(node.clone(labels));
        }
        return copy;
    }
}
