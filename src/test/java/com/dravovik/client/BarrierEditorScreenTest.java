package com.dravovik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.BarrierManager;
import com.dravovik.data.CustomPreset;
import com.dravovik.events.CustomBarrierService;
import host.Game;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.class_2960;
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

    private static CustomPreset saved(int slot) {
        return BarrierManager.customSlots(game.player.method_5667(), false).designs[slot];
    }

    private static class_339 slider(String prefix) {
        return Ui.screen(game).method_25396().stream().filter(w -> w.method_25369().getString().startsWith(prefix))
                .findFirst().orElseThrow();
    }

    /** Drags a slider to its far right end. */
    private static void slideToEnd(String prefix) {
        class_339 s = slider(prefix);
        Ui.clickAt(game, s.method_46426() + s.method_25368() - 1, s.method_46427() + 1);
    }

    private static String statsLine() {
        return Ui.draw(game).drawnText().stream().filter(t -> t.startsWith("HP: ")).findFirst().orElseThrow();
    }

    @Test
    void editorFromTheServerEditsASlotAndSaveStoresIt() {
        CustomBarrierService.openEditor(game.player);
        assertInstanceOf(BarrierEditorScreen.class, Ui.screen(game));
        String text = Ui.text(game);
        assertTrue(text.contains("Barrier Designer") && text.contains("Points: 0/3"), text);
        assertFalse(Ui.widget(game, "Preset 1").field_22763);
        assertTrue(Ui.widget(game, "Preset 2").field_22763 && Ui.widget(game, "Preset 3").field_22763);
        // Shapes tied to Tensura's skills show locked until the skill is learned.
        assertFalse(Ui.widget(game, "Hexagon").field_22763 || Ui.widget(game, "Black Hole").field_22763);
        SkillHelper.learnSkill(game.player, SkillAPI.getSkillRegistry().get(class_2960.method_60654("tensura:gravity_domination")));
        CustomBarrierService.openEditor(game.player);
        assertTrue(Ui.widget(game, "Black Hole").field_22763);

        Ui.click(game, "Preset 2");
        assertFalse(Ui.widget(game, "Preset 2").field_22763);
        Ui.click(game, "Striped");
        Ui.widget(game, "\u00bb Striped");
        slideToEnd("Radius: ");
        String radius = slider("Radius: ").method_25369().getString();
        Ui.clickAt(game, 325, 111);         // the first palette chip, right of the shapes
        String hp = statsLine();
        Ui.click(game, "+");
        assertTrue(Ui.text(game).contains("Integrity 1/10"), Ui.text(game));
        assertNotEquals(hp, statsLine());
        Ui.click(game, "Particles: On");
        Ui.widget(game, "Particles: Off");

        Ui.click(game, "Modifiers");
        Ui.click(game, "Protect Blocks");
        Ui.widget(game, "Protect Blocks 1/1");
        assertTrue(Ui.text(game).contains("Points: 3/3"));
        assertFalse(Ui.widget(game, "Suppress Spawns").field_22763, "3 more points don't fit");
        assertTrue(Ui.text(game).contains("unsaved"));

        int seen = game.player.messages.size();
        Ui.click(game, "Save");
        assertEquals(List.of("[action bar] Preset 2 saved."), game.messagesFrom(seen));
        assertFalse(Ui.text(game).contains("unsaved"));
        CustomPreset p = saved(1);
        assertEquals("striped", p.shape);
        assertEquals(radius, "Radius: " + Math.round(p.radius) + " blocks");
        assertEquals(List.of(11559167, 0xFF3A5E), java.util.Arrays.stream(p.colors).boxed().toList());
        assertEquals(1, p.integrityLevel);
        assertEquals(Map.of("protect_blocks", 1), p.modifiers);
        assertFalse(p.particles);
        Ui.click(game, "Done");
        assertNull(game.client.field_1755);
    }

    @Test
    void overBudgetDesignsAreRejectedAndCubeExtentsStayInReach() {
        CustomBarrierService.openEditor(game.player);
        Ui.click(game, "Preset 3");
        for (int i = 0; i < 3; i++) Ui.click(game, "+");
        assertTrue(Ui.text(game).contains("Points: 3/3"));
        assertFalse(Ui.widget(game, "+").field_22763, "a fourth level doesn't fit");

        // The server's budget shrinks (a config reload) while the editor is open.
        CustomBarriersConfig config = CustomBarriersConfig.get();
        int base = config.basePoints;
        config.basePoints = 1;
        try {
            int seen = game.player.messages.size();
            Ui.click(game, "Save");
            assertEquals(List.of("[action bar] Design rejected: That design needs 3 points - you have 1."), game.messagesFrom(seen));
            assertFalse(saved(2).designed);
        } finally {
            config.basePoints = base;
        }

        Ui.click(game, "Cube");
        slideToEnd("N ");
        String north = slider("N ").method_25369().getString();
        int reach = Integer.parseInt(north.substring(2));
        assertTrue(reach >= 1, north);
        // Width W+E+1 and height Dn+Up+1 keep their defaults (8 each way, 0 down); depth is N+S+1.
        assertTrue(Ui.text(game).contains("17 x 9 x " + (reach + 9) + " blocks"), Ui.text(game));
        int seen = game.player.messages.size();
        Ui.click(game, "Save");
        assertEquals(List.of("[action bar] Preset 3 saved."), game.messagesFrom(seen));
        assertEquals(reach, saved(2).extents[CustomPreset.NORTH]);
        Ui.click(game, "Done");
    }
}
