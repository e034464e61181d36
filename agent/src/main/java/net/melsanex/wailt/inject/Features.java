/*
 * Declares a fixed set of hook features and the dependency edges between them, and keeps a
 * registry of them indexed by name. Each constant is built through a small builder that collects
 * dependencies and injection names, constructs the Feature and records it under its name. The
 * constants are ordered so that each feature comes after the features it depends on, which lets
 * dependsOn receive already-built instances.
 */
package net.melsanex.wailt.inject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;

public class Features {

    /**
     * Filled as a side effect of each constant's initializer, so it is declared above them. Static
     * initializers run in text order, and the map would otherwise still be null when build() runs.
     */
    private static final Map<String, Feature> FEATURES = new HashMap<>();

    /**
     * Injection names are scoped per feature. The "iface" here and the "iface" in SERVER_HOOKS are
     * distinct injections, reported as "profile_hooks.iface" and "server_hooks.iface".
     */
    public static final Feature PROFILE_HOOKS = feature("profile_hooks")
            .injection("iface")
            .injection("get_name")
            .build();

    public static final Feature SERVER_HOOKS = feature("server_hooks")
            .dependsOn(PROFILE_HOOKS)
            .injection("iface")
            .injection("schedule_task")
            .build();

    public static final Feature LIFECYCLE_HOOKS = feature("lifecycle_hooks")
            .dependsOn(SERVER_HOOKS)
            .injection("server_starting")
            .injection("server_stopping")
            .injection("server_started")
            .build();

    public static final Feature LEVEL_HOOKS = feature("level_hooks")
            .injection("iface")
            .injection("ident")
            .injection("entity_count")
            .injection("entity_iterable")
            .build();

    public static final Feature TILE_HOOKS = feature("tile_hooks")
            .dependsOn(LEVEL_HOOKS)
            .injection("tile_iface")
            .injection("tile_level")
            .injection("tile_ident")
            .injection("x")
            .injection("y")
            .injection("z")
            .build();

    public static final Feature ENTITY_HOOKS = feature("entity_hooks")
            .dependsOn(LEVEL_HOOKS)
            .injection("iface")
            .injection("level")
            .injection("ident")
            .injection("uuid")
            .injection("block_x")
            .injection("block_y")
            .injection("block_z")
            .build();

    public static final Feature ITEM_ENTITY_HOOKS = feature("item_entity_hooks")
            .dependsOn(ENTITY_HOOKS)
            .injection("context")
            .build();

    public static final Feature PLAYER_HOOKS = feature("player_hooks")
            .dependsOn(ENTITY_HOOKS)
            .dependsOn(PROFILE_HOOKS)
            .injection("iface")
            .injection("get_profile")
            .build();

    public static final Feature SERVER_PLAYER_HOOKS = feature("server_player_hooks")
            .dependsOn(SERVER_HOOKS)
            .dependsOn(PLAYER_HOOKS)
            .injection("player_list")
            .injection("get_profile")
            .build();

    public static final Feature PLAYER_JOIN_LEAVE = feature("player_join_leave")
            .dependsOn(PLAYER_HOOKS)
            .injection("join")
            .injection("leave")
            .build();

    public static final Feature SERVER_TICK = feature("server_tick")
            .dependsOn(LIFECYCLE_HOOKS)
            .injection("pre")
            .injection("post")
            .build();

    /**
     * Depends on both LIFECYCLE_HOOKS and SERVER_TICK, although SERVER_TICK already depends on
     * LIFECYCLE_HOOKS. The extra edge does not change the availability result, because SERVER_TICK
     * cannot be available without LIFECYCLE_HOOKS.
     */
    public static final Feature LEVEL_TICK = feature("level_tick")
            .dependsOn(LIFECYCLE_HOOKS)
            .dependsOn(LEVEL_HOOKS)
            .dependsOn(SERVER_TICK)
            .injection("pre")
            .injection("post")
            .build();

    public static final Feature BLOCK_ENTITY_TICK = feature("block_entity_tick")
            .dependsOn(LIFECYCLE_HOOKS)
            .dependsOn(TILE_HOOKS)
            .dependsOn(LEVEL_TICK)
            .injection("pre")
            .injection("post")
            .build();

    public static final Feature ENTITY_TICK = feature("entity_tick")
            .dependsOn(LIFECYCLE_HOOKS)
            .dependsOn(ENTITY_HOOKS)
            .dependsOn(LEVEL_TICK)
            .injection("pre")
            .injection("post")
            .build();

    /**
     * Returns null for any name that no constant registered. Names are the strings passed to
     * feature(), such as "entity_tick".
     */
    @Nullable
    public static Feature getFeature(String name) {
        return FEATURES.get(name);
    }

    private static Builder feature(String name) {
        return new Builder(name);
    }

    /**
     * Feature keeps the dependency list object it is given. Calling dependsOn after build() would
     * therefore alter the built feature's dependency list without registering that feature as a
     * dependant.
     */
    private static class Builder {

        private final String name;
        private final List<Feature> dependencies = new LinkedList<>();
        private final List<Injection> injections = new LinkedList<>();

        private Builder(String name) {
            this.name = name;
        }

        public Builder dependsOn(Feature other) {
            dependencies.add(other);
            return this;
        }

        public Builder injection(String name) {
            injections.add(new Injection(name));
            return this;
        }

        public Feature build() {
            Feature feat = new Feature(name, dependencies, injections);
            // A second feature with the same name would replace the earlier map entry, though both
            // objects would stay linked in the graph.
            FEATURES.put(name, feat);
            return feat;
        }
    }
}
