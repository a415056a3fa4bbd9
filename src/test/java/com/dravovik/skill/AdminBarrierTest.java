/*
 * Checks the operator-only admin barrier skill on the fabric host. An operator opens the admin
 * designer, saves a preset far above the 3-point player budget, and casts it at once with no
 * cooldown or magicule cost. A second press dispels it. The other test drops the player to
 * permission level 0 and checks that a mode press is refused, no screen opens, and a save is
 * judged as a player's design. Both tests share one game and player, in no fixed order, so each
 * must cope with what the other left.
 */
package com.dravovik.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dravovik.client.BarrierEditorScreen;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.network.SaveBarrierPresetPayload;
import com.dravovik.platform.Net;
import host.Game;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminBarrierTest {
    @TempDir
    static Path dir;
    static final String ADMIN = "dravovik:admin_barrier";
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
        // The pool is set to 100_000 so that the later equality check proves the cast took
        // nothing.
        game.magicules(100_000);
    }

    static Barrier adminActive(int slot) {
        // Reads the player's admin slot list (the true flag) and looks up the barrier id in the
        // given slot. After a dispel this gives null, which the last assertion relies on.
        return BarrierManager.byId(BarrierManager.customSlots(game.player.method_5667(), true).activeIds[slot]);
    }

    @Test
    void anOperatorDesignsBeyondTheBudgetAndCastsAtOnceWithoutCooldown() {
        AdminBarrierSkill admin = BarrierSkills.ADMIN_BARRIER.get();
        ManasSkillInstance skill = game.learn(ADMIN);
        // With no preset saved, mode 0 is the designer, so this press opens the editor.
        game.key(ADMIN, 0, 0);
        BarrierEditorScreen editor = assertInstanceOf(BarrierEditorScreen.class, game.client.field_1755);
        assertEquals("Admin Barrier Designer", editor.method_25440().getString());

        int seen = game.player.messages.size();
        // Integrity 10: far past a player's 3-point budget.
        Net.toServer(new SaveBarrierPresetPayload(0, true, Play.design("sphere", 40, 10)));
        assertEquals("[action bar] Admin preset 1 saved.", Play.said(game, seen));
        assertEquals(2, admin.getModes(skill));

        // After the save, preset 1 sits ahead of the designer, so the same mode-0 press now casts
        // instead of opening the editor.
        game.key(ADMIN, 0, 0);
        Barrier barrier = adminActive(0);
        assertEquals(40.0, barrier.radius);
        assertEquals(0, skill.getCoolDown(0));
        assertEquals(100_000, TensuraStorages.getExistenceFrom(game.player).getMagicule()); // no cast cost
        game.key(ADMIN, 0, 0);
        assertNull(adminActive(0));
    }

    @Test
    void aNonOperatorCannotLearnItAndALostPermissionRefusesEveryMode() {
        AdminBarrierSkill admin = BarrierSkills.ADMIN_BARRIER.get();
        game.player.permissionLevel = 0;
        try {
            // The skill may already be learned if the operator test ran first. Only when it is
            // missing does this check that learning fails at level 0; it then learns it at level 4
            // and drops back to 0.
            if (SkillAPI.getSkillsFrom(game.player).getSkill(admin).isEmpty()) {
                assertFalse(SkillHelper.learnSkill(game.player, admin));
                game.player.permissionLevel = 4;
                game.learn(ADMIN);
                game.player.permissionLevel = 0;
            }
            // Closes any open screen, so the null check below shows that the refused press opened
            // nothing.
            game.client.method_1507(null);
            int seen = game.player.messages.size();
            // Uses the last mode, count minus one, which is the designer both with one mode (no
            // presets) and with two (preset 1 saved by the other test).
            game.key(ADMIN, admin.getModes(SkillAPI.getSkillsFrom(game.player).getSkill(admin).get()) - 1, 0);
            assertEquals("[action bar] Admin Barrier requires operator permission", Play.said(game, seen));
            assertNull(game.client.field_1755);
            Net.toServer(new SaveBarrierPresetPayload(1, true, Play.design("sphere", 150, 10)));
            // Not trusted: saved as a player's design, where 10 integrity levels break the budget.
            assertEquals("[action bar] Design rejected: That design needs 10 points - you have 3.",
                    game.messagesFrom(game.player.messages.size() - 1).get(0));
        } finally {
            // Restores operator level 4 even when an assertion fails, since the player is shared
            // with the other test.
            game.player.permissionLevel = 4;
        }
    }
}
