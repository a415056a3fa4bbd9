package com.dravovik.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.client.BarrierEditorScreen;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import host.Game;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BarrierArtsTest {
    @TempDir
    static Path dir;
    static final String ARTS = "dravovik:barrier_arts";
    static Game game;
    static BarrierArtsSkill arts;
    static ManasSkillInstance skill;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
        game.magicules(1_000_000);
        arts = BarrierSkills.BARRIER_ARTS.get();
        skill = game.learn(ARTS);
    }

    static Barrier active(int slot) {
        return BarrierManager.byId(BarrierManager.customSlots(game.player.method_5667()).activeIds[slot]);
    }

    /** Creation opens the editor; a design saved from it casts from preset mode 1 after the wind-up. */
    @Test
    @Order(1)
    void creationOpensTheEditorAndItsSavedDesignCastsFromPresetModeOne() {
        assertEquals(1, arts.getModes(skill)); // nothing designed yet: only Creation
        game.key(ARTS, 0, 0);
        BarrierEditorScreen editor = assertInstanceOf(BarrierEditorScreen.class, game.client.field_1755);

        int seen = game.player.messages.size();
        Play.save(editor.currentSlot(), Play.design("sphere", 8, 3));
        assertEquals("[action bar] Preset 1 saved.", Play.said(game, seen));
        assertEquals(2, arts.getModes(skill)); // [preset 1, creation]

        game.key(ARTS, 0, 159); // 8 s wind-up, unmastered: one tick short casts nothing
        assertNull(active(0));
        game.key(ARTS, 0, 160);
        Barrier barrier = active(0);
        assertNotNull(barrier);
        assertEquals(8.0, barrier.radius);
        assertEquals(game.player.method_5667(), barrier.owner);
        assertEquals(1, skill.getCoolDown(0)); // 3 points x 0.2 s, rounded up
        assertTrue(skill.getMastery() > 0);

        // Crouch: stats of the raised preset; a plain press on the live preset dispels it despite the cooldown.
        game.player.method_5660(true);
        seen = game.player.messages.size();
        game.key(ARTS, 0, 0);
        assertTrue(Play.said(game, seen).startsWith("[action bar] Preset 1 - HP "), Play.said(game, seen));
        game.player.method_5660(false);
        game.key(ARTS, 0, 0);
        assertNull(active(0));
        assertEquals("[action bar] Barrier dispelled.", game.messagesFrom(game.player.messages.size() - 1).get(0));
    }

    /** Crouch + Creation repairs the barrier stood in, only with Mana Manipulation and not just after a hit. */
    @Test
    @Order(2)
    void crouchOnCreationRepairsAnOwnedBarrierButNotUnderStrain() throws Exception {
        Play.save(1, Play.design("sphere", 6, 1));
        game.tick(40); // the shared cooldown runs out
        game.key(ARTS, 1, 160); // modes now [preset 1, preset 2, creation]
        Barrier barrier = active(1);
        assertNotNull(barrier);
        barrier.integrity = barrier.maxIntegrity / 2;
        int creation = 2;

        game.player.method_5660(true);
        int seen = game.player.messages.size();
        game.key(ARTS, creation, 0);
        assertEquals("[action bar] Need skill: Mana Manipulation", Play.said(game, seen));
        assertEquals(barrier.maxIntegrity / 2, barrier.integrity);

        game.learn("tensura:mana_manipulation");
        seen = game.player.messages.size();
        game.key(ARTS, creation, 0);
        assertTrue(barrier.integrity > barrier.maxIntegrity / 2);
        assertTrue(Play.said(game, seen).contains("Repairing: "), Play.said(game, seen));

        game.type("/barrier damage " + barrier.id + " 1");
        Thread.sleep(400); // past the wall-clock re-press debounce
        seen = game.player.messages.size();
        game.key(ARTS, creation, 0);
        assertTrue(Play.said(game, seen).startsWith("[action bar] Barrier is under strain"), Play.said(game, seen));
        game.player.method_5660(false);
    }
}
