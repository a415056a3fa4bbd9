/*
 * Drives the barrier designer screen that the server opens, by clicking labelled widgets and
 * screen positions, then checks the design stored in the player's preset slots and the point
 * budget that limits it. A saved design is cast on the server so the screen's HP, cast and upkeep
 * estimates can be compared with the barrier actually built and the magicules actually spent. The
 * budget is 3 points here: each integrity level costs one and Protect Blocks two. Both tests share
 * one Game, work in different preset slots, and restore any config value they change.
 */
package com.dravovik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.data.CustomPreset;
import com.dravovik.events.CustomBarrierService;
import host.Game;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.class_339;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BarrierEditorScreenTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
    }

    /**
     * slot is zero-based, so the screen's "Preset 2" is saved(1).
     */
    private static CustomPreset saved(int slot) {
        return BarrierManager.customSlots(game.player.method_5667(), false).designs[slot];
    }

    /**
     * Slider labels carry their current value, such as "Radius: 12 blocks", so sliders are found
     * by prefix.
     */
    private static class_339 slider(String prefix) {
        return Ui.screen(game).method_25396().stream().filter(w -> w.method_25369().getString().startsWith(prefix))
                .findFirst().orElseThrow();
    }

    /** Drags a slider to its far right end. */
    private static void slideToEnd(String prefix) {
        class_339 s = slider(prefix);
        // Clicks one pixel inside the right edge, the far right end of the slider.
        game.clickAt(s.method_46426() + s.method_25368() - 1, s.method_46427() + 1);
    }

    private static String statsLine() {
        // Reads the estimates line from a freshly drawn frame.
        return game.draw().drawnText().stream().filter(t -> t.startsWith("HP: ")).findFirst().orElseThrow();
    }

    @Test
    void editorFromTheServerEditsASlotAndSaveStoresIt() {
        CustomBarrierService.openEditor(game.player);
        assertInstanceOf(BarrierEditorScreen.class, Ui.screen(game));
        String text = game.screenText();
        assertTrue(text.contains("Barrier Designer") && text.contains("Points: 0/3"), text);
        // The current preset's button is disabled; Preset 1 is the one selected on open.
        assertFalse(game.widget("Preset 1").field_22763);
        assertTrue(game.widget("Preset 2").field_22763 && game.widget("Preset 3").field_22763);
        // Shapes tied to Tensura's skills show locked until the skill is learned.
        assertFalse(game.widget("Hexagon").field_22763 || game.widget("Black Hole").field_22763);
        game.learn("tensura:gravity_domination");
        // The editor is opened again after the skill is learned, and this time Black Hole is
        // enabled.
        CustomBarrierService.openEditor(game.player);
        assertTrue(game.widget("Black Hole").field_22763);

        game.click("Preset 2");
        assertFalse(game.widget("Preset 2").field_22763);
        game.click("Striped");
        // The lookup serves only as a check that the selected shape's label now carries the »
        // marker.
        game.widget("\u00bb Striped");
        slideToEnd("Radius: ");
        // Kept to compare with the saved radius, which the label shows rounded.
        String radius = slider("Radius: ").method_25369().getString();
        game.clickAt(325, 111);         // the first palette chip, right of the shapes
        // Taken before raising integrity, so the assertion below shows the estimate changed.
        String hp = statsLine();
        game.click("+");
        assertTrue(game.screenText().contains("Integrity 1/10"), game.screenText());
        assertNotEquals(hp, statsLine());
        game.click("Particles: On");
        game.widget("Particles: Off");

        game.click("Modifiers");
        game.click("Protect Blocks");
        game.widget("Protect Blocks 1/1");
        // One integrity level plus Protect Blocks at two points gives 3 of 3.
        assertTrue(game.screenText().contains("Points: 3/3"));
        assertFalse(game.widget("Suppress Spawns").field_22763, "3 more points don't fit");
        assertTrue(game.screenText().contains("unsaved"));

        int seen = game.player.messages.size();
        // Saving clears the unsaved marker and reports on the action bar.
        game.click("Save");
        assertEquals(List.of("[action bar] Preset 2 saved."), game.messagesFrom(seen));
        assertFalse(game.screenText().contains("unsaved"));
        CustomPreset p = saved(1);
        assertEquals("striped", p.shape);
        assertEquals(radius, "Radius: " + Math.round(p.radius) + " blocks");
        // The saved colours keep their order: the default first, then the palette chip clicked
        // above.
        assertEquals(List.of(11559167, 0xFF3A5E), java.util.Arrays.stream(p.colors).boxed().toList());
        assertEquals(1, p.integrityLevel);
        assertEquals(Map.of("protect_blocks", 1), p.modifiers);
        assertFalse(p.particles);

        // The estimates are what the server builds and charges when the design is cast.
        game.magicules(1e9);
        CustomBarrierService.cast(game.player, 1);
        // activeIds is indexed like the slots; entry 1 is the live barrier cast from Preset 2.
        Barrier b = BarrierManager.byId(BarrierManager.customSlots(game.player.method_5667(), false).activeIds[1]);
        // Built with the same format and Locale.ROOT as the screen line, with thousands separators
        // and whole numbers except upkeep.
        assertEquals(String.format(Locale.ROOT, "HP: %,.0f   Cast: %,.0f MP   Upkeep: %,.1f MP/s", b.maxIntegrity,
                1e9 - TensuraStorages.getExistenceFrom(game.player).getMagicule(),
                BarrierManager.upkeepPerSecond(BarrierManager.typeDef(b), b)), statsLine());
        game.click("Done");
        // Done closes the editor, leaving the client with no screen open.
        assertNull(game.client.field_1755);
    }

    @Test
    void overBudgetDesignsAreRejectedAndCubeExtentsStayInReach() {
        CustomBarrierService.openEditor(game.player);
        game.click("Preset 3");
        // Each integrity level costs one point, so three fill the budget of 3.
        for (int i = 0; i < 3; i++) game.click("+");
        assertTrue(game.screenText().contains("Points: 3/3"));
        assertFalse(game.widget("+").field_22763, "a fourth level doesn't fit");

        // The server's budget shrinks (a config reload) while the editor is open.
        CustomBarriersConfig config = CustomBarriersConfig.get();
        int base = config.basePoints;
        // Lowered while the editor is open; the server checks the budget at save time and refuses
        // the 3-point design.
        config.basePoints = 1;
        try {
            int seen = game.player.messages.size();
            game.click("Save");
            assertEquals(List.of("[action bar] Design rejected: That design needs 3 points - you have 1."), game.messagesFrom(seen));
            // The rejected design leaves Preset 3 undesigned.
            assertFalse(saved(2).designed);
        } finally {
            // Restored in finally because the config object is shared with the rest of the run.
            config.basePoints = base;
        }

        game.click("Cube");
        slideToEnd("N ");
        String north = slider("N ").method_25369().getString();
        // The label reads "N " followed by the value, so the number starts at index 2.
        int reach = Integer.parseInt(north.substring(2));
        assertTrue(reach >= 1, north);
        // Width W+E+1 and height Dn+Up+1 keep their defaults (8 each way, 0 down); depth is N+S+1.
        assertTrue(game.screenText().contains("17 x 9 x " + (reach + 9) + " blocks"), game.screenText());
        int seen = game.player.messages.size();
        game.click("Save");
        assertEquals(List.of("[action bar] Preset 3 saved."), game.messagesFrom(seen));
        // The saved north extent equals the slider's value at its far end.
        assertEquals(reach, saved(2).extents[CustomPreset.NORTH]);
        game.click("Done");
    }
}
