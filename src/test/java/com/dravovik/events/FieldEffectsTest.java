/*
 * Tests three barrier field effects in one game started once and shared by every test: an
 * acceleration field at x 0 owned by the player, a suppression field at x 100 that halves healing,
 * and a veil field at x 200. The barriers sit 100 apart with radius 5, so each test works inside a
 * single field without touching the others.
 */
package com.dravovik.events;

import static com.dravovik.events.TestWorld.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.api.DravoVikAPI;
import com.dravovik.client.ClientVeilMates;
import com.dravovik.util.VeilSight;
import host.Game;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Acceleration (critical hits), Suppression (healing) and Veil (concealment, veil mates). */
class FieldEffectsTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        // The config directory lives under the JUnit temporary directory, so this class starts
        // from a config of its own.
        game = Game.start("fabric", dir.resolve("config"));
        TestWorld.type("rush").acceleration = true;
        TestWorld.type("drought").healingReduction = 0.5;
        TestWorld.type("veil").veil = true;
        // Only this barrier names the player as owner, and the acceleration test depends on that
        // because the boost is read by the player's id.
        DravoVikAPI.createBarrier(game.level, at(0, 64, 0), 5, "rush", game.player);
        DravoVikAPI.createBarrier(game.level, at(100, 64, 0), 5, "drought", null);
        DravoVikAPI.createBarrier(game.level, at(200, 64, 0), 5, "veil", null);
    }

    @Test
    void aCriticalHitInsideTheOwnersAccelerationFieldRaisesTheBoost() {
        game.player.method_5808(0, 66, 0, 0, 0);
        game.player.method_18800(0, -0.5, 0);
        TestWorld.Zombie target = TestWorld.spawn(game, TestWorld.ZOMBIE, 1, 64, 0);
        // Recording the message count first lets messagesFrom return only what this hit produced.
        int seen = game.player.messages.size();
        game.player.method_7324(target);
        // The same call is repeated with zeros after the hit, so the values set before it don't
        // stay on the shared player for later tests.
        game.player.method_18800(0, 0, 0);
        assertEquals(1, AccelerationHandler.boostOf(game.player.method_5667()));
        // One hit raises the boost from 0 to 1 out of a cap of 10, reported once on the action
        // bar.
        assertEquals(List.of("[action bar] Boost 1/10"), game.messagesFrom(seen));
        // The blow itself lands as a heat wave inside the field.
        assertTrue(target.method_6032() < 20);
    }

    @Test
    void healingInsideASuppressionFieldIsReduced() {
        TestWorld.Zombie inside = TestWorld.spawn(game, TestWorld.ZOMBIE, 101, 64, 0);
        TestWorld.Zombie outside = TestWorld.spawn(game, TestWorld.ZOMBIE, 120, 64, 0);
        inside.method_6033(10);
        outside.method_6033(10);
        // Both zombies start at 10 and receive 4 of healing: outside, the full 4 lands (14);
        // inside, the 0.5 reduction halves it to 2 (12).
        inside.method_6025(4);
        outside.method_6025(4);
        assertEquals(12, inside.method_6032());
        assertEquals(14, outside.method_6032());
    }

    @Test
    void thoseSharingAVeilAreConcealedAndSeeEachOther() {
        game.player.method_5808(200, 64, 0, 0, 0);
        TestWorld.Zombie mate = TestWorld.spawn(game, TestWorld.ZOMBIE, 201, 64, 0);
        // Twenty ticks let the field's periodic effects apply before concealment is read.
        game.tick(20);
        assertTrue(mate.method_45325(TensuraAttributes.PRESENCE_CONCEALMENT) > 0);
        assertTrue(VeilSight.shareVeil(mate, game.player));
        // Tensura's invisibility check lets them see each other all the same.
        assertTrue(SkillUtils.shouldCancelInvisibility(mate, game.player));
        assertTrue(ClientVeilMates.isMate(mate));

        // At x 220 the mate is outside the radius-5 veil at x 200, so all three results must
        // reverse: concealment back to 0, no shared veil, and no longer a mate on the client side.
        mate.method_5808(220, 64, 0, 0, 0);
        game.tick(20);
        assertEquals(0, mate.method_45325(TensuraAttributes.PRESENCE_CONCEALMENT));
        assertFalse(VeilSight.shareVeil(mate, game.player));
        assertFalse(ClientVeilMates.isMate(mate));
    }
}
