/*
 * Checks each kind of change by transforming the InjectTarget class and inspecting the result.
 * configure wraps a JSON description in an Injection that belongs to a new Feature and registers
 * it with this test's transformer. load reads InjectTarget's bytes from the classpath, transforms
 * them, and defines the result in a throwaway class loader, so every load gets its own copy of the
 * class. Injected blocks report through record into CALLS, which is cleared before each test. The
 * last two tests check the remapper and the block cache that configuration uses.
 */
package net.melsanex.wailt.inject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.melsanex.wailt.WhyAmILaggingTho;
import net.melsanex.wailt.asm.AsmBlockCache;
import net.melsanex.wailt.data.ArchitectureType;
import net.melsanex.wailt.data.AtFile;
import net.melsanex.wailt.data.MappingType;
import net.melsanex.wailt.data.MinecraftInjection;
import net.melsanex.wailt.inject.transform.AccessTransformer;
import net.melsanex.wailt.inject.transform.WAILTClassTransformer;
import net.melsanex.wailt.mappings.RuntimeRemapper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each kind of change, configured from version data and applied by the class transformer.
 */
public class InjectionTest {

    private static final String TARGET = "net/melsanex/wailt/inject/InjectTarget";
    private static final RuntimeRemapper REMAPPER = RuntimeRemapper.loadRemapper("test", MappingType.OFFICIAL, MappingType.OBFUSCATED);
    /**
     * Static, so code inside the transformed class can reach it through the static record method.
     */
    private static final List<String> CALLS = new ArrayList<>();

    /**
     * JUnit creates a new test instance per test method, so injections registered in one test
     * never reach another.
     */
    private final WAILTClassTransformer transformer = new WAILTClassTransformer();

    public static void record(String call) {
        CALLS.add(call);
    }

    @BeforeEach
    public void clear() {
        CALLS.clear();
    }

    private Injection configure(String json) {
        Injection injection = new Injection("injection");
        // The Feature is not stored here, but tests reach it later through injection.feature.
        new Feature("feature", List.of(), List.of(injection));
        transformer.add(injection.configure("test", ArchitectureType.VANILLA, REMAPPER, WhyAmILaggingTho.GSON.fromJson(json, MinecraftInjection.class)));
        return injection;
    }

    private Class<?> load() throws IOException {
        return load(transformer);
    }

