/*
 * Follows a two-layer barrier from first wear through a layer break to shattering, while the
 * zombie inside it takes no damage. The player attacks from outside the wall, so each blow is
 * taken by the barrier's integrity instead of the victim. A LAYER_BREAK listener records which
 * layers broke, and the ticks between blows give the barrier time to change layers and remove
 * itself.
 */
package com.dravovik.events;

import static com.dravovik.events.TestWorld.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.api.BarrierEvents;
import com.dravovik.api.DravoVikAPI;
import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;
import host.Game;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DamageChainTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
    }

    @Test
    void wallTakesBlowsAcrossItLosesALayerThenShatters() {
        BarriersConfig.BarrierType ward = TestWorld.type("ward");
        ward.blockCrossWallDamage = true;
        ward.maxIntegrity = 100;
        ward.layers = 2;
        ward.layerCarryPercent = 0.5;
        List<Integer> layerBreaks = new ArrayList<>();
        // Collects the layer number from each LAYER_BREAK event so the test can check that layer 1
        // broke.
        BarrierEvents.LAYER_BREAK.register((level, b, layer) -> layerBreaks.add(layer));
        TestWorld.Zombie zombie = TestWorld.spawn(game, TestWorld.ZOMBIE, 0, 64, 0);
        // At x 12 the player is outside the radius-5 barrier centred on the zombie.
        game.player.method_5808(12, 64, 0, 90, 0);
        int id = DravoVikAPI.createBarrier(game.level, at(0, 64, 0), 5, "ward", null);
        Barrier barrier = TestWorld.barrier(id);
        // The live barrier starts at 50 integrity, not the type's 100.
        assertEquals(50, barrier.maxIntegrity);

        // The player's blow from outside is stopped by the wall, which wears instead.
        assertFalse(zombie.method_5643(game.level.method_48963().method_48802(game.player), 30));
        assertEquals(20, zombie.method_6032());
        // 50 - 30 = 20 integrity left.
        assertEquals(20, barrier.integrity);

        game.tick(6);
        // This second 30-point blow is more than the 20 remaining, so the first layer breaks.
        zombie.method_5643(game.level.method_48963().method_48802(game.player), 30);
        game.tick(20);
        // The broken first layer gives way to the second: base 50 + carry 50% of 50.
        assertEquals(List.of(1), layerBreaks);
        assertEquals(75, barrier.maxIntegrity);
        assertEquals(75, barrier.integrity);

        // 80 is more than the second layer's 75, so the barrier shatters.
        zombie.method_5643(game.level.method_48963().method_48802(game.player), 80);
        // The message count is taken after the blow, so only the shatter message that follows is
        // checked.
        int seen = game.player.messages.size();
        game.tick(20);
        assertTrue(game.messagesFrom(seen).contains("A ward barrier has shattered!"));
        game.tick(20);
        assertNull(TestWorld.barrier(id));
        // The zombie kept all 20 health through every blow.
        assertEquals(20, zombie.method_6032());
    }
}
