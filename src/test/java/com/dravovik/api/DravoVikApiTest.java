/*
 * Uses DravoVikAPI and BarrierEvents as another mod would: creating sphere, panel and pyramid
 * barriers, querying them, damaging them by command and taking them down, with listeners that
 * record what fires. The listeners are registered once in @BeforeAll, and the create, pulse and
 * remove listeners append lines to one shared log the first test asserts on. The DAMAGE listener
 * halves any damage of 50 or less and vetoes anything larger. Failed calls are expected to come
 * back as -1 or false, not as exceptions.
 */
package com.dravovik.api;

import static com.dravovik.events.TestWorld.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.events.TestWorld;
import dev.architectury.event.EventResult;
import host.Game;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DravoVikApiTest {
    @TempDir
    static Path dir;
    static Game game;
    /**
     * Filled in firing order; the first test expects exactly its three create lines, then clears
     * the log before watching pulses.
     */
    static final List<String> log = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
        // Limits the test type "vault" to 100 integrity, the start value the damage arithmetic
        // below relies on.
        BarriersConfig.BarrierType vault = TestWorld.type("vault");
        vault.maxIntegrity = 100;
        BarrierEvents.CREATE.register((level, b, type) -> log.add("create " + b.shape));
        BarrierEvents.DAMAGE.register((b, ctx) -> {
            // interruptFalse cancels the damage outright; smaller amounts pass on at half value.
            if (ctx.amount() > 50) return EventResult.interruptFalse();
            ctx.setAmount(ctx.amount() / 2);
            return EventResult.pass();
        });
        // Logs the barrier id and how many targets the pulse affected.
        BarrierEvents.PULSE.register((level, b, type, affected) -> log.add("pulse " + b.id + " " + affected.size()));
        BarrierEvents.REMOVE.register((b, cause) -> log.add("remove " + b.id + " " + cause));
    }

    @Test
    void otherModsRaiseWatchAndTakeDownBarriers() throws Exception {
        int sphere = DravoVikAPI.createBarrier(game.level, at(0, 64, 0), 5, "vault", game.player);
        int panel = DravoVikAPI.createPanel(game.level, at(20, 64, 0), at(24, 67, 0.2), "vault", null);
        int pyramid = DravoVikAPI.createPyramid(game.level, at(40, 64, 0), at(50, 64, 0), at(45, 64, 8), "vault", null);
        // The pyramid's create event reports its shape as "triangle".
        assertEquals(List.of("create sphere", "create panel", "create triangle"), log);
        assertTrue(DravoVikAPI.exists(pyramid));
        // One block from the centre of the radius-5 sphere: inside; 30 blocks away is outside
        // every barrier created here.
        assertTrue(DravoVikAPI.isInsideAny(game.level, at(1, 65, 0)));
        assertTrue(DravoVikAPI.isInsideAny(game.level, at(45, 65, 3)));
        assertFalse(DravoVikAPI.isInsideAny(game.level, at(0, 64, 30)));

        // DAMAGE listeners rewrite or veto the wear.
        Barrier vault = TestWorld.barrier(sphere);
        // 40 is halved to 20 and applied; 60 exceeds 50 and is vetoed, leaving 100 - 20 = 80.
        game.type("/barrier damage " + sphere + " 40");
        game.type("/barrier damage " + sphere + " 60");
        assertEquals(80, vault.integrity);

        log.clear();
        // The zombie at (1, 64, 1) and the player moved to the origin both stand inside the
        // sphere, giving an affected count of 2.
        TestWorld.spawn(game, TestWorld.ZOMBIE, 1, 64, 1);
        game.player.method_5808(0, 64, 0, 0, 0);
        game.tick(20);
        assertTrue(log.contains("pulse " + sphere + " 2"), log.toString());

        // dispel succeeds at once, but the barrier still exists until ticks pass; after 40 ticks
        // it is gone.
        assertTrue(DravoVikAPI.dispel(sphere));
        assertTrue(DravoVikAPI.exists(sphere));
        game.tick(40);
        assertFalse(DravoVikAPI.exists(sphere));
        // removeNow takes the panel away immediately, and the remove listener reports the cause as
        // REMOVED rather than DISPELLED.
        assertTrue(DravoVikAPI.removeNow(panel));
        assertFalse(DravoVikAPI.exists(panel));
        assertTrue(log.containsAll(List.of("remove " + sphere + " DISPELLED", "remove " + panel + " REMOVED")), log.toString());
    }

    @Test
    void failuresAreReportedNotThrown() {
        // An unknown type name makes creation return -1.
        assertEquals(-1, DravoVikAPI.createBarrier(game.level, at(0, 64, 0), 5, "no_such_type", null));
        // A panel thinner than half a block in its plane.
        assertEquals(-1, DravoVikAPI.createPanel(game.level, at(0, 64, 0), at(4, 64.2, 0.3), "vault", null));
        // Corners too close to make a pyramid.
        assertEquals(-1, DravoVikAPI.createPyramid(game.level, at(0, 64, 0), at(1, 64, 0), at(0, 64, 1), "vault", null));
        // An id that was never created gives false from each query and removal call.
        assertFalse(DravoVikAPI.exists(999));
        assertFalse(DravoVikAPI.dispel(999));
        assertFalse(DravoVikAPI.removeNow(999));
    }
}
