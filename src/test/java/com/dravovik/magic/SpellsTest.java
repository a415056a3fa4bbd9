/*
 * Casts the barrier spells as a player would, by skill key presses held for each spell's casting
 * time while the world ticks, and checks what they leave behind: worn shells, walls and casings in
 * the barrier manager, bindings and apertures. One game and player serve every test, given a
 * million magicules up front, so skills learned or mastered in one test remain for the next and
 * cast reuses them.
 */
package com.dravovik.magic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.api.DravoVikAPI;
import com.dravovik.config.ability.BarrierMagicConfig;
import com.dravovik.data.BarrierManager;
import com.dravovik.events.BlackCasingService;
import com.dravovik.events.ContainmentService;
import com.dravovik.events.DefensiveWallService;
import com.dravovik.events.WornShellService;
import com.dravovik.skill.BarrierSkills;
import com.dravovik.skill.Play;
import host.Game;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.magic.Magic;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_1308;
import net.minecraft.class_243;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpellsTest {
    @TempDir
    static Path dir;
    static Game game;
    static UUID me;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
        game.magicules(1_000_000);
        me = game.player.method_5667();
    }

    /** Press, hold through the spell's casting time (ticking), release. */
    static void cast(Magic spell) {
        // The player's existing instance is used when present and the spell is learned only when
        // missing, so mastery and cooldown carry over between casts.
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(game.player).getSkill(spell)
                .orElseGet(() -> game.learn(spell.getRegistryName().toString()));
        game.key(spell.getRegistryName().toString(), 0, spell.getCastingTime(instance, game.player));
    }

    @Test
    void simpleBarrierShellsTheCasterAndItsMasteryTeachesBarrierFormation() {
        SimpleBarrierMagic simple = BarrierSkills.SIMPLE_BARRIER.get();
        BarrierFormationMagic formation = BarrierSkills.BARRIER_FORMATION.get();
        assertFalse(SkillHelper.learnSkill(game.player, formation)); // needs Simple Barrier mastered
        ManasSkillInstance instance = game.learn(simple.getRegistryName().toString());
        // One short of max, so the single cast below is expected to finish mastery and with it
        // grant Barrier Formation.
        instance.setMastery(instance.getMaxMastery() - 1);

        cast(simple);
        // The caster shelters itself: the sheltered id is the caster's own.
        assertEquals(me, WornShellService.sheltered(me));
        assertNotNull(WornShellService.shellOn(me, WornShellService.Source.SIMPLE, me));
        assertTrue(instance.isMastered(game.player));
        assertTrue(SkillAPI.getSkillsFrom(game.player).getSkill(formation).isPresent());
        game.key(simple.getRegistryName().toString(), 0, 0); // casting again while sheltered drops the shell
        assertNull(WornShellService.sheltered(me));
        assertTrue(instance.getCoolDown(0) > 0);

        // Formation was granted by the mastery above, so cast finds it instead of learning it.
        cast(formation);
        assertTrue(WornShellService.formationUp(me));
        assertNotNull(WornShellService.shellOn(me, WornShellService.Source.FORMATION, me));
    }

    @Test
    void defensiveWallNeedsMagicWallMasteredRisesAndIsDismissedAndBlackCasingRisesWhileHeld() {
        DefensiveWallMagic wall = BarrierSkills.DEFENSIVE_WALL.get();
        int seen = game.player.messages.size();
        // Learning is refused while tensura:magic_wall is not yet mastered, with an action-bar
        // notice.
        assertFalse(SkillHelper.learnSkill(game.player, wall));
        assertTrue(Play.said(game, seen).startsWith("[action bar] Could not learn "));
        Play.master(game.learn("tensura:magic_wall"));
        game.learn(wall.getRegistryName().toString());

        cast(wall);
        assertTrue(DefensiveWallService.isUp(me));
        assertTrue(BarrierManager.all().stream().anyMatch(b -> b.isDefensiveWall() && b.isOwner(me)));
        // A zero-length press while the wall is up takes it down.
        game.key(wall.getRegistryName().toString(), 0, 0);
        assertFalse(DefensiveWallService.isUp(me));

        BlackCasingMagic casing = BarrierSkills.BLACK_CASING.get();
        ManasSkillInstance instance = game.learn(casing.getRegistryName().toString());
        var id = casing.getRegistryName();
        SkillAPI.skillKeyPressed(game.player, id, 0, 0);
        int ticks = casing.getCastingTime(instance, game.player);
        // Unlike cast, each held call comes before its world tick, and the loop runs ticks + 1
        // times; the casing must be up before the release.
        for (int t = 0; t <= ticks; t++) {
            SkillAPI.skillKeyHeld(game.player, id, t, 0);
            game.tick(1);
        }
        assertTrue(BlackCasingService.isUp(me));
        assertTrue(BarrierManager.all().stream().anyMatch(b -> b.isBlackCasing() && b.isOwner(me)));
        SkillAPI.skillKeyReleased(game.player, id, ticks, 0, 0);
    }

    @Test
    void spatialBindBindsTheMobInSightAndBarrierDispelReleasesIt() {
        BarrierMagicConfig.get().SpatialBind.bindSeconds = 120; // outlasts the 40 s dispel chant
        class_1308 pig = Play.mob(game, 0, 1, 4);
        cast(BarrierSkills.SPATIAL_BIND.get());
        // The bind may land a few ticks after the cast, so wait up to 60 ticks for it.
        for (int t = 0; t < 60 && !ContainmentService.isBound(pig.method_5667()); t++) game.tick(1);
        assertTrue(ContainmentService.isBound(pig.method_5667()));
        assertEquals(me, ContainmentService.binderOf(pig.method_5667()));

        BarrierDispelMagic dispel = BarrierSkills.BARRIER_DISPEL.get();
        ManasSkillInstance instance = game.learn(dispel.getRegistryName().toString());
        int ticks = dispel.getCastingTime(instance, game.player);
        SkillAPI.skillKeyPressed(game.player, dispel.getRegistryName(), 0, 0);
        // Here the world ticks before each held call, from 1 up to the full casting time.
        for (int t = 1; t <= ticks; t++) {
            game.tick(1);
            SkillAPI.skillKeyHeld(game.player, dispel.getRegistryName(), t, 0);
        }
        // Holding through the whole chant is not enough; the release below sets the dispel off.
        assertTrue(ContainmentService.isBound(pig.method_5667()));
        SkillAPI.skillKeyReleased(game.player, dispel.getRegistryName(), ticks, 0, 0);
        // 120 s is 2400 ticks, more than the 800-tick chant, the 60-tick wait and these 100 ticks
        // together, so expiry cannot be what frees the pig.
        game.tick(100);
        assertFalse(ContainmentService.isBound(pig.method_5667()));
    }

    @Test
    void invasionOpensAForeignWallAndDispelTakesItDown() {
        // A foreign, ownerless barrier of radius 4 at 0, 0, 10; an id above 0 confirms it was
        // made.
        int id = DravoVikAPI.createBarrier(game.level, new class_243(0, 0, 10), 4, "admin_panel", null);
        assertTrue(id > 0);
        cast(BarrierSkills.INVASION.get());
        // The aperture is checked at the level's current method_8510 value, right after the cast.
        assertTrue(BarrierManager.byId(id).hasAperture(game.level.method_8510()));
        cast(BarrierSkills.BARRIER_DISPEL.get());
        game.tick(100);
        // 100 ticks after the dispel the barrier is gone from the manager.
        assertNull(BarrierManager.byId(id));
    }
}
