/*
 * Checks which barriers reach the client cache as the player moves between a plain barrier and a
 * veil, and that a blocked hit shows up as a ripple. Two radius-5 barriers are made 30 blocks
 * apart, and five ticks after each change the test compares the sorted ids in the client cache.
 */
package com.dravovik.events;

import static com.dravovik.events.TestWorld.at;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dravovik.api.DravoVikAPI;
import com.dravovik.client.ClientBarrierCache;
import com.dravovik.network.BarrierSyncPayload;
import host.Game;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BarrierSyncTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
    }

    private static List<Integer> clientIds() {
        // Ids are sorted so the comparison does not depend on the order the cache returns them in.
        return ClientBarrierCache.barriers().stream().map(BarrierSyncPayload.Entry::id).sorted().toList();
    }

    @Test
    void clientsReceiveTheBarriersTheyMaySeeAndTheirRipples() {
        var glass = TestWorld.type("clear");
        glass.blockCrossWallDamage = true;
        glass.maxIntegrity = 100;
        TestWorld.type("mist").veil = true;
        // At x 15 the player is 10 blocks from each centre, outside both radius-5 barriers.
        game.player.method_5808(15, 64, 0, 0, 0);
        int clear = DravoVikAPI.createBarrier(game.level, at(0, 64, 0), 5, "clear", null);
        int mist = DravoVikAPI.createBarrier(game.level, at(30, 64, 0), 5, "mist", null);
        game.tick(5);
        // The veil is hidden from a player outside it, so only the clear barrier reaches the
        // client.
        assertEquals(List.of(clear), clientIds());

        // Standing inside a veil reveals it.
        game.player.method_5808(30, 64, 0, 0, 0);
        game.tick(5);
        // Standing inside the veil at x 30 brings it into the cache alongside the clear barrier.
        assertEquals(List.of(clear, mist), clientIds());

        TestWorld.Zombie zombie = TestWorld.spawn(game, TestWorld.ZOMBIE, 0, 64, 0);
        // The player hits from outside at a zombie inside a barrier that blocks cross-wall damage,
        // which records one ripple on that barrier.
        zombie.method_5643(game.level.method_48963().method_48802(game.player), 5);
        assertEquals(1, ClientBarrierCache.ripplesFor(clear, System.currentTimeMillis()).size());
    }
}
