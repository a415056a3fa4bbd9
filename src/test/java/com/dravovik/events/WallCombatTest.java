/*
 * Checks how a barrier's wall takes blows: a player near it finds one tagged proxy entity standing
 * for the wall, hitting that proxy wears integrity, and melee through the wall or arrows crossing
 * it are stopped, reflected or destroyed by the type's flags. Each test places its own barrier at
 * x 0, 100, 200 or 300, far enough apart that proxy searches and arrow paths meet only that
 * barrier; game and player are shared.
 */
package com.dravovik.events;

import static com.dravovik.events.TestWorld.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.api.DravoVikAPI;
import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;
import host.Game;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_238;
import net.minecraft.class_8150;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WallCombatTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
    }

    /** The wall proxies on the east side of a radius-5 barrier centred at x, 64, 0. */
    private static List<class_8150> proxiesFrom(double x) {
        // The box spans the centre x to x + 10 and z -5 to 5, covering the east wall at x + 5
        // where the player stands; only entities carrying the proxy tag count.
        return game.level.method_8390(class_8150.class, new class_238(x, 60, -5, x + 10, 70, 5),
                e -> e.method_5752().contains(BarrierPulseHandler.PROXY_TAG));
    }

    @Test
    void swingsAtTheWallWearItAndSwingsAcrossItAreStopped() {
        BarriersConfig.BarrierType glass = TestWorld.type("glass");
        glass.maxIntegrity = 100;
        glass.blockMeleeCrossWall = true;
        glass.blockEntry = true;
        Barrier barrier = TestWorld.barrier(DravoVikAPI.createBarrier(game.level, at(0, 64, 0), 5, "glass", null));
        game.player.method_5808(7, 64, 0, 90, 0);
        // A few ticks let the proxy appear for the player at x 7, who faces west toward the wall.
        game.tick(3);
        List<class_8150> proxies = proxiesFrom(0);
        assertEquals(1, proxies.size());

        int seen = game.player.messages.size();
        // The attack reports false yet costs the wall 2 of its 100 integrity, shown to the
        // attacker on the action bar.
        assertFalse(game.attack(proxies.get(0)));
        assertEquals(98, barrier.integrity);
        assertEquals(List.of("[action bar] Barrier: 98/100"), game.messagesFrom(seen));

        TestWorld.Zombie inside = TestWorld.spawn(game, TestWorld.ZOMBIE, 1, 64, 0);
        // With blockMeleeCrossWall, the player outside cannot strike the zombie at x 1 inside,
        // whose 20 health stays, while the one at x 8, on the player's side, is hit.
        assertFalse(game.attack(inside));
        assertEquals(20, inside.method_6032());
        TestWorld.Zombie outside = TestWorld.spawn(game, TestWorld.ZOMBIE, 8, 64, 0);
        assertTrue(game.attack(outside));
        assertTrue(outside.method_6032() < 20);
    }

    @Test
    void aWallWithIntegrityAloneCanBeHit() {
        TestWorld.type("plain").maxIntegrity = 100;
        Barrier barrier = TestWorld.barrier(DravoVikAPI.createBarrier(game.level, at(300, 64, 0), 5, "plain", null));
        game.player.method_5808(307, 64, 0, 90, 0);
        // No blocking flag is set, yet a proxy still appears and a hit takes 2 integrity.
        game.tick(20);
        List<class_8150> proxies = proxiesFrom(300);
        assertEquals(1, proxies.size());
        assertFalse(game.attack(proxies.get(0)));
        assertEquals(98, barrier.integrity);
    }

    @Test
    void projectilesCrossingAWallAreWornAwayOrSentBack() {
        BarriersConfig.BarrierType shield = TestWorld.type("shield");
        shield.maxIntegrity = 100;
        shield.blockProjectiles = true;
        shield.reflectProjectiles = true;
        BarriersConfig.BarrierType net = TestWorld.type("net");
        net.maxIntegrity = 100;
        net.blockProjectiles = true;
        Barrier reflecting = TestWorld.barrier(DravoVikAPI.createBarrier(game.level, at(100, 64, 0), 5, "shield", null));
        Barrier catching = TestWorld.barrier(DravoVikAPI.createBarrier(game.level, at(200, 64, 0), 5, "net", null));
        TestWorld.Zombie archer = TestWorld.spawn(game, TestWorld.ZOMBIE, 90, 64, 0);

        // Starting 0.5 short of the wall at x 95 and moving 1 per tick, the arrow reaches x 95.5
        // and crosses within the single tick.
        TestWorld.Arrow back = TestWorld.spawn(game, TestWorld.ARROW, 94.5, 64, 0);
        back.method_7432(archer);
        back.method_18800(1, 0, 0);
        game.tick(1);
        assertEquals(98, reflecting.integrity);
        // Reflecting costs 2 integrity, turns the x velocity negative and keeps the arrow in the
        // world.
        assertTrue(back.method_18798().field_1352 < 0);
        assertFalse(back.method_31481());

        TestWorld.Arrow caught = TestWorld.spawn(game, TestWorld.ARROW, 194.5, 64, 0);
        caught.method_7432(archer);
        caught.method_18800(1, 0, 0);
        game.tick(1);
        assertEquals(98, catching.integrity);
        // Without reflectProjectiles the same crossing still costs 2 but removes the arrow.
        assertTrue(caught.method_31481());
    }
}
