/*
 * Drives one owned barrier through three one-second pulses and checks what each does: charging the
 * owner's magicules for upkeep, recording beings inside as occupants, giving them the configured
 * effect, keeping a filtered passive mob out, regenerating integrity and messaging the owner. The
 * barrier, its type and the owner's pool carry over from pulse to pulse, so each expected number
 * builds on the one before.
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
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PulseTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
    }

    @Test
    void pulseChargesUpkeepTracksOccupantsEjectsIntrudersAppliesEffectsRegeneratesAndAlerts() throws Exception {
        BarriersConfig.BarrierType keep = TestWorld.type("keep");
        keep.maxIntegrity = 100;
        keep.integrityRegenPerSecond = 5;
        // With no contact drain, integrity moves only by the damage below and the 5 per second
        // regeneration.
        keep.contactDrainPercentPerSecond = 0;
        keep.magiculeUpkeepPerSecond = 10;
        // Exponent 0 is expected to leave the charge at a flat 10 per second, whatever the radius.
        keep.upkeepSizeExponent = 0;
        keep.effects = List.of("minecraft:blindness");
        keep.blockEntry = true;
        keep.blockEntryTargets = List.of("passive_mobs");
        keep.alertOwner = true;
        TensuraStorages.getExistenceFrom(game.player).setMagicule(1000);
        game.player.method_5808(0, 64, 0, 0, 0);
        TestWorld.Zombie resident = TestWorld.spawn(game, TestWorld.ZOMBIE, 2, 64, 0);
        int id = DravoVikAPI.createBarrier(game.level, at(0, 64, 0), 5, "keep", game.player);
        Barrier barrier = TestWorld.barrier(id);
        // Damage comes first so that regeneration has room below the 100 cap to show.
        game.type("/barrier damage " + id + " 30");
        assertEquals(70, barrier.integrity);

        int seen = game.player.messages.size();    // the resident, inside as it rose, raises no alert
        // Twenty ticks make one second: 1000 - 10 = 990 magicules and 70 + 5 = 75 integrity, and
        // the owner at the centre is spared the blindness its resident gets.
        game.tick(20);
        assertEquals(990, TensuraStorages.getExistenceFrom(game.player).getMagicule());
        assertTrue(BarrierPulseHandler.isOccupant(barrier, resident.method_5667()));
        assertTrue(resident.method_6059(class_1294.field_5919));
        assertFalse(game.player.method_6059(class_1294.field_5919));
        assertEquals(75, barrier.integrity);

        TestWorld.Zombie intruder = TestWorld.spawn(game, TestWorld.ZOMBIE, -2, 64, 0);
        TensuraStorages.getExistenceFrom(intruder).setMagicule(1500);
        class_1308 cow = TestWorld.spawn(game, TestWorld.COW, 0, 64, 2);
        game.tick(20);
        // Only the zombie spawned after the barrier rose is reported, with its 1,500 magicules;
        // the cow, a passive mob blocked from entry, ends up outside.
        assertEquals(List.of("zombie entered a barrier (EP 1,500)"), game.messagesFrom(seen));
        assertTrue(BarrierPulseHandler.isOccupant(barrier, intruder.method_5667()));
        assertFalse(barrier.contains(cow.method_19538()));
        assertEquals(980, TensuraStorages.getExistenceFrom(game.player).getMagicule());

        // An owner who cannot pay the upkeep loses the barrier.
        TensuraStorages.getExistenceFrom(game.player).setMagicule(5);
        // 5 magicules cannot cover the 10 due; seen + 1 skips the intruder alert already checked.
        game.tick(20);
        assertEquals(List.of("A keep barrier has shattered!"), game.messagesFrom(seen + 1));
    }
}
