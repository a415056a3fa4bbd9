/*
 * Checks a spatial lock: one barrier at the origin with radius 5, no owner and a filter of players
 * and hostile mobs, made once in start and shared by every test through the static game. Vanilla
 * teleports, Tensura's transmission event, its teleport-to-target behaviour and the Instant Move
 * skill are each tried against it. A move is expected to be held when its start or path meets the
 * wall and the mover matches the filter. Nothing here removes spawned entities, so they stay in
 * the level for later tests.
 */
package com.dravovik.events;

import static com.dravovik.events.TestWorld.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.api.DravoVikAPI;
import com.dravovik.config.BarriersConfig;
import host.Game;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.ai.behaviour.movement.TeleportToEntity;
import io.github.manasmods.tensura.entity.template.subclass.ITeleportation;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.player.WarpPoint;
import io.github.manasmods.manascore.network.api.util.Changeable;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1299;
import net.minecraft.class_1314;
import net.minecraft.class_1569;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeleportGateTest {
    @TempDir
    static Path dir;
    static Game game;

    /** A hostile pathfinding mob, and Tensura's kind that teleports to its target. */
    static class Walker extends class_1314 implements class_1569 {
        Walker(class_1299<? extends class_1314> type, class_1937 level) {
            super(type, level);
        }
    }

    /**
     * Differs from Walker only in implementing ITeleportation, so the same behaviour call can be
     * checked for both kinds of mob.
     */
    static final class Blinker extends Walker implements ITeleportation {
        Blinker(class_1299<? extends class_1314> type, class_1937 level) {
            super(type, level);
        }
    }

    /** A mob of a type registered as the game registers it. */
    static class_1314 spawn(String name, class_1299.class_4049<Walker> factory) {
        // A fresh type per call, registered in the tensura namespace and spawned at 1, 64, 0,
        // inside the lock; each name is registered only once here.
        var type = new class_1299<>(name, factory, 0.6F, 1.95F);
        class_2378.method_10230(class_7923.field_41177, class_2960.method_60655("tensura", name), type);
        return TestWorld.spawn(game, type, 1, 64, 0);
    }

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
        BarriersConfig.BarrierType lock = TestWorld.type("lock");
        lock.spatialLock = true;
        lock.filter.targets = List.of("players", "hostile_mobs");
        DravoVikAPI.createBarrier(game.level, at(0, 64, 0), 5, "lock", null);
    }

    @Test
    void spatialLockHoldsTeleportsAcrossItsWall() throws Exception {
        TestWorld.Zombie zombie = TestWorld.spawn(game, TestWorld.ZOMBIE, 1, 64, 0);
        // From x 1 (inside) to x 20 (outside) crosses the wall at x 5, so the zombie stays put.
        zombie.method_5859(20, 64, 0);
        assertEquals(at(1, 64, 0), zombie.method_19538());
        // Inside to inside crosses no wall.
        zombie.method_5859(2, 64, 1);
        assertEquals(at(2, 64, 1), zombie.method_19538());

        // The event's result is expected to be false for a jump from inside out to x -20.
        assertTrue(TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.invoker().transmit(zombie, zombie,
                Changeable.of(at(-20, 64, 0)), WarpPoint.TransmissionType.INSTANT_TRANSMISSION).isFalse());

        game.player.method_5808(0, 64, 0, 0, 0);
        int seen = game.player.messages.size();
        // The player at the centre is refused a teleport out to x 30 and told so on the action
        // bar.
        game.player.method_14251(game.level, 30, 64, 0, 0, 0);
        assertEquals(at(0, 64, 0), game.player.method_19538());
        assertEquals(List.of("[action bar] The barrier rejects your passage"), game.messagesFrom(seen));
    }

    @Test
    void tensuraMovesAreHeldAtTheWall() {
        // Teleport-to-target: one mob walks up to the cow, the other blinks next to it (onto the glass).
        game.level.method_8652(class_2338.method_49637(18, 63, 0), class_2246.field_10033.method_9564(), 3);
        var cow = TestWorld.spawn(game, TestWorld.COW, 20, 64, 0);
        for (class_1314 mob : List.of(spawn("walker", Walker::new), spawn("blinker", Blinker::new))) {
            // The anonymous subclass's initializer calls teleportToTarget from within a
            // TeleportToEntity subclass; mob at x 1 inside, cow at x 20 outside, so both mobs must
            // still be at x 1 afterwards.
            new TeleportToEntity(2) {{ teleportToTarget(mob, cow); }};
            assertEquals(at(1, 64, 0), mob.method_19538());
        }
        // Instant Move blinks 8 blocks along the look (east): held, and no mastery for it.
        TestWorld.Zombie blinker = TestWorld.spawn(game, TestWorld.ZOMBIE, 1, 64, 0);
        // Yaw -90 faces +x, so an 8-block blink from x 1 would end at x 9, beyond the wall at x 5.
        blinker.method_5808(1, 64, 0, -90, 0);
        ManasSkill art = SkillAPI.getSkillRegistry().get(class_2960.method_60655("tensura", "instant_move"));
        ManasSkillInstance move = art.createDefaultInstance();
        art.onPressed(move, blinker, 0, 0);
        assertEquals(at(1, 64, 0), blinker.method_19538());
        assertEquals(0, move.getMastery());
    }

    @Test
    void gateRules() throws Exception {
        // A path from outside to outside through the barrier is sealed too.
        TestWorld.Zombie passer = TestWorld.spawn(game, TestWorld.ZOMBIE, -10, 64, 0);
        // Both x -10 and x 10 lie outside, but the straight line between them passes through the
        // centre.
        passer.method_5859(10, 64, 0);
        assertEquals(at(-10, 64, 0), passer.method_19538());
        // The filter decides who is held: a passive mob passes.
        var cow = TestWorld.spawn(game, TestWorld.COW, 1, 64, 0);
        // The cow matches neither filter entry, so its teleport from inside out to x 20 goes
        // through.
        cow.method_5859(20, 64, 0);
        assertEquals(at(20, 64, 0), cow.method_19538());
        // A being whose teleport was refused deals no damage that tick.
        TestWorld.Zombie held = TestWorld.spawn(game, TestWorld.ZOMBIE, 0, 64, 1);
        // This refused jump from z 1 to z 30 is what withholds the zombie's damage below.
        held.method_5859(0, 64, 30);
        var target = TestWorld.spawn(game, TestWorld.COW, 0, 64, 2);
        var source = new net.minecraft.class_1282(game.level.method_48963().method_48831().method_48793(), held, held);
        // Damage is withheld during the tick of the refused teleport and allowed again once one
        // more tick has passed.
        assertFalse(target.method_5643(source, 4));
        game.tick(1);
        assertTrue(target.method_5643(source, 4));
        // During the tick of an operator's command the player's teleport is let through.
        game.player.method_5808(0, 64, 0, 0, 0);
        // Running a command opens the way for this player's teleport within the same tick.
        game.type("/barrier list");
        game.player.method_14251(game.level, 30, 64, 0, 0, 0);
        assertEquals(at(30, 64, 0), game.player.method_19538());
        game.tick(1);
        // After that tick the lock holds again, so the way back in from x 30 is refused.
        game.player.method_14251(game.level, 0, 64, 0, 0, 0);
        assertEquals(at(30, 64, 0), game.player.method_19538());
    }
}
