package net.melsanex.wailt.inject.transform;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.repack.org.objectweb.asm.ClassReader;

/**
 * Knows the super class and interfaces of classes from their bytes, without loading them: from the
 * bytes the transformer sees, or else from the class file resource. Names use dots.
 */
public class ClassHierarchyManager {

    /**
     * A concurrent map is used because classes may load, and so be looked up, on several threads
     * at once.
     */
    private static final Map<String, SuperCache> CACHE = new ConcurrentHashMap<>();

    public static void declare(String name, byte[] bytes) {
        // This overwrites any cached entry, so the bytes the transformer saw take precedence over
        // the class file resource.
        CACHE.put(name, SuperCache.read(new ClassReader(bytes)));
    }

    /**
     * Whether {@code name} is {@code superName} or extends or implements it, directly or not.
     */
    public static boolean classExtends(@Nullable ClassLoader loader, String name, String superName) {
        // A class counts as extending itself.
        if (name.equals(superName)) return true;
        SuperCache cache = get(loader, name);
        // An unknown class answers false rather than throwing.
        if (cache == null) return false;
        if (cache.superName != null && classExtends(loader, cache.superName, superName)) return true;
        for (String iface : cache.interfaces) {
            if (classExtends(loader, iface, superName)) return true;
        }
        return false;
    }

    public static String getSuperClass(@Nullable ClassLoader loader, String name) {
        SuperCache cache = get(loader, name);
        // Both java.lang.Object itself and an unknown class report "java.lang.Object".
        return cache == null || cache.superName == null ? "java.lang.Object" : cache.superName;
    }

    @Nullable
    private static SuperCache get(@Nullable ClassLoader loader, String name) {
        SuperCache cache = CACHE.get(name);
        if (cache != null) return cache;
        String resource = name.replace('.', '/') + ".class";
        // A null loader falls back to the system class loader.
        try (InputStream is = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource)) {
            if (is == null) return null;
            cache = SuperCache.read(new ClassReader(is));
        } catch (IOException ex) {
            // Failed reads and missing resources are not cached, so a later call tries again.
            return null;
        }
        CACHE.put(name, cache);
        return cache;
    }

    private record SuperCache(@Nullable String superName, List<String> interfaces) {

        static SuperCache read(ClassReader reader) {
            List<String> interfaces = new ArrayList<>();
            for (String iface : reader.getInterfaces()) {
                // ASM gives internal names such as "java/util/List". They become "java.util.List"
                // to match the dotted names used here.
                interfaces.add(iface.replace('/', '.'));
            }
            String superName = reader.getSuperName();
            return new SuperCache(superName == null ? null : superName.replace('/', '.'), interfaces);
        }
    }
}
