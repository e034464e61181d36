package net.melsanex.wailt.util;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.melsanex.wailt.repack.blue.endless.jankson.Jankson;
import net.melsanex.wailt.repack.blue.endless.jankson.JsonPrimitive;

/**
 * The Jankson instance that reads and writes the config; it also knows {@link Path}.
 */
public class JanksonUtils {

    /**
     * Paths round-trip as plain strings, written with toString and read back with Paths.get, so a
     * relative path stays relative.
     */
    public static final Jankson JANKSON = Jankson.builder()
            .registerSerializer(Path.class, (path, marshaller) -> new JsonPrimitive(path.toString()))
            .registerDeserializer(String.class, Path.class, (str, marshaller) -> Paths.get(str))
            .build();
}
