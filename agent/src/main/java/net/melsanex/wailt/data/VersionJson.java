/*
 * Describes one game version as read with Gson: its mapping scheme, per-architecture mapping
 * types, mapping data, access transformer lines and injection features. Features nest as feature
 * name, then injection name, then the alternatives for each architecture; FeatureSerializer builds
 * that nesting and keeps file order through LinkedHashMaps.
 */
package net.melsanex.wailt.data;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.melsanex.wailt.repack.com.google.gson.JsonDeserializationContext;
import net.melsanex.wailt.repack.com.google.gson.JsonDeserializer;
import net.melsanex.wailt.repack.com.google.gson.JsonElement;
import net.melsanex.wailt.repack.com.google.gson.JsonParseException;
import net.melsanex.wailt.repack.com.google.gson.annotations.JsonAdapter;
import net.melsanex.wailt.repack.com.google.gson.reflect.TypeToken;
import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;

public class VersionJson {
    @Nullable
    public MappingType mappings;
    public Map<ArchitectureType, MappingType> targets = new LinkedHashMap<>();
    public Map<String, String> mappingsData = new LinkedHashMap<>();
    public Map<ArchitectureType, List<String>> accessTransformers = new LinkedHashMap<>();
    @JsonAdapter(FeatureSerializer.class)
    public Map<String, Map<String, Map<ArchitectureType, MinecraftInjection>>> features = new LinkedHashMap<>();

    public static class FeatureSerializer implements JsonDeserializer<Map<String, Map<String, Map<ArchitectureType, MinecraftInjection>>>> {
        private static final Type MAP_TYPE = new TypeToken<Map<String, Map<String, JsonElement>>>() {}.getType();

        @Override
        public Map<String, Map<String, Map<ArchitectureType, MinecraftInjection>>> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Reads the two outer levels generically, leaving each injection's value as raw JSON
            // so it can be either one object or an array.
            Map<String, Map<String, JsonElement>> rawFeatures = context.deserialize(json, MAP_TYPE);
            Map<String, Map<String, Map<ArchitectureType, MinecraftInjection>>> features = new LinkedHashMap<>();
            rawFeatures.forEach((feature, rawInjections) -> {
                Map<String, Map<ArchitectureType, MinecraftInjection>> injections = features.computeIfAbsent(feature, e -> new LinkedHashMap<>());
                rawInjections.forEach((injection, rawAlternatives) -> {
                    Map<ArchitectureType, MinecraftInjection> alternatives = injections.computeIfAbsent(injection, e -> new LinkedHashMap<>());
                    // A lone object is stored under its own target; an entry without a target
                    // field keeps the ANY default, since Gson runs the no-argument constructor.
                    if (rawAlternatives.isJsonObject()) {
                        MinecraftInjection inject = context.deserialize(rawAlternatives, MinecraftInjection.class);
                        alternatives.put(inject.target, inject);
                    } else {
                        // An array gives one alternative per target, e.g. a FORGE entry and a
                        // FABRIC entry map to their own keys; two entries with the same target,
                        // including two with no target, fail the parse. A value that is neither
                        // object nor array also fails, here in getAsJsonArray.
                        for (JsonElement alternative : rawAlternatives.getAsJsonArray()) {
                            MinecraftInjection inject = context.deserialize(alternative, MinecraftInjection.class);
                            MinecraftInjection prev = alternatives.put(inject.target, inject);
                            if (prev != null) {
                                throw new JsonParseException("Duplicate injection target " + inject.target + " in " + feature + "." + injection);
                            }
                        }
                    }
                });
            });
            return features;
        }
    }
}
