/*
 * Checks the barrier master skill on the fabric host with a large magicule pool. Learning it
 * grants barrier arts and two tensura barrier skills and gives three modes. Mode 0 raises a
 * barrier held while the key is down, mode 1 toggles a floating disc, and mode 2 starts and ends a
 * containment that binds a nearby mob. The tests read each service's state and count the player's
 * barriers of each shape in the manager.
 */
package com.dravovik.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.data.BarrierManager;
import com.dravovik.events.BarrierFloatService;
import com.dravovik.events.ContainmentService;
import com.dravovik.events.RhoAiasService;
import host.Game;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_1308;
import net.minecraft.class_2960;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BarrierMasterTest {
    @TempDir
    static Path dir;
    static final String MASTER = "dravovik:barrier_master";
    static Game game;
    static BarrierMasterSkill master;
    static ManasSkillInstance skill;
    static UUID me;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
        game.magicules(1_000_000);
        master = BarrierSkills.BARRIER_MASTER.get();
        skill = game.learn(MASTER);
        me = game.player.method_5667();
    }

    static long shaped(String shape) {
        // Counts only barriers the player owns, so other barriers of the same shape do not change
        // the figure.
        return BarrierManager.all().stream().filter(b -> shape.equals(b.shape) && b.isOwner(me)).count();
    }

    @Test
    void learningGrantsBarrierArtsAndTheRangedAndMultilayerSkills() {
        var storage = SkillAPI.getSkillsFrom(game.player);
        assertTrue(storage.getSkill(BarrierSkills.BARRIER_ARTS.get()).isPresent());
        assertTrue(storage.getSkill(class_2960.method_60654("tensura:ranged_barrier")).isPresent());
        assertTrue(storage.getSkill(class_2960.method_60654("tensura:multilayer_barrier")).isPresent());
        // Three modes: held barrier, float and containment, in the order the other test presses
        // them.
        assertEquals(3, master.getModes(skill));
    }

    @Test
    void rhoAiasStandsWhileHeldFloatTogglesAndContainmentThrowsAndEnds() {
        var id = master.getRegistryName();
        // Press and release go through SkillAPI directly, so the release can be sent on its own;
        // after 5 ticks the barrier is up.
        SkillAPI.skillKeyPressed(game.player, id, 0, 0);
        game.tick(5);
        assertTrue(RhoAiasService.isUp(me));
        assertEquals(1, shaped("rho_aias"));
        SkillAPI.skillKeyReleased(game.player, id, 5, 0, 0);
        // The service reports down at once after the release, while the rho_aias barrier is only
        // checked gone after the 40 ticks below.
        assertFalse(RhoAiasService.isUp(me));
        game.tick(40);
        assertEquals(0, shaped("rho_aias"));

        assertTrue(game.key(MASTER, 1, 0));
        assertTrue(BarrierFloatService.isUp(me));
        assertTrue(game.player.method_31549().field_7479); // flying on the disc
        assertEquals(1, shaped("barrier_float"));
        game.tick(10);
        assertTrue(game.key(MASTER, 1, 0));
        assertFalse(BarrierFloatService.isUp(me));
        assertFalse(game.player.method_31549().field_7479);
        // The cooldown on mode 1 is checked only after the second press ends the float.
        assertTrue(skill.getCoolDown(1) > 0);

        // A pig one block up and four along z from the player, in reach of the containment.
        class_1308 pig = Play.mob(game, game.player.method_23317(), game.player.method_23318() + 1, game.player.method_23321() + 4);
        game.key(MASTER, 2, 0);
        assertTrue(ContainmentService.isUp(me));
        // Binding can take some ticks, so the loop waits up to 40 and stops as soon as the pig is
        // bound.
        for (int t = 0; t < 40 && !ContainmentService.isBound(pig.method_5667()); t++) game.tick(1);
        assertTrue(ContainmentService.isBound(pig.method_5667()));
        assertEquals(me, ContainmentService.binderOf(pig.method_5667()));
        // A second press on mode 2 ends the containment and frees the bound pig.
        game.key(MASTER, 2, 0);
        assertFalse(ContainmentService.isUp(me));
        assertFalse(ContainmentService.isBound(pig.method_5667()));
    }
}
