// Stand-in for Minecraft: the server, ticking its levels 20 times a second on its own thread and running
// the tasks handed to it there.
package net.minecraft.server;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecraftServer {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final Map<ResourceLocation, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public boolean initServer() {
        LOGGER.info("Starting minecraft server version 1.16.5");
        for (String name : new String[] { "overworld", "the_nether" }) {
            levels.put(ResourceLocation.of(name), new ServerLevel(ResourceLocation.of(name)));
        }
        return true;
    }

    public void runServer() {
        if (initServer()) {
            LOGGER.info("Done! For help, type \"help\"");
            long nextTick = System.nanoTime();
            while (running) {
                tickServer();
                nextTick += TICK_NANOS;
                for (long wait; (wait = nextTick - System.nanoTime()) > 0; ) {
                    LockSupport.parkNanos(wait);
                }
            }
        }
        stopServer();
    }

    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        tickChildren();
    }

    public void tickChildren() {
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
    }

    public void stopServer() {
        LOGGER.info("Stopping server");
    }

    public void halt() {
        running = false;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    /**
     * One console line: join NAME, leave NAME, summon TYPE X Y Z [LEVEL], drop ITEM X Y Z [LEVEL],
     * setblock TYPE X Y Z [LEVEL], stop. Runs on the server thread.
     */
    public void handleConsoleInput(String line) {
        String[] a = line.trim().split("\\s+");
        switch (a[0]) {
            case "join" -> {
                GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + a[1]).getBytes(StandardCharsets.UTF_8)), a[1]);
                profileCache.add(profile);
                playerList.placeNewPlayer(new ServerPlayer(levels.get(ResourceLocation.of("overworld")), profile));
                LOGGER.info("{} joined the game", a[1]);
            }
            case "leave" -> {
                ServerPlayer player = playerList.getPlayerByName(a[1]);
                if (player != null) {
                    playerList.remove(player);
                    LOGGER.info("{} left the game", a[1]);
                }
            }
            case "summon" -> level(a).addFreshEntity(new Entity(ResourceLocation.of(a[1]), UUID.randomUUID(), level(a), d(a[2]), d(a[3]), d(a[4])));
            case "drop" -> level(a).addFreshEntity(new ItemEntity(level(a), d(a[2]), d(a[3]), d(a[4]), new ItemStack(ResourceLocation.of(a[1]))));
            case "setblock" -> level(a).addBlockEntity(new BlockEntity(ResourceLocation.of(a[1]), level(a), (int) Math.floor(d(a[2])), (int) Math.floor(d(a[3])), (int) Math.floor(d(a[4]))));
            case "stop" -> halt();
            default -> LOGGER.warn("Unknown command: {}", line);
        }
    }

    private ServerLevel level(String[] args) {
        return levels.get(ResourceLocation.of(args.length > 5 ? args[5] : "overworld"));
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }
}
