/*
 * Checks client-side barrier rendering and the /barrierperf sampler against one shared Game. Each
 * shape spawned through /barrier perf must arrive in ClientBarrierCache with its shape code and
 * draw vertices in a frame, and a float disc must follow its rider and tilt with it. The perf
 * command must also check its length, refuse a second sample and report after its window. spawn()
 * clears earlier barriers and ticks twice so the synced entry is in the cache before any check,
 * and chat() reads the chat HUD as plain strings.
 */
package com.dravovik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.events.BarrierFloatService;
import com.dravovik.network.BarrierSyncPayload;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import host.Game;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// By name: the bounds test leaves a 10 s sample running, so the report test goes first.
@TestMethodOrder(MethodOrderer.MethodName.class)
class WorldRenderTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
    }

    private static List<String> chat() {
        return game.client.field_1705.method_1743().messages().stream().map(class_2561::getString).toList();
    }

    private static void spawn(String shape) throws Exception {
        game.type("/barrier perf clear");
        game.type("/barrier perf spawn 1 8 1 " + shape);
        game.tick(2);
    }

    @Test
    void rendererDrawsEachShapeTheServerSynced() throws Exception {
        // The expected shape code for each spawned name; the cached entry's shape() must equal it.
        Map<String, Integer> codes = new LinkedHashMap<>(Map.of("sphere", 0, "hexagon", 2, "striped", 3));
        codes.put("chained", 4);
        codes.put("black_hole", 7);
        Map<String, Long> drawn = new LinkedHashMap<>();
        for (var shape : codes.entrySet()) {
            spawn(shape.getKey());
            List<BarrierSyncPayload.Entry> synced = ClientBarrierCache.barriers();
            assertEquals(1, synced.size());
            assertEquals(shape.getValue(), synced.get(0).shape());
            // spawn cleared every earlier barrier, so this frame's vertex count comes from the one
            // new shape.
            drawn.put(shape.getKey(), game.frame());
        }
        drawn.forEach((shape, vertices) -> assertTrue(vertices > 0, shape + " drew nothing"));

        game.type("/barrier perf clear");
        game.tick(2);
        assertTrue(ClientBarrierCache.barriers().isEmpty());
        // With nothing synced, a frame draws zero vertices.
        assertEquals(0, game.frame());
    }

    @Test
    void floatRiderStandsStillAndLeansWithItsMotion() throws Exception {
        game.type("/barrier perf clear");
        game.player.method_7336(class_1934.field_9220);
        // toggle returns true when it turns floating on; one tick later the disc is in the cache
        // as shape 9, with the rider's entity id in points()[0].
        assertTrue(BarrierFloatService.toggle(game.player));
        game.tick(1);
        BarrierSyncPayload.Entry disc = ClientBarrierCache.barriers().get(0);
        assertEquals(9, disc.shape());
        assertEquals(game.player.method_5628(), (int) disc.points()[0]);

        game.player.field_42108.method_48567(0.8f);     // walking
        game.tick(1);
        // The walk speed set above reads 0 after a tick, so the rider stands still on the disc.
        assertEquals(0f, game.player.field_42108.speed());

        // riderLean is looked up by the rider's entity id; its first value is 0 while the rider is
        // still.
        assertEquals(0.0, BarrierGlassRenderer.riderLean(game.player.method_5628())[0], 0.01); // standing still
        // The rider moves 0.3 blocks east within the frame: the disc eases to the full 9 degree tilt.
        game.player.method_5814(game.player.method_23317() + 0.3, game.player.method_23318(), game.player.method_23321());
        // Forty frames give the tilt time to ease from 0 to its full value, and each frame must
        // draw something.
        for (int i = 0; i < 40; i++) assertTrue(game.frame() > 0);
        float[] lean = BarrierGlassRenderer.riderLean(game.player.method_5628());
        assertNotNull(lean);
        // Moving east gives -9 degrees on the first component and 0 on the second.
        assertEquals(-9.0, lean[0], 0.1);
        assertEquals(0.0, lean[1], 0.1);
        BarrierFloatService.toggle(game.player);
        // Toggling off lands the disc; up to 200 ticks are allowed for it to leave the cache.
        for (int i = 0; i < 200 && !ClientBarrierCache.barriers().isEmpty(); i++) game.tick(1);
        assertTrue(ClientBarrierCache.barriers().isEmpty(), "the landed disc is gone");
    }

    @Test
    void barrierPerfReportsTheSampledFrames() throws Exception {
        spawn("sphere");
        // The command returns 1 and announces a 2 s sample.
        assertEquals(1, game.type("/barrierperf 2"));
        assertEquals("Sampling barrier render perf for 2s - keep playing; report follows.", chat().get(chat().size() - 1));
        int seen = chat().size();
        long end = System.currentTimeMillis() + 5000;
        int frames = 0;
        // Ticks until the chat grows, with a 5 s wall-clock cap. The 20 ms sleep lets the 2 s
        // window pass in real time, and frames counts the ticks.
        while (chat().size() == seen && System.currentTimeMillis() < end) {
            game.tick(1);       // a frame each tick: the first past the window reports
            frames++;
            Thread.sleep(20);
        }
        List<String> report = chat().subList(seen, chat().size());
        // The report has three lines: a summary, the barrier pass timing and the per-frame counts
        // with the one spawned barrier.
        assertEquals(3, report.size(), report.toString());
        // The frame count in the summary must equal the ticks run, one frame per tick.
        assertTrue(report.get(0).matches("Barrier client perf: 2\\.\\ds, " + frames + " frames, avg \\d+ fps"), report.get(0));
        assertTrue(report.get(1).startsWith("  barrier pass: avg "), report.get(1));
        assertTrue(report.get(2).matches("  per frame: 1\\.0 barriers drawn \\(1\\.0 shells\\), culled 0\\.0 frustum / 0\\.0 distance"),
                report.get(2));
        game.type("/barrier perf clear");
    }

    @Test
    void barrierPerfTakesTwoToOneTwentySecondsAndOneSampleAtATime() throws Exception {
        // 1 and 121 fall outside the accepted 2 to 120 and fail as syntax errors.
        assertThrows(CommandSyntaxException.class, () -> game.type("/barrierperf 1"));
        assertThrows(CommandSyntaxException.class, () -> game.type("/barrierperf 121"));
        // With no argument the sample runs for 10 s and is still running when the next command
        // arrives.
        game.type("/barrierperf");
        assertEquals("Sampling barrier render perf for 10s - keep playing; report follows.", chat().get(chat().size() - 1));
        game.type("/barrierperf 5");
        assertEquals("A perf sample is already running.", chat().get(chat().size() - 1));
    }
}
