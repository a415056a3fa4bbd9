/*
 * Creates one of each kind of saved state, restarts the Game, and reads each back through
 * BarrierManager. The saved kinds are a barrier made by command, a named zone, a designed preset
 * slot, a bank entry and an ally. The payloads are sent through Net.toServer as Dev, the harness
 * player, whose UUID is taken before the restart so the lookups afterwards use the same key. A
 * last panel command checks that barrier ids continue from the saved counter instead of starting
 * over.
 */
package com.dravovik.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.network.AllyActionPayload;
import com.dravovik.network.PresetBankActionPayload;
import com.dravovik.network.SaveBarrierPresetPayload;
import com.dravovik.platform.Net;
import com.mojang.authlib.GameProfile;
import host.Game;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world's dravovik_barriers data across a server restart. */
class SavedDataTest {
    @TempDir
    Path dir;

    @Test
    void barriersDesignsBankZonesAndAlliesSurviveARestart() throws Exception {
        Game game = Game.start("fabric", dir.resolve("config"));
        UUID dev = game.player.method_5667();
        // The panel's corners are x 0.0 and 8.0, so the stored x read back later is their
        // midpoint, 4.0.
        int panel = game.type("/barrier panel admin_panel 0.0 64 0.0 8.0 70 0.0");
        game.type("/barrier zone corners keep 100 0 100 110 10 110");
        CustomPreset design = new CustomPreset();
        design.radius = 7;
        design.modifiers.put("protect_blocks", 1);
        // Saves the design into preset slot 1, the non-bank slot that the bank store below reads
        // from.
        Net.toServer(new SaveBarrierPresetPayload(1, false, design));
        // Barrier Arts must be learned before the bank action, since it supplies the only bank
        // slot.
        game.learn("dravovik:barrier_arts"); // one bank slot
        // Action 1 stores preset slot 1 into the bank under the name "Fort".
        Net.toServer(new PresetBankActionPayload(1, 0, 1, false, "Fort"));
        class_3222 ann = new class_3222(game.server, game.level, new GameProfile(UUID.randomUUID(), "Ann"));
        // Ann must be placed before the ally action so that her name resolves to a known player.
        game.server.method_3760().placeNewPlayer(ann);
        Net.toServer(new AllyActionPayload(0, "Ann", null));

        // Every later read goes through the restarted game, so only saved data can satisfy the
        // checks.
        game = game.restart();
        Barrier kept = BarrierManager.byId(panel);
        assertEquals("admin_panel", kept.type);
        assertEquals(4.0, kept.x, 1e-9);
        assertEquals("Dev", kept.ownerName);
        assertEquals(List.of("keep"), BarrierManager.zones().stream().map(z -> z.name).toList());
        CustomPreset slot = BarrierManager.customSlots(dev).designs[1];
        assertTrue(slot.designed);
        assertEquals(7.0, slot.radius);
        assertEquals(Map.of("protect_blocks", 1), slot.modifiers);
        // The bank is read straight from the saved data for Dev's UUID, with false as the second
        // argument, as in the payloads.
        List<BarrierData.BankEntry> bank = BarrierManager.data(null).bankFor(dev, false);
        assertEquals(List.of("Fort"), bank.stream().map(BarrierData.BankEntry::name).toList());
        assertEquals(7.0, bank.get(0).preset().radius);
        assertEquals(Map.of(ann.method_5667(), "Ann"), BarrierManager.allies(dev));

        int next = game.type("/barrier panel admin_panel 20.0 64 0.0 28.0 70 0.0");
        // A counter that restarted would hand out an id that is already in use, so the check
        // requires exactly the saved id plus one.
        assertEquals(panel + 1, next, "ids carry on from the saved counter");
    }
}
