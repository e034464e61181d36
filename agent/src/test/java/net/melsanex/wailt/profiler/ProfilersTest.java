/*
 * Drives the profilers with fake levels, entities and block entities, calling the tick callbacks
 * in server order. Each tick runs tick pre, then for each level its entities, its block entities
 * and level post, then tick post. Profilers keep static state, so each test starts after
 * onServerStopping and disables any profiler it enabled. Results are serialized with the project's
 * Gson and parsed again, so assertions check the JSON form of each profiler's data. Several cases
 * show that counts are averaged over the last 20 ticks.
 */
package net.melsanex.wailt.profiler;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.melsanex.wailt.Fakes;
import net.melsanex.wailt.WailtConfig;
import net.melsanex.wailt.api.IEntity;
import net.melsanex.wailt.callbacks.BlockEntityCallbacks;
import net.melsanex.wailt.callbacks.EntityCallbacks;
import net.melsanex.wailt.callbacks.ServerTickCallbacks;
import net.melsanex.wailt.util.GsonUtils;
import net.melsanex.wailt.web.data.JVMData;
import net.melsanex.wailt.web.data.ProcData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each profiler, fed through the callbacks as the instrumented server calls them.
 */
public class ProfilersTest {

    /**
     * These are instance fields, so each test starts with fresh, empty levels; only the profilers'
     * static data needs resetting.
     */
    private final Fakes.Level overworld = new Fakes.Level("minecraft:overworld");
    private final Fakes.Level nether = new Fakes.Level("minecraft:the_nether");
    private final List<Fakes.BlockEntity> blockEntities = new ArrayList<>();

    @BeforeAll
    public static void config(@TempDir Path dir) {
        WailtConfig.loadConfig(dir.resolve("wailt.json"));
        WailtConfig.instance().profilers.entity.maxGroupByType = 2;
        WailtConfig.instance().profilers.entity.maxGroupByChunk = 2;
        WailtConfig.instance().profilers.blockEntity.maxGroupByChunk = 1;
    }

    @BeforeEach
    public void clear() {
        // Called before each test so that each test's data comes only from its own ticks.
        Profilers.onServerStopping();
    }

    /**
     * One server tick; a level in {@code slow} takes 100 ms.
     */
    private void tick(Fakes.Level... slow) throws InterruptedException {
        ServerTickCallbacks.tickPre();
        for (Fakes.Level level : List.of(overworld, nether)) {
            ServerTickCallbacks.levelTickPre();
            for (IEntity entity : level.entities()) {
                EntityCallbacks.tickPre();
                // The post call receives the entity, which lets the data be split by its type.
                EntityCallbacks.tickPost(entity);
            }
            for (Fakes.BlockEntity blockEntity : blockEntities) {
                if (blockEntity.level() != level) continue;
                BlockEntityCallbacks.tickPre();
                BlockEntityCallbacks.tickPost(blockEntity);
            }
            // The sleep falls between this level's pre and post calls, so it counts as that
            // level's tick time.
            if (List.of(slow).contains(level)) Thread.sleep(100);
            ServerTickCallbacks.levelTickPost(level);
        }
        ServerTickCallbacks.tickPost();
    }

    private static JsonObject data(Profiler profiler) {
        // A round trip through JSON, so tests compare serialized field names and shapes.
        return JsonParser.parseString(GsonUtils.GSON.toJson(profiler.buildData())).getAsJsonObject();
    }

    @Test
    public void serverTickPerLevelWithTpsCappedAt20() throws InterruptedException {
        tick(nether);
        JsonObject data = data(Profilers.SERVER_TICK);
        JsonObject fast = data.getAsJsonObject("perLevel").getAsJsonObject("minecraft:overworld");
        JsonObject slow = data.getAsJsonObject("perLevel").getAsJsonObject("minecraft:the_nether");
        // The overworld takes almost no time yet reports exactly 20, so TPS is capped there. The
        // nether's mean is in nanoseconds: 100 ms is 100,000,000, and 1000 ms / 100 ms gives at
        // most 10 TPS.
        assertEquals(20, fast.get("tps").getAsDouble());
        assertTrue(slow.get("mean").getAsDouble() >= 100_000_000, slow.toString());
        assertTrue(slow.get("tps").getAsDouble() <= 10, slow.toString());
        // The overall tick spans both levels, so its mean is at least the nether's.
        assertTrue(data.getAsJsonObject("overall").get("mean").getAsDouble() >= slow.get("mean").getAsDouble());
    }

