/*
 * Runs registered VisitorTransformers over classes as the JVM passes them to this
 * ClassFileTransformer. add groups transformers by target class name. transform records each
 * class's bytes with ClassHierarchyManager and hands registered classes to their TransformerList.
 * The list chains the visitors into one ASM read/write pass, notifies the listeners of the
 * outcome, and returns the original bytes on error. HierarchyClassWriter answers common-superclass
 * queries through ClassHierarchyManager.
 */
package net.melsanex.wailt.inject.transform;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.melsanex.wailt.repack.net.covers1624.quack.io.IOUtils;
import net.melsanex.wailt.repack.org.objectweb.asm.ClassReader;
import net.melsanex.wailt.repack.org.objectweb.asm.ClassVisitor;
import net.melsanex.wailt.repack.org.objectweb.asm.ClassWriter;
import net.melsanex.wailt.repack.org.slf4j.Logger;
import net.melsanex.wailt.repack.org.slf4j.LoggerFactory;

public class WAILTClassTransformer implements ClassFileTransformer {

    private static final Logger LOGGER = LoggerFactory.getLogger(WAILTClassTransformer.class);
    private static final boolean DEBUG = Boolean.getBoolean("net.melsanex.wailt.asm.debug");
    private static final Path DUMP_DIR = Paths.get("./asm/wailt");

    private final Map<String, TransformerList> classes = new HashMap<>();

    @Override
    public byte[] transform(ClassLoader loader, String cName, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] bytes) {
        String dotCName = cName.replace("/", ".");
        // Declared before the lookup, so classes without transformers are recorded too.
        // getCommonSuperClass may need them later.
        ClassHierarchyManager.declare(dotCName, bytes);
        try {
            TransformerList tList = classes.get(cName);
            if (tList == null) return bytes;

            return tList.transform(loader, bytes);
        } catch (Throwable ex) {
            LOGGER.error("Error transforming class {}", cName, ex);
            return bytes;
        }
    }

    public void add(VisitorTransformer t) {
        // A transformer only takes effect the next time the JVM passes its class through
        // transform.
        classes.computeIfAbsent(t.className(), TransformerList::new).transformers.add(t);
    }

    private static class TransformerList {
        private final String cName;
        private final List<VisitorTransformer> transformers = new LinkedList<>();

        public TransformerList(String cName) {
            this.cName = cName;
        }

        public byte[] transform(ClassLoader loader, byte[] bytes) {
            if (transformers.isEmpty()) {
                return bytes;
            }

            ClassReader reader = new ClassReader(bytes);
            // Handing over the reader lets ASM reuse the constant pool. COMPUTE_FRAMES is what
            // makes the writer call getCommonSuperClass.
            ClassWriter writer = new HierarchyClassWriter(reader, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES, loader);

            ClassVisitor visitor = writer;
            for (VisitorTransformer transformer : transformers) {
                // Each transformer wraps the previous visitor, so the last one added sees events
                // first. With A added before B, events flow B, then A, then the writer.
                visitor = transformer.visitor(visitor);
            }

            try {
                reader.accept(visitor, ClassReader.EXPAND_FRAMES);
                byte[] newBytes = writer.toByteArray();
                dumpClass(newBytes);
                // Success is reported only after toByteArray, because frame computation there can
                // still throw.
                transformers.forEach(VisitorTransformer::onApplied);
                return newBytes;
            } catch (Throwable ex) {
                // One failing transformer fails the whole class: every transformer gets onFailure.
                transformers.forEach(VisitorTransformer::onFailure);
                LOGGER.error("Failed to transform class: {}", cName, ex);
                return bytes;
            }
        }

        private void dumpClass(byte[] bytes) {
            if (!DEBUG) return;
            // Debug dumps are written when the system property net.melsanex.wailt.asm.debug is
            // true, as, for example, ./asm/wailt/a.b.C.class.
            try (OutputStream os = Files.newOutputStream(IOUtils.makeParents(DUMP_DIR.resolve(cName.replace("/", ".") + ".class")))) {
                os.write(bytes);
            } catch (IOException ex) {
                LOGGER.error("Failed to dump raw ASM for class: {}", cName, ex);
            }
        }
    }

    private static class HierarchyClassWriter extends ClassWriter {

        private final ClassLoader loader;

        public HierarchyClassWriter(ClassReader reader, int flags, ClassLoader loader) {
            super(reader, flags);
            this.loader = loader;
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            // ASM passes internal slash names, but ClassHierarchyManager takes dotted ones. The
            // result is converted back at the end.
            String dotType1 = type1.replace('/', '.');
            String dotType2 = type2.replace('/', '.');

            if (ClassHierarchyManager.classExtends(loader, dotType2, dotType1))
                return type1;

            if (ClassHierarchyManager.classExtends(loader, dotType1, dotType2))
                return type2;

            // Walks up type1's superclasses until classExtends holds against type2. For a/B and
            // a/C both extending a/A, the first step yields a.A, and the method returns a/A.
            do {
                dotType1 = ClassHierarchyManager.getSuperClass(loader, dotType1);
            } while (!ClassHierarchyManager.classExtends(loader, dotType2, dotType1));
            return dotType1.replace('.', '/');
        }
    }
}
