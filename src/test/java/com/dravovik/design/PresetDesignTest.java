/*
 * Checks preset saving, casting and ally management for Dev after Barrier Arts is mastered, with a
 * budget of 5 points. The first ordered test checks how saving clamps, strips or rejects a design
 * and how that changes the mode count. The second saves three shapes, casts each by key through
 * the wind-up, reads back the barriers made, then presses each key again to remove them. The ally
 * test has no Order annotation, so it sorts after the two ordered ones and changes only the ally
 * list.
 */
package com.dravovik.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.client.ClientAllyList;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.data.CustomPreset;
import com.dravovik.network.AllyActionPayload;
import com.dravovik.network.AllyListPayload;
import com.dravovik.network.SaveBarrierPresetPayload;
import com.dravovik.platform.Net;
import com.dravovik.skill.BarrierArtsSkill;
import com.dravovik.skill.BarrierSkills;
import com.mojang.authlib.GameProfile;
import host.Game;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PresetDesignTest {
    @TempDir
    static Path dir;
    static Game game;
    static BarrierArtsSkill arts;
    static ManasSkillInstance skill;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
        // A large magicule pool keeps the casts below from being limited by magicules.
        game.magicules(1_000_000);
        arts = BarrierSkills.BARRIER_ARTS.get();
        skill = game.learn("dravovik:barrier_arts");
        skill.setMastery(skill.getMaxMastery()); // 3 s wind-up, +2 bonus points: a budget of 5
    }

    static CustomPreset design(String shape, double radius, int integrity) {
        CustomPreset p = new CustomPreset();
        p.shape = shape;
        p.radius = radius;
        p.integrityLevel = integrity;
        return p;
    }

    /**
     * Returns the newest player message, which carries the save reply for the payload just sent.
     */
    static String saved(int slot, CustomPreset design) {
        Net.toServer(new SaveBarrierPresetPayload(slot, false, design));
        return game.messagesFrom(game.player.messages.size() - 1).get(0);
    }

    static CustomPreset live(int slot) {
        return BarrierManager.customSlots(game.player.method_5667()).designs[slot];
    }

    /**
     * Returns null once the slot's barrier is gone, which is how the toggle-off loop below is
     * checked.
     */
    static Barrier active(int slot) {
        return BarrierManager.byId(BarrierManager.customSlots(game.player.method_5667()).activeIds[slot]);
    }

    /** Presses the preset's mode and holds it through the mastered 3 s wind-up. */
    static void castByKey(int mode) {
        // Forty ticks run before every press, so a cooldown from the previous cast cannot block
        // it.
        game.tick(40); // any shared cooldown runs out
        // The key is held for 60 ticks, which is 3 s at 20 ticks a second and matches the mastered
        // wind-up.
        game.key("dravovik:barrier_arts", mode, 60);
    }

    @Test
    @Order(1)
    void savingSanitizesValidatesAndStoresOrRejects() {
        // A radius of 500 is held to 64, and the colour's alpha byte is removed, leaving 0x112233.
        CustomPreset big = design("sphere", 500, 2);
        big.colors = new int[] {0xFF112233};
        assertEquals("[action bar] Preset 1 saved.", saved(0, big));
        assertEquals(64.0, live(0).radius); // clamped to the baseline maximum
        assertEquals(0x112233, live(0).colors[0]);
        // One saved design plus the creation mode.
        assertEquals(1, arts.getModes(skill) - 1); // K5: the saved slot became a mode

        // Integrity 6 would need 6 points against a budget of 5, so the whole design is refused
        // and slot 1 stays empty.
        assertEquals("[action bar] Design rejected: That design needs 6 points - you have 5.", saved(1, design("sphere", 8, 6)));
        assertEquals("[action bar] Design rejected: Requires: Barrier Master for the runic shape.", saved(1, design("runic", 8, 1)));
        CustomPreset layered = design("cube", 8, 0);
        layered.modifiers.put("protect_blocks", 1);
        layered.modifiers.put("no_such_modifier", 3); // unknown ids are dropped by sanitize
        // The first extent of 99 is held to 32; the other values are within range.
        layered.extents = new int[] {99, 1, 1, 1, 0, 2};
        assertEquals("[action bar] Preset 2 saved.", saved(1, layered));
        assertEquals(List.of("protect_blocks"), List.copyOf(live(1).modifiers.keySet()));
        assertEquals(32, live(1).extents[0]); // a cube face is held to the ceiling
        assertFalse(live(2).designed);
        // This sphere has integrity 0 and no modifiers, and saving it clears preset 3, leaving it
        // unusable.
        assertEquals("[action bar] Preset 3 cleared.", saved(2, design("sphere", 8, 0)));
        assertFalse(live(2).usable());
        // Slot 1 holds the cube saved above, so modes are presets 1 and 2 plus Creation.
        assertEquals(3, arts.getModes(skill)); // presets 1, 2 and Creation
    }

    @Test
    @Order(2)
    void presetsCastAsSphereCubeAndPyramidWithTheirCooldown() {
        CustomPreset cube = design("cube", 8, 1);
        cube.extents = new int[] {1, 2, 3, 4, 0, 5};
        // Integrity 5 spends the full budget of 5 points, which sets the cooldown checked after
        // the cast.
        saved(0, design("sphere", 10, 5));
        saved(1, cube);
        // No default shape is a pyramid: a server adds one to its config.
        CustomBarriersConfig.get().shapes.put("pyramid", new CustomBarriersConfig.Shape());
        assertEquals("[action bar] Preset 3 saved.", saved(2, design("pyramid", 6, 2)));
        castByKey(0);
        assertEquals(10.0, active(0).radius);
        assertEquals(1, skill.getCoolDown(0)); // 5 points x 0.2 s
        assertEquals(1, skill.getCoolDown(2)); // shared by every preset mode

        castByKey(1);
        Barrier box = active(1);
        assertTrue(box.isCube());
        // The assertions expect corners at x - 3 and x + 5, with the upper corner 6 above the
        // player's block, for these extents.
        var at = game.player.method_24515();
        assertEquals(at.method_10263() - 3, box.points.get(0).field_1352);
        assertEquals(at.method_10263() + 5, box.points.get(1).field_1352);
        assertEquals(at.method_10264() + 6, box.points.get(1).field_1351);

        castByKey(2);
        assertTrue(active(2).isTriangle());
        // Pressing each preset's mode again removes the barrier it made, so active(slot) returns
        // null.
        for (int slot = 0; slot < 3; slot++) {
            castByKey(slot);
            assertNull(active(slot));
        }
    }

    @Test
    void allyActionsAddByNameAndIdAndRemoveWithAFreshListEachTime() {
        UUID alex = UUID.randomUUID();
        // Alex is added to the server's profile data without joining, so the add by name can
        // resolve him.
        game.server.method_3793().method_14508(new GameProfile(alex, "Alex"));
        UUID stranger = UUID.randomUUID();
        int seen = game.player.messages.size();

        // Action 0 adds by name, action 1 adds by UUID with an empty name, and action 2 removes by
        // UUID.
        Net.toServer(new AllyActionPayload(0, "Alex", null));
        Net.toServer(new AllyActionPayload(0, "Nobody", null));
        // Naming yourself gives the same unknown-player reply as a name that does not exist.
        Net.toServer(new AllyActionPayload(0, "Dev", null));
        Net.toServer(new AllyActionPayload(1, "", stranger));
        // The client list is resent after each action, so it shows Alex and the stranger in the
        // order they were added.
        assertEquals(List.of(new AllyListPayload.Entry(alex, "Alex"), new AllyListPayload.Entry(stranger, "")),
                ClientAllyList.allies());
        assertEquals(List.of("[action bar] No known player named 'Nobody'", "[action bar] No known player named 'Dev'"),
                game.messagesFrom(seen));

        Net.toServer(new AllyActionPayload(2, "", alex));
        assertEquals(List.of(new AllyListPayload.Entry(stranger, "")), ClientAllyList.allies());
        assertEquals(List.of(stranger), List.copyOf(BarrierManager.allies(game.player.method_5667()).keySet()));
        // Removing the stranger leaves Dev with no allies, so later code starts from an empty
        // list.
        Net.toServer(new AllyActionPayload(2, "", stranger));
    }
}
