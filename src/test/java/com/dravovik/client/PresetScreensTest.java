package com.dravovik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.data.BarrierManager;
import com.dravovik.data.CustomPreset;
import com.dravovik.events.CustomBarrierService;
import com.mojang.authlib.GameProfile;
import host.Game;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_332;
import net.minecraft.class_3222;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PresetScreensTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
        // Barrier Arts (1) and Barrier Master (3) give bank slots.
        Ui.learn(game.player, "dravovik:barrier_arts");
        Ui.learn(game.player, "dravovik:barrier_master");
        // Preset 1: a Protect Blocks design, saved from the editor.
        CustomBarrierService.openEditor(game.player);
        Ui.click(game, "Modifiers");
        Ui.click(game, "Protect Blocks");
        Ui.click(game, "Save");
        game.client.method_1507(null);
    }

    private static CustomPreset slot(int i) {
        return BarrierManager.customSlots(game.player.method_5667(), false).designs[i];
    }

    private static void focusField() {
        class_339 field = Ui.screen(game).method_25396().stream().filter(w -> w instanceof class_342).findFirst().orElseThrow();
        Ui.clickAt(game, field.method_46426() + 1, field.method_46427() + 1);
    }

    private static List<String> said(int from) {
        return game.messagesFrom(from).stream().map(m -> m.replace("[action bar] ", "")).toList();
    }

    /** The bank screen opened from the editor's Bank button. */
    private static PresetBankScreen openBank() {
        CustomBarrierService.openEditor(game.player);
        Ui.click(game, "Bank");
        return assertInstanceOf(PresetBankScreen.class, Ui.screen(game));
    }

    @Test
    void bankStoresRenamesAndLoadsDesignsFromTheScreen() {
        openBank();
        List<?> bank = BarrierManager.data(game.player).bankFor(game.player.method_5667(), false);
        int n = bank.size();    // what the other tests left there
        String text = Ui.text(game);
        assertTrue(text.contains("Preset Bank\n" + n + "/4 stored"), text);
        assertTrue(text.contains("Barrier Arts +1\nBarrier Master +3"), text);

        focusField();
        Ui.type(game, "Wall");
        int seen = game.player.messages.size();
        Ui.click(game, "Store preset 1");
        assertEquals(List.of("Stored preset 1"), said(seen));
        assertTrue(Ui.text(game).contains((n + 1) + "/4 stored\nStored designs"), Ui.text(game));

        Ui.clickAt(game, 150, 62 + 38 + n * 13 + 1);    // the new row of the list
        text = Ui.text(game);
        assertTrue(text.contains("Sphere  r8\nIntegrity 0\n1 modifier\nProtect Blocks"), text);
        focusField();
        Ui.type(game, " Two");
        Ui.click(game, "Rename");
        assertEquals("Wall Two", BarrierManager.data(game.player).bankFor(game.player.method_5667(), false).get(n).name());
        assertTrue(Ui.text(game).contains("Wall Two"));

        Ui.click(game, "Preset 1");       // cycles the live slot
        seen = game.player.messages.size();
        Ui.click(game, "Load");
        assertEquals(List.of("Loaded into preset 2"), said(seen));
        assertEquals(Map.of("protect_blocks", 1), slot(1).modifiers);
        Ui.click(game, "Done");
        assertInstanceOf(BarrierEditorScreen.class, Ui.screen(game));
        game.client.method_1507(null);
    }

    @Test
    void bankActionsNeedASelectedDesignAndDeleteEmptiesTheList() {
        openBank();
        int stored = BarrierManager.data(game.player).bankFor(game.player.method_5667(), false).size();
        if (stored == 0) {
            Ui.click(game, "Store preset 1");
            stored = 1;
        }
        int seen = game.player.messages.size();
        for (String action : new String[]{"Load", "Delete", "Swap", "Rename", "Export", "Share"}) Ui.click(game, action);
        assertEquals(List.of(), said(seen));
        assertInstanceOf(PresetBankScreen.class, Ui.screen(game));
        assertEquals(stored, BarrierManager.data(game.player).bankFor(game.player.method_5667(), false).size());

        for (int i = 0; i < stored; i++) {
            Ui.clickAt(game, 150, 62 + 38 + 1);
            Ui.click(game, "Delete");
        }
        assertTrue(Ui.text(game).contains("0/4 stored") && Ui.text(game).contains("(empty)"), Ui.text(game));
        game.client.method_1507(null);
    }

    @Test
    void exportedCodeImportsWithTheExactCopyNoteInGreenAndCopiesIntoASlot() {
        CustomBarrierService.openEditor(game.player);
        class_437 editor = Ui.screen(game);
        int seen = game.player.messages.size();
        Ui.click(game, "Export");
        List<String> export = said(seen);
        assertTrue(export.get(0).startsWith("Preset 1 export"), export.toString());
        String code = export.get(1);

        CustomBarrierService.openEditor(game.player);
        Ui.click(game, "Import");
        assertInstanceOf(PresetCodeEntryScreen.class, Ui.screen(game));
        Ui.type(game, code);        // the field has focus: a paste lands in it
        Ui.key(game, 257);          // Enter
        assertInstanceOf(PresetImportScreen.class, Ui.screen(game));
        class_332 drawn = Ui.draw(game);
        int note = drawn.drawnText().indexOf("Copied exact design");
        assertEquals(-9247846, drawn.drawnColors().get(note));     // GOOD
        String text = Ui.text(game);
        assertTrue(text.contains("Shape: Sphere   Size: 8 blocks\nIntegrity: none\nPoints: 2/"
                + CustomBarrierService.totalPoints(game.player) + "\nModifiers\nProtect Blocks"), text);

        seen = game.player.messages.size();
        Ui.click(game, "Copy to 3");
        assertEquals(List.of("Preset 3 saved."), said(seen));
        assertEquals(Map.of("protect_blocks", 1), slot(2).modifiers);
        assertInstanceOf(PresetCodeEntryScreen.class, Ui.screen(game));

        Ui.type(game, code);        // the entry screen was laid out anew: its field is empty again
        Ui.key(game, 257);
        seen = game.player.messages.size();
        Ui.click(game, "Store in bank");
        assertEquals(List.of("Stored in your preset bank."), said(seen));
        Ui.click(game, "Cancel");
        assertSame(editor, Ui.screen(game));
        Ui.click(game, "Preset 3");     // shows the copy, not its stale empty slot
        assertTrue(Ui.text(game).contains("Points: 2/"), Ui.text(game));
        game.client.method_1507(null);
    }

    @Test
    void codeEntrySendsNothingForABlankCode() {
        CustomBarrierService.openEditor(game.player);
        Ui.click(game, "Import");
        int seen = game.player.messages.size();
        assertFalse(Ui.widget(game, "Preview").field_22763);
        Ui.key(game, 257);
        Ui.type(game, "   ");
        assertFalse(Ui.widget(game, "Preview").field_22763);
        Ui.key(game, 257);
        assertEquals(List.of(), said(seen));
        assertInstanceOf(PresetCodeEntryScreen.class, Ui.screen(game));

        Ui.type(game, "nonsense");
        assertTrue(Ui.widget(game, "Preview").field_22763);
        Ui.click(game, "Preview");
        assertEquals(List.of("That is not a valid barrier ID"), said(seen));
        game.client.method_1507(null);
    }

    @Test
    void allyPanelAddsAndRemovesAllies() {
        class_3222 shion = new class_3222(game.server, game.level, new GameProfile(UUID.randomUUID(), "Shion"));
        game.server.method_3760().placeNewPlayer(shion);
        CustomBarrierService.openEditor(game.player);
        Ui.click(game, "Allies");
        String text = Ui.text(game);
        assertTrue(text.contains("Your allies\nOnline\n(none)\n[+]\nShion"), text);

        focusField();
        Ui.type(game, "Nobody");
        int seen = game.player.messages.size();
        Ui.key(game, 257);
        assertEquals(List.of("No known player named 'Nobody'"), said(seen));

        // The online column starts at x 324 and the lists at y 153 (380x244 panel on 640x360).
        Ui.clickAt(game, 325, 154);
        assertEquals(Map.of(shion.method_5667(), "Shion"), BarrierManager.allies(game.player.method_5667()));
        assertTrue(Ui.text(game).contains("[x]\nShion\n(no others online)"), Ui.text(game));
        Ui.clickAt(game, 141, 154);
        assertTrue(BarrierManager.allies(game.player.method_5667()).isEmpty());

        focusField();
        Ui.type(game, "Shion");
        Ui.click(game, "Add");
        assertEquals(Map.of(shion.method_5667(), "Shion"), BarrierManager.allies(game.player.method_5667()));
        game.client.method_1507(null);
    }
}
