package com.dravovik.events;

import static com.dravovik.events.TestWorld.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.api.DravoVikAPI;
import com.dravovik.config.BarriersConfig;
import host.Game;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.player.WarpPoint;
import io.github.manasmods.manascore.network.api.util.Changeable;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeleportGateTest {
    @TempDir
    static Path dir;
    static Game game;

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
        zombie.method_5859(20, 64, 0);
        assertEquals(at(1, 64, 0), zombie.method_19538());
        // Inside to inside crosses no wall.
        zombie.method_5859(2, 64, 1);
        assertEquals(at(2, 64, 1), zombie.method_19538());

        assertTrue(TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.invoker().transmit(zombie, zombie,
                Changeable.of(at(-20, 64, 0)), WarpPoint.TransmissionType.INSTANT_TRANSMISSION).isFalse());

        game.player.method_5808(0, 64, 0, 0, 0);
        int seen = game.player.messages.size();
        game.player.method_14251(game.level, 30, 64, 0, 0, 0);
        assertEquals(at(0, 64, 0), game.player.method_19538());
        assertEquals(List.of("[action bar] The barrier rejects your passage"), game.messagesFrom(seen));
    }

    @Test
    void gateRules() throws Exception {
        // A path from outside to outside through the barrier is sealed too.
        TestWorld.Zombie passer = TestWorld.spawn(game, TestWorld.ZOMBIE, -10, 64, 0);
        passer.method_5859(10, 64, 0);
        assertEquals(at(-10, 64, 0), passer.method_19538());
        // The filter decides who is held: a passive mob passes.
        var cow = TestWorld.spawn(game, TestWorld.COW, 1, 64, 0);
        cow.method_5859(20, 64, 0);
        assertEquals(at(20, 64, 0), cow.method_19538());
        // A being whose teleport was refused deals no damage that tick.
        TestWorld.Zombie held = TestWorld.spawn(game, TestWorld.ZOMBIE, 0, 64, 1);
        held.method_5859(0, 64, 30);
        var target = TestWorld.spawn(game, TestWorld.COW, 0, 64, 2);
        var source = new net.minecraft.class_1282(game.level.method_48963().method_48831().method_48793(), held, held);
        assertFalse(target.method_5643(source, 4));
        game.tick(1);
        assertTrue(target.method_5643(source, 4));
        // During the tick of an operator's command the player's teleport is let through.
        game.player.method_5808(0, 64, 0, 0, 0);
        game.type("/barrier list");
        game.player.method_14251(game.level, 30, 64, 0, 0, 0);
        assertEquals(at(30, 64, 0), game.player.method_19538());
        game.tick(1);
        game.player.method_14251(game.level, 0, 64, 0, 0, 0);
        assertEquals(at(30, 64, 0), game.player.method_19538());
    }
}