    @Test
    public void entityCountOneSampleALevelEachTickOverTwentyTicks() throws InterruptedException {
        for (int i = 0; i < 3; i++) overworld.spawn("minecraft:zombie", null, 0, 0);
        for (int i = 0; i < 5; i++) nether.spawn("minecraft:zombie", null, 0, 0);
        // Twenty ticks fill the window with samples of 3 and 5, so the averages come out exact.
        for (int i = 0; i < 20; i++) tick();
        assertEquals("{\"minecraft:overworld\":3.0,\"minecraft:the_nether\":5.0}", data(Profilers.ENTITY_COUNT).get("totals").toString());
        // After three nether zombies are removed, ten more ticks leave ten samples of 5 and ten of
        // 2: (50 + 20) / 20 = 3.5.
        nether.entities().subList(0, 3).clear();
        for (int i = 0; i < 10; i++) tick();
        assertEquals(3.5, data(Profilers.ENTITY_COUNT).getAsJsonObject("totals").get("minecraft:the_nether").getAsDouble());
    }

    @Test
    public void entityCountGroupedByTypeContextAndChunk() throws InterruptedException {
        // Chunk coordinates are block coordinates floored by 16. So 37,-1 gives chunk 2,-1; both
        // -5,20 and -16,31 give -1,1; the stick and the cow land alone in 0,0 and -1,-2.
        for (int i = 0; i < 3; i++) overworld.spawn("minecraft:zombie", null, 37, -1);
        overworld.spawn("minecraft:item", "minecraft:diamond", -5, 20);
        overworld.spawn("minecraft:item", "minecraft:diamond", -16, 31);
        overworld.spawn("minecraft:item", "minecraft:stick", 0, 0);
        overworld.spawn("minecraft:cow", null, -1, -17);
        Profilers.ENTITY_COUNT_GROUPED.enable();
        tick();
        JsonObject data = data(Profilers.ENTITY_COUNT_GROUPED);
        // With maxGroupByType 2, only zombie and item (3 each) are listed and the single cow is
        // left out. byContext splits items by their second spawn argument.
        assertEquals(JsonParser.parseString("{\"minecraft:zombie\":3.0,\"minecraft:item\":3.0}"), data.getAsJsonObject("byType").get("minecraft:overworld"));
        assertEquals(JsonParser.parseString("{\"minecraft:item\":{\"minecraft:diamond\":2.0,\"minecraft:stick\":1.0}}"),
                data.getAsJsonObject("byContext").get("minecraft:overworld"));
        // With maxGroupByChunk 2, the chunks holding 3 and 2 entities are kept, largest first, and
        // the two chunks with one entity each are dropped.
        assertEquals("[{\"x\":2,\"z\":-1,\"total\":3.0,\"byType\":{\"minecraft:zombie\":3.0}},"
                + "{\"x\":-1,\"z\":1,\"total\":2.0,\"byType\":{\"minecraft:item\":2.0}}]", data.getAsJsonObject("byChunk").get("minecraft:overworld").toString());

        Profilers.ENTITY_COUNT_GROUPED.disable();
        assertFalse(Profilers.ENTITY_COUNT_GROUPED.isEnabled());
        // After disable, all three maps come back empty.
        assertEquals("{\"byType\":{},\"byContext\":{},\"byChunk\":{}}", data(Profilers.ENTITY_COUNT_GROUPED).toString());
    }

