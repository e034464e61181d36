package net.melsanex.wailt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.melsanex.wailt.api.IBlockEntity;
import net.melsanex.wailt.api.IEntity;
import net.melsanex.wailt.api.IGameProfile;
import net.melsanex.wailt.api.ILevel;
import net.melsanex.wailt.api.IMinecraftServer;
import net.melsanex.wailt.api.IPlayer;

/**
 * Test helpers playing the instrumented server's part: what the injected code implements.
 */
public class Fakes {

    /**
     * The record holds a mutable list, so spawn can add entities after construction.
     */
    public record Level(Object id, List<IEntity> entities) implements ILevel {

        public Level(String id) {
            this(id, new ArrayList<>());
        }

        @Override
        public Object $$wailt$getIdentity() {
            return id;
        }

        @Override
        public Iterable<IEntity> $$wailt$getEntities() {
            return entities;
        }

        @Override
        public int $$wailt$getEntityCount() {
            return entities.size();
        }

        /**
         * Each spawn gets a random UUID. All fake entities sit at y = 64.
         */
        public Entity spawn(String type, Object context, int x, int z) {
            Entity entity = new Entity(this, type, context, UUID.randomUUID(), x, z, null);
            entities.add(entity);
            return entity;
        }
    }

    /**
     * An entity, or a player when it has a name.
     */
    public record Entity(ILevel level, Object type, Object context, UUID uuid, int x, int z, String name) implements IPlayer {

        /**
         * A name-based UUID gives the same player the same UUID on every run, so tests can know it
         * in advance.
         */
        public static Entity player(String name) {
            // Players always start in the overworld at 0, 0 with no extra context.
            return new Entity(new Level("minecraft:overworld"), "minecraft:player", null, UUID.nameUUIDFromBytes(name.getBytes()), 0, 0, name);
        }

        @Override
        public ILevel $$wailt$getLevel() {
            return level;
        }

        @Override
        public Object $$wailt$getIdentity() {
            return type;
        }

        @Override
        public Object $$wailt$getExtraContext() {
            return context;
        }

        @Override
        public UUID $$wailt$getUUID() {
            return uuid;
        }

        @Override
        public int $$wailt$getBlockX() {
            return x;
        }

        @Override
        public int $$wailt$getBlockY() {
            return 64;
        }

        @Override
        public int $$wailt$getBlockZ() {
            return z;
        }

        @Override
        public IGameProfile $$wailt$getProfile() {
            // For a non-player entity, name is null, so its profile's name is null.
            return () -> name;
        }
    }

    public record BlockEntity(ILevel level, Object type, int x, int z) implements IBlockEntity {

        @Override
        public ILevel $$wailt$getLevel() {
            return level;
        }

        @Override
        public Object $$wailt$getIdentity() {
            return type;
        }

        @Override
        public int $$wailt$getX() {
            return x;
        }

        @Override
        public int $$wailt$getY() {
            return 64;
        }

        @Override
        public int $$wailt$getZ() {
            return z;
        }
    }

    /**
     * Runs scheduled tasks on its own thread, as the server thread would.
     */
    public static class Server implements IMinecraftServer {

        /**
         * A plain list; tests fill it before scheduled tasks read it on the server thread.
         */
        public final List<IPlayer> players = new ArrayList<>();
        public final Map<UUID, IGameProfile> profiles = new HashMap<>();
        /**
         * One thread, so scheduled tasks run one at a time in submission order, under the name
         * profileReader is compared against.
         */
        private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
        /**
         * The thread that last read the profile cache, which only the server thread may touch.
         */
        public volatile String profileReader;

        public void join(Entity player) {
            players.add(player);
            // Only players that joined get a profile, so whois lookups miss for everyone else.
            profiles.put(player.uuid(), player.$$wailt$getProfile());
        }

        @Override
        public void $$wailt$scheduleTask(Runnable runnable) {
            thread.execute(runnable);
        }

        @Override
        public Iterable<IPlayer> $$wailt$getPlayers() {
            return players;
        }

        @Override
        public IGameProfile $$wailt$getProfile(UUID uuid) {
            // Recorded before the lookup, so a miss still shows which thread asked.
            profileReader = Thread.currentThread().getName();
            return profiles.get(uuid);
        }
    }
}
