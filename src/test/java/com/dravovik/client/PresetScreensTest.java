/*
 * Exercises the preset screens reachable from the barrier editor: the preset bank (store, select,
 * rename, load, delete), code export and import through the entry and import screens, and the
 * allies panel. All tests share one Game. @BeforeAll learns two skills that give bank slots and
 * saves preset 1 with Protect Blocks, and the tests then read and change the same bank, so each
 * measures the bank size it finds instead of assuming it is empty. Chat replies are compared
 * through said(), which takes messages after a remembered count with the action-bar prefix
 * removed. slot() reads a saved design straight from BarrierManager.
 */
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
        game.learn("dravovik:barrier_arts");
        game.learn("dravovik:barrier_master");
        // Preset 1: a Protect Blocks design, saved from the editor.
        CustomBarrierService.openEditor(game.player);
        game.click("Modifiers");
        game.click("Protect Blocks");
        // Save writes the editor's design into preset 1, which the export test below reads back.
        game.click("Save");
        game.client.method_1507(null);
    }

    private static CustomPreset slot(int i) {
        // i is zero-based, so slot(1) is preset 2 and slot(2) is preset 3.
        return BarrierManager.customSlots(game.player.method_5667(), false).designs[i];
    }

    private static void focusField() {
        // Takes the first class_342 widget on the open screen and clicks one pixel inside its
        // corner so that typing goes to it; orElseThrow fails the test when the screen has none.
        class_339 field = Ui.screen(game).method_25396().stream().filter(w -> w instanceof class_342).findFirst().orElseThrow();
        game.clickAt(field.method_46426() + 1, field.method_46427() + 1);
    }

    private static List<String> said(int from) {
        // from is a message count taken before an action; action-bar messages carry a prefix that
        // is removed so both kinds compare alike.
        return game.messagesFrom(from).stream().map(m -> m.replace("[action bar] ", "")).toList();
    }

    /** The bank screen opened from the editor's Bank button. */
    private static PresetBankScreen openBank() {
        CustomBarrierService.openEditor(game.player);
        game.click("Bank");
        // assertInstanceOf both checks and casts, so the caller gets the bank screen typed.
        return assertInstanceOf(PresetBankScreen.class, Ui.screen(game));
    }

    @Test
    void bankStoresRenamesAndLoadsDesignsFromTheScreen() throws Exception {
        openBank();
        List<?> bank = BarrierManager.data(game.player).bankFor(game.player.method_5667(), false);
        int n = bank.size();    // what the other tests left there
        String text = game.screenText();
        // The header shows the stored count out of 4, which is 1 from Barrier Arts plus 3 from
        // Barrier Master, as the next line lists.
        assertTrue(text.contains("Preset Bank\n" + n + "/4 stored"), text);
        assertTrue(text.contains("Barrier Arts +1\nBarrier Master +3"), text);

        focusField();
        game.type("Wall");
        // The message count before the click, so that said() sees only the reply to Store.
        int seen = game.player.messages.size();
        game.click("Store preset 1");
        assertEquals(List.of("Stored preset 1"), said(seen));
        assertTrue(game.screenText().contains((n + 1) + "/4 stored\nStored designs"), game.screenText());

        // Rows start at y 62+38=100 and are 13 px apart. With n designs already stored, the new
        // one is row n; for n=1 the click lands at y 114.
        game.clickAt(150, 62 + 38 + n * 13 + 1);    // the new row of the list
        text = game.screenText();
        // Selecting the row shows the stored design: sphere of radius 8, integrity 0 and the one
        // Protect Blocks modifier.
        assertTrue(text.contains("Sphere  r8\nIntegrity 0\n1 modifier\nProtect Blocks"), text);
        focusField();
        // The rename yields Wall Two, so the field still holds Wall when " Two" is typed.
        game.type(" Two");
        game.click("Rename");
        assertEquals("Wall Two", BarrierManager.data(game.player).bankFor(game.player.method_5667(), false).get(n).name());
        assertTrue(game.screenText().contains("Wall Two"));

        game.click("Preset 1");       // cycles the live slot
        seen = game.player.messages.size();
        game.click("Load");
        // One cycle from preset 1 makes preset 2 the load target, and slot(1) then holds
        // protect_blocks at level 1.
        assertEquals(List.of("Loaded into preset 2"), said(seen));
        assertEquals(Map.of("protect_blocks", 1), slot(1).modifiers);
        game.click("Done");
        // Done returns to the editor screen.
        assertInstanceOf(BarrierEditorScreen.class, Ui.screen(game));
        game.client.method_1507(null);
    }

    @Test
    void bankActionsNeedASelectedDesignAndDeleteEmptiesTheList() {
        openBank();
        int stored = BarrierManager.data(game.player).bankFor(game.player.method_5667(), false).size();
        // Another test may have emptied the bank, so one design is stored first to give the
        // buttons something to act on.
        if (stored == 0) {
            game.click("Store preset 1");
            stored = 1;
        }
        int seen = game.player.messages.size();
        // With no row selected, every action does nothing: no message, the same screen and the
        // same bank size.
        for (String action : new String[]{"Load", "Delete", "Swap", "Rename", "Export", "Share"}) game.click(action);
        assertEquals(List.of(), said(seen));
        assertInstanceOf(PresetBankScreen.class, Ui.screen(game));
        assertEquals(stored, BarrierManager.data(game.player).bankFor(game.player.method_5667(), false).size());

        for (int i = 0; i < stored; i++) {
            // Each Delete removes the selected top row at y 101, so clicking the first row again
            // reaches the next design until none remain.
            game.clickAt(150, 62 + 38 + 1);
            game.click("Delete");
        }
        assertTrue(game.screenText().contains("0/4 stored") && game.screenText().contains("(empty)"), game.screenText());
        game.client.method_1507(null);
    }

    @Test
    void exportedCodeImportsWithTheExactCopyNoteInGreenAndCopiesIntoASlot() throws Exception {
        CustomBarrierService.openEditor(game.player);
        class_437 editor = Ui.screen(game);
        int seen = game.player.messages.size();
        game.click("Export");
        // The export sends two messages: a header starting "Preset 1 export", then the code
        // itself.
        List<String> export = said(seen);
        assertTrue(export.get(0).startsWith("Preset 1 export"), export.toString());
        String code = export.get(1);

        CustomBarrierService.openEditor(game.player);
        game.click("Import");
        assertInstanceOf(PresetCodeEntryScreen.class, Ui.screen(game));
        game.type(code);        // the field has focus: a paste lands in it
        game.press(257);          // Enter
        assertInstanceOf(PresetImportScreen.class, Ui.screen(game));
        class_332 drawn = game.draw();
        int note = drawn.drawnText().indexOf("Copied exact design");
        assertEquals(-9247846, drawn.drawnColors().get(note));     // GOOD
        String text = game.screenText();
        // The import screen lists the design the code carries: a sphere of size 8, no integrity
        // and Protect Blocks, with 2 points used out of the player's total.
        assertTrue(text.contains("Shape: Sphere   Size: 8 blocks\nIntegrity: none\nPoints: 2/"
                + CustomBarrierService.totalPoints(game.player) + "\nModifiers\nProtect Blocks"), text);

        seen = game.player.messages.size();
        // Copy to 3 writes slot index 2 and then goes back to the entry screen instead of closing.
        game.click("Copy to 3");
        assertEquals(List.of("Preset 3 saved."), said(seen));
        assertEquals(Map.of("protect_blocks", 1), slot(2).modifiers);
        assertInstanceOf(PresetCodeEntryScreen.class, Ui.screen(game));

        game.type(code);        // the entry screen was laid out anew: its field is empty again
        game.press(257);
        seen = game.player.messages.size();
        game.click("Store in bank");
        assertEquals(List.of("Stored in your preset bank."), said(seen));
        // Cancel on the entry screen returns to the editor instance opened at the start of this
        // test.
        game.click("Cancel");
        assertSame(editor, Ui.screen(game));
        game.click("Preset 3");     // shows the copy, not its stale empty slot
        assertTrue(game.screenText().contains("Points: 2/"), game.screenText());
        game.client.method_1507(null);
    }

    @Test
    void codeEntrySendsNothingForABlankCode() throws Exception {
        CustomBarrierService.openEditor(game.player);
        game.click("Import");
        int seen = game.player.messages.size();
        // Preview stays inactive while the field is empty or blank, and pressing Enter then sends
        // nothing.
        assertFalse(game.widget("Preview").field_22763);
        game.press(257);
        game.type("   ");
        assertFalse(game.widget("Preview").field_22763);
        game.press(257);
        assertEquals(List.of(), said(seen));
        assertInstanceOf(PresetCodeEntryScreen.class, Ui.screen(game));

        game.type("nonsense");
        // Any non-blank text enables Preview; text that is not a valid code is refused with a
        // message.
        assertTrue(game.widget("Preview").field_22763);
        game.click("Preview");
        assertEquals(List.of("That is not a valid barrier ID"), said(seen));
        game.client.method_1507(null);
    }

    @Test
    void allyPanelAddsAndRemovesAllies() throws Exception {
        class_3222 shion = new class_3222(game.server, game.level, new GameProfile(UUID.randomUUID(), "Shion"));
        game.server.method_3760().placeNewPlayer(shion);
        CustomBarrierService.openEditor(game.player);
        game.click("Allies");
        String text = game.screenText();
        // Shion appears in the online column, and the allies column shows (none).
        assertTrue(text.contains("Your allies\nOnline\n(none)\n[+]\nShion"), text);

        focusField();
        game.type("Nobody");
        int seen = game.player.messages.size();
        game.press(257);
        // An unknown name entered with Enter is refused with a message, and no ally is added.
        assertEquals(List.of("No known player named 'Nobody'"), said(seen));

        // The online column starts at x 324 and the lists at y 153 (380x244 panel on 640x360).
        game.clickAt(325, 154);
        assertEquals(Map.of(shion.method_5667(), "Shion"), BarrierManager.allies(game.player.method_5667()));
        assertTrue(game.screenText().contains("[x]\nShion\n(no others online)"), game.screenText());
        // The panel's left edge is (640-380)/2=130, so x 141 is 11 px inside the allies column,
        // where Shion now sits; clicking there removes the ally.
        game.clickAt(141, 154);
        assertTrue(BarrierManager.allies(game.player.method_5667()).isEmpty());

        focusField();
        game.type("Shion");
        // Adding by typed name works for a player who is online.
        game.click("Add");
        assertEquals(Map.of(shion.method_5667(), "Shion"), BarrierManager.allies(game.player.method_5667()));
        game.client.method_1507(null);
    }
}