    @Test
    public void entityTickPerTypeDroppedOnceItsWindowIsEmpty() throws InterruptedException {
        overworld.spawn("minecraft:zombie", null, 0, 0);
        nether.spawn("minecraft:blaze", null, 0, 0);
        Profilers.ENTITY_TICK.enable();
        tick();
        JsonObject byType = data(Profilers.ENTITY_TICK).getAsJsonObject("byType");
        assertTrue(byType.getAsJsonObject("minecraft:overworld").get("minecraft:zombie").getAsDouble() > 0);
        assertTrue(byType.getAsJsonObject("minecraft:the_nether").get("minecraft:blaze").getAsDouble() > 0);

        overworld.entities().clear();
        // Nineteen empty ticks still leave the first tick's zombie sample inside the 20-tick
        // window. The twentieth pushes it out, and a level with no types left disappears entirely.
        for (int i = 0; i < 19; i++) tick();
        assertTrue(data(Profilers.ENTITY_TICK).getAsJsonObject("byType").getAsJsonObject("minecraft:overworld").has("minecraft:zombie"));
        tick();
        assertFalse(data(Profilers.ENTITY_TICK).getAsJsonObject("byType").has("minecraft:overworld"));
        Profilers.ENTITY_TICK.disable();
    }

    @Test
    public void blockEntityTickCountAndTimePerType() throws InterruptedException {
        blockEntities.add(new Fakes.BlockEntity(overworld, "minecraft:furnace", 0, 0));
        blockEntities.add(new Fakes.BlockEntity(overworld, "minecraft:furnace", 100, 100));
        blockEntities.add(new Fakes.BlockEntity(nether, "minecraft:chest", 0, 0));
        Profilers.BLOCK_ENTITY_TICK.enable();
        for (int i = 0; i < 20; i++) tick();
        JsonObject byType = data(Profilers.BLOCK_ENTITY_TICK).getAsJsonObject("byType");
        JsonObject furnace = byType.getAsJsonObject("minecraft:overworld").getAsJsonObject("minecraft:furnace");
        // meanCount is the per-tick average of that type in the level: two furnaces ticking every
        // tick give 2.0.
        assertEquals(2.0, furnace.get("meanCount").getAsDouble());
        assertTrue(furnace.get("meanTickTime").getAsDouble() > 0);
        assertEquals(1.0, byType.getAsJsonObject("minecraft:the_nether").getAsJsonObject("minecraft:chest").get("meanCount").getAsDouble());
        Profilers.BLOCK_ENTITY_TICK.disable();
    }

    @Test
    public void blockEntityTickGroupedTopChunksCappedByConfig() throws InterruptedException {
        // -17 lies in chunk -2 (the floor of -17/16), and 5 lies in chunk 0.
        blockEntities.add(new Fakes.BlockEntity(overworld, "minecraft:furnace", -17, 5));
        Profilers.BLOCK_ENTITY_TICK_GROUPED.enable();
        tick();
        JsonObject chunk = data(Profilers.BLOCK_ENTITY_TICK_GROUPED).getAsJsonObject("byChunk").getAsJsonArray("minecraft:overworld").get(0).getAsJsonObject();
        assertEquals(-2, chunk.get("x").getAsInt());
        assertEquals(0, chunk.get("z").getAsInt());
        assertEquals(1.0, chunk.getAsJsonObject("byType").getAsJsonObject("minecraft:furnace").get("meanCount").getAsDouble());

        blockEntities.add(new Fakes.BlockEntity(overworld, "minecraft:chest", 100, 100));
        tick();
        // maxGroupByChunk 1 keeps one chunk even though the chest fills a second.
        assertEquals(1, data(Profilers.BLOCK_ENTITY_TICK_GROUPED).getAsJsonObject("byChunk").getAsJsonArray("minecraft:overworld").size());
        Profilers.BLOCK_ENTITY_TICK_GROUPED.disable();
    }

    @Test
    public void jvmAndLinuxProc() {
        // Profilers can also be found by name. jvm and linux_proc return data here without any
        // tick.
        JVMData jvm = (JVMData) Profilers.findProfiler("jvm").orElseThrow().buildData();
        assertEquals(Runtime.getRuntime().maxMemory(), jvm.maxMemory);
        assertTrue(jvm.threadCount > 0);
        ProcData proc = (ProcData) Profilers.findProfiler("linux_proc").orElseThrow().buildData();
        // PID is compared with the string form of this process's id, and COMM with the executable
        // name java.
        assertEquals(String.valueOf(ProcessHandle.current().pid()), proc.stat.get(ProcData.Stat.PID));
        assertEquals("java", proc.stat.get(ProcData.Stat.COMM));
    }
}