    private static Class<?> load(WAILTClassTransformer transformer) throws IOException {
        byte[] bytes;
        try (InputStream is = InjectionTest.class.getResourceAsStream("/" + TARGET + ".class")) {
            bytes = is.readAllBytes();
        }
        // The arguments follow ClassFileTransformer.transform: loader, internal class name, no
        // class being redefined, no protection domain, then the bytes.
        byte[] transformed = transformer.transform(InjectionTest.class.getClassLoader(), TARGET, null, null, bytes);
        // A null name makes defineClass take the name from the bytes. A fresh loader keeps this
        // copy apart from the InjectTarget the test loader already holds, so the class can be
        // defined again on each call.
        return new ClassLoader(InjectionTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(null, transformed, 0, transformed.length);
            }
        }.define();
    }

    @Test
    public void classInterfaceKeepsTheOldInterfaces() throws IOException {
        // Only the interface list changes. The class loads even though it has no get method, and
        // the test never calls one.
        Injection injection = configure("{type: CLASS_INTERFACE, mapping: '" + TARGET + "', interfaces: ['java/util/function/Supplier']}");
        Class<?> cls = load();
        assertTrue(Supplier.class.isAssignableFrom(cls));
        assertTrue(Runnable.class.isAssignableFrom(cls));
        assertEquals(Injection.State.APPLIED, injection.state);
    }

    @Test
    public void methodWriteOverwritesAndAdds() throws Exception {
        // Both writes use the name_new block. The first replaces name's body and sets its flags;
        // the second adds a static method that InjectTarget did not have.
        configure("{type: METHOD_WRITE, mapping: '" + TARGET + ".name()Ljava/lang/String;', access: 'ACC_PUBLIC | ACC_FINAL', injection: name_new}");
        configure("{type: METHOD_WRITE, mapping: '" + TARGET + ".added()Ljava/lang/String;', access: 'ACC_PUBLIC | ACC_STATIC', injection: name_new}");
        Class<?> cls = load();
        Object target = cls.getConstructor().newInstance();
        assertEquals("new", cls.getMethod("name").invoke(target));
        assertEquals(Modifier.PUBLIC | Modifier.FINAL, cls.getMethod("name").getModifiers());
        assertEquals("new", cls.getMethod("added").invoke(null));
        assertEquals(Modifier.PUBLIC | Modifier.STATIC, cls.getMethod("added").getModifiers());
    }

    @Test
    public void methodInjectAtHeadTailAndAroundANeedle() throws Exception {
        String method = TARGET + ".value(I)I";
        // Four blocks go into one method. needle: body places a block just before the body record
        // by default, and just after it with before: false.
        configure("{mapping: '" + method + "', needle: HEAD, injection: head}");
        configure("{mapping: '" + method + "', needle: TAIL, injection: tail}");
        configure("{mapping: '" + method + "', needle: body, injection: before}");
        configure("{mapping: '" + method + "', needle: body, before: false, injection: after}");
        Class<?> cls = load();
        Object target = cls.getConstructor().newInstance();
        assertEquals(1, cls.getMethod("value", int.class).invoke(target, 1));
        assertEquals(2, cls.getMethod("value", int.class).invoke(target, -1));
        // Each call, whichever return it takes, runs head, before, body, after, tail in that
        // order, so TAIL runs ahead of both returns. With x=1 the method returns 1; with x=-1 it
        // returns 2.
        assertEquals(List.of("head", "before", "body", "after", "tail", "head", "before", "body", "after", "tail"), CALLS);
    }

    @Test
    public void missingNeedleOrMethodFailsTheFeatureAndItsDependants() throws IOException {
        Injection needle = configure("{mapping: '" + TARGET + ".value(I)I', needle: nowhere, injection: head}");
        // dependant has no injections of its own, so its availability comes only from
        // needle.feature.
        Feature dependant = new Feature("dependant", List.of(needle.feature), List.of());
        // The class still loads when the needle is not found; the failure shows only in the
        // injection's state.
        load();
        assertEquals(Injection.State.FAILED, needle.state);
        assertFalse(needle.feature.isAvailable());
        assertFalse(dependant.isAvailable());

        // A separate transformer keeps this missing-method case apart from the needle injection
        // registered above.
        WAILTClassTransformer other = new WAILTClassTransformer();
        Injection method = new Injection("method");
        new Feature("method", List.of(), List.of(method));
        other.add(method.configure("test", ArchitectureType.VANILLA, REMAPPER,
                WhyAmILaggingTho.GSON.fromJson("{mapping: '" + TARGET + ".missing()V', needle: HEAD, injection: head}", MinecraftInjection.class)));
        load(other);
        assertEquals(Injection.State.FAILED, method.state);
    }

    @Test
    public void accessTransformerOpensPrivateFieldAndMethod() throws Exception {
        AtFile atFile = new AtFile();
        // Each line gives an access level, then class.member with a field type or a method
        // descriptor. Names go through REMAPPER, which returns classes it does not know unchanged.
        atFile.parse(List.of("public " + TARGET + ".secret:I", "protected " + TARGET + ".hidden()I"), REMAPPER);
        atFile.classes.values().forEach(e -> transformer.add(new AccessTransformer(e)));
        Class<?> cls = load();
        // Exact equality shows that private was replaced rather than kept, and that no other
        // modifier was set.
        assertEquals(Modifier.PUBLIC, cls.getDeclaredField("secret").getModifiers());
        assertEquals(Modifier.PROTECTED, cls.getDeclaredMethod("hidden").getModifiers());
    }

    @Test
    public void runtimeRemapperMapsKnownNamesOnly() {
        assertEquals("a", REMAPPER.map("net/example/Level"));
        assertEquals("b", REMAPPER.mapMethodName("net/example/Level", "tick", "()V"));
        assertEquals("c", REMAPPER.mapFieldName("net/example/Level", "entities", "Ljava/util/Map;"));
        assertEquals("(La;)V", REMAPPER.mapMethodDesc("(Lnet/example/Level;)V"));
        assertEquals("net/example/Other", REMAPPER.map("net/example/Other"));
        assertEquals("render", REMAPPER.mapMethodName("net/example/Level", "render", "()V"));
        // A mapping pair with no data for the set gives null, not an identity remapper.
        assertNull(RuntimeRemapper.loadRemapper("test", MappingType.OFFICIAL, MappingType.MCP));
    }

    @Test
    public void asmBlockCacheNotations() {
        AsmBlockCache cache = new AsmBlockCache();
        // A bare name, an architecture prefix such as vanilla:, and the common: prefix all
        // resolve. An unknown name, two colons or a lone colon give null.
        assertNotNull(cache.getAsmBlock("test", ArchitectureType.VANILLA, "head"));
        assertNotNull(cache.getAsmBlock("test", ArchitectureType.FORGE, "vanilla:head"));
        assertNotNull(cache.getAsmBlock("test", ArchitectureType.VANILLA, "common:server_tick_pre"));
        assertNull(cache.getAsmBlock("test", ArchitectureType.VANILLA, "missing"));
        assertNull(cache.getAsmBlock("test", ArchitectureType.VANILLA, "a:b:c"));
        assertNull(cache.getAsmBlock("test", ArchitectureType.VANILLA, ":"));
    }
}
