/*
 * Drives the preset bank through PresetBankActionPayload and checks what the bank screen, the live
 * preset slots and chat messages report. Both tests share one static game in which Barrier Arts
 * and Infinity Prison are learned, giving three bank slots and a design budget of 6 points. The
 * bank test runs the action codes in turn: open, store, rename, load, swap, delete, share as a
 * code, share to chat, and store into a full bank. The import test round-trips a shared code, then
 * imports a design that is too costly and checks the fitting notes in the order they are produced.
 */
package com.dravovik.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.client.PresetBankScreen;
import com.dravovik.client.PresetImportScreen;
import com.dravovik.data.BarrierManager;
import com.dravovik.data.CustomPreset;
import com.dravovik.network.ImportPresetPayload;
import com.dravovik.network.PresetBankActionPayload;
import com.dravovik.network.PresetBankPayload;
import com.dravovik.network.PresetPreviewPayload;
import com.dravovik.network.SharePresetPayload;
import com.dravovik.platform.Net;
import com.dravovik.skill.BarrierArtsSkill;
import com.dravovik.skill.BarrierSkills;
import com.dravovik.skill.Play;
import com.dravovik.util.PresetCodec;
import host.Game;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PresetBankShareTest {
    @TempDir
    static Path dir;
    static Game game;
    /**
     * The skill object is kept to count its modes, and the learned instance below is the one it
     * reads.
     */
    static BarrierArtsSkill arts;
    static ManasSkillInstance skill;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
        arts = BarrierSkills.BARRIER_ARTS.get();
        skill = game.learn("dravovik:barrier_arts");               // 1 bank slot
        game.learn("tensura:infinity_prison");  // +2 bank slots, +3 points: a budget of 6
    }

    /**
     * Arguments are the action code, the bank index, the preset slot, the fixed false flag used
     * throughout, and a name that only some actions use.
     */
    static void bank(int action, int index, int slot, String name) {
        Net.toServer(new PresetBankActionPayload(action, index, slot, false, name));
    }

    /**
     * Returns the latest PresetBankPayload delivered to PresetBankScreen, so it reflects the most
     * recent bank action.
     */
    static PresetBankPayload shown() {
        return Play.screenData(game, PresetBankScreen.class, PresetBankPayload.class);
    }

    static CustomPreset live(int slot) {
        return BarrierManager.customSlots(game.player.method_5667()).designs[slot];
    }

    /**
     * Returns the newest message to the player, where the action-bar replies and share codes
     * appear.
     */
    static String last() {
        return game.messagesFrom(game.player.messages.size() - 1).get(0);
    }

    @Test
    void bankActionsStoreLoadRenameSwapDeleteAndShareWithTheModesFollowing() {
        Play.save(0, Play.design("sphere", 8, 2));
        CustomPreset wall = Play.design("sphere", 12, 1);
        wall.modifiers.put("protect_blocks", 1);
        Play.save(1, wall);
        // Two designed slots plus the creation mode make 3.
        assertEquals(3, arts.getModes(skill));

        bank(0, 0, 0, "");
        // Capacity 3 is 1 from Barrier Arts plus 2 from Infinity Prison, listed per source in the
        // line after.
        assertEquals(3, shown().capacity());
        assertEquals(List.of("Barrier Arts +1", "Infinity Prison +2"), shown().sources());
        bank(1, 0, 0, "Fort");
        // A blank name is still accepted; the stored entry is renamed "Wall" a few steps later.
        bank(1, 0, 1, "  ");
        assertEquals("[action bar] Stored preset 2", last());
        // Slot 2 has no design yet, so nothing is stored and the reply names preset 3.
        bank(1, 0, 2, "x");
        assertEquals("[action bar] Preset 3 has no design", last());
        bank(4, 1, 1, "Wall");
        assertEquals(List.of("Fort", "Wall"), shown().names());

        // Loads bank entry 0 ("Fort", radius 8) into preset slot 2, which adds a fourth mode.
        bank(2, 0, 2, "");
        assertEquals("[action bar] Loaded into preset 3", last());
        assertEquals(8.0, live(2).radius);
        assertEquals(4, arts.getModes(skill)); // K5: the loaded slot became a mode

        // Action 5 swaps bank entry 1 with preset slot 0: the slot takes the radius-12 design and
        // the bank entry takes the radius-8 one.
        bank(5, 1, 0, "");
        assertEquals(12.0, live(0).radius);
        assertEquals(8.0, shown().presets().get(1).radius); // the old slot 1 went into the bank as "Wall"
        // Deleting entry 0 leaves the entry named "Wall", which now holds the radius-8 sphere.
        bank(3, 0, 0, "");
        assertEquals(List.of("Wall"), shown().names());

        // Action 7 replies with a code that carries the codec prefix.
        bank(7, 0, 0, "");
        assertTrue(last().startsWith(PresetCodec.PREFIX), last());
        int seen = game.player.messages.size();
        // Action 6 posts to chat; Play.said reads what was said after the captured message count.
        bank(6, 0, 0, "");
        assertEquals("Dev shared a barrier design [Wall - sphere r8, 0 modifiers]", Play.said(game, seen));

        // One entry is already banked, so "A" and "B" fill the three slots and "C" is refused with
        // the capacity in the reply.
        bank(1, 0, 0, "A");
        bank(1, 0, 0, "B");
        bank(1, 0, 0, "C");
        assertEquals("[action bar] Your preset bank is full (3)", last());
        assertEquals(List.of("Wall", "A", "B"), shown().names());
    }

    @Test
    void aSharedCodeImportsBackExactlyAndAForeignDesignIsFittedWithNotes() throws Exception {
        // A radius-20 design with integrity 3 fits within the 6-point budget, so it goes in
        // unchanged.
        Play.save(2, Play.design("sphere", 20, 3));
        Net.toServer(new SharePresetPayload(2, false, false));
        String code = last();
        assertTrue(code.startsWith("TB1-"), code);

        // Importing the code just shared gives back the same design, with the single "Copied exact
        // design" note.
        Net.toServer(new ImportPresetPayload(code, false));
        PresetPreviewPayload preview = Play.screenData(game, PresetImportScreen.class, PresetPreviewPayload.class);
        assertEquals(List.of("Copied exact design"), preview.notes());
        assertEquals(20.0, preview.preset().radius);
        assertEquals(3, preview.preset().integrityLevel);
        assertEquals(6, preview.totalPoints());

        // Runic is locked and domain needs mastery, so both go first. The points are then trimmed:
        // the costlier suppress spawns is dropped before protect blocks, then integrity falls one
        // level per note from 9 down to 6.
        CustomPreset foreign = Play.design("runic", 30, 9);
        foreign.modifiers.put("domain", 1);
        foreign.modifiers.put("protect_blocks", 1);     // costs 2: goes after the costlier one
        foreign.modifiers.put("suppress_spawns", 1);    // costs 3
        // The command returns 1 when the code parses, and the trailing words become the imported
        // name.
        assertEquals(1, game.type("/barrierdesign import " + PresetCodec.encode(foreign) + " Their Fort"));
        preview = Play.screenData(game, PresetImportScreen.class, PresetPreviewPayload.class);
        assertEquals(List.of("Shape runic is locked; using sphere instead",
                "Dropped domain - requires: barrier arts (mastered)",
                "Dropped suppress spawns : not enough points", "Dropped protect blocks : not enough points",
                "Lowered Integrity to 8 : not enough points", "Lowered Integrity to 7 : not enough points",
                "Lowered Integrity to 6 : not enough points"), preview.notes());
        assertEquals("sphere", preview.preset().shape);

        int seen = game.player.messages.size();
        // A bad code gives the same reply whether it comes by payload or by command.
        Net.toServer(new ImportPresetPayload("TB1-garbage", false));
        game.type("/barrierdesign import nonsense");
        assertEquals(List.of("[action bar] That is not a valid barrier ID", "[action bar] That is not a valid barrier ID"),
                game.messagesFrom(seen));
    }
}
