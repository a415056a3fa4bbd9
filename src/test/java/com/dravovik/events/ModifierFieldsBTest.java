/*
 * Tests eight more modifier fields, each on a barrier of its own at an x 100 apart from the
 * others, against one shared game and player. Tests tune the shared CustomBarriersConfig and the
 * named types in place before creating the barrier, and those changes stay for the rest of the
 * class. The ep helper fixes an entity's magicule pool so drains, steals and upkeep give exact
 * numbers.
 */
package com.dravovik.events;

import static com.dravovik.events.TestWorld.at;
import static com.dravovik.events.TestWorld.damage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.api.DravoVikAPI;
import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import host.Game;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.nio.file.Path;
import net.minecraft.class_1293;
import net.minecraft.class_1308;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Modifier fields: Enrage, Envy, Family Bond, Full Counter, Indestructible Wall, Last Chance, Murderer, Nuclear Bomb. */
class ModifierFieldsBTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
    }

    /**
     * Sets the maximum to 1000 before the current value and returns the storage, so tests can read
     * the pool again after ticks.
     */
    private static IExistence ep(net.minecraft.class_1309 entity, double magicule) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMaxMagicule(1000);
        existence.setMagicule(magicule);
        return existence;
    }

    @Test
    void enrageRaisesTheOwnersRampageThenSpreadsIt() {
        CustomBarriersConfig.Uniques.Enrage cfg = CustomBarriersConfig.get().uniques.enrage;
        cfg.chancePerEnemy = 1.0;
        // Intervals of 0.05 seconds are one tick at 20 ticks per second, and a chance of 1.0 makes
        // every roll succeed, so two ticks show the owner's rampage and one more shows it spread
        // to the foe.
        cfg.intervalSeconds = 0.05;
        cfg.inflictIntervalSeconds = 0.05;
        cfg.ownerMaxLevel = 2;
        TestWorld.type("enrage").enrage = true;
        game.player.method_5808(0, 64, 0, 0, 0);
        TestWorld.Zombie foe = TestWorld.spawn(game, TestWorld.ZOMBIE, 1, 64, 0);
        DravoVikAPI.createBarrier(game.level, at(0, 64, 0), 5, "enrage", game.player);
        game.tick(2);
        class_1293 rampage = game.player.method_6112(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
        // After two ticks the owner's rampage reads 1, under the owner cap of 2.
        assertEquals(1, rampage.method_5578());
        game.tick(1);
        assertNotNull(foe.method_6112(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE)));
    }

    @Test
    void envyStealsMagiculeTowardTheOwner() {
        // Equal minimum and maximum of 0.1 remove randomness: 10% of the victim's 500 is 50, moved
        // in full to the owner who starts at 0.
        CustomBarriersConfig.get().uniques.envy.minStealPercent = 0.1;
        CustomBarriersConfig.get().uniques.envy.maxStealPercent = 0.1;
        TestWorld.type("envy").envy = true;
        game.player.method_5808(100, 64, 0, 0, 0);
        IExistence mine = ep(game.player, 0);
        TestWorld.Zombie victim = TestWorld.spawn(game, TestWorld.ZOMBIE, 101, 64, 0);
        IExistence theirs = ep(victim, 500);
        DravoVikAPI.createBarrier(game.level, at(100, 64, 0), 5, "envy", game.player);
        game.tick(20);
        assertEquals(450, theirs.getMagicule(), 1e-6);
        assertEquals(50, mine.getMagicule(), 1e-6);
    }

    @Test
    void familyBondSplitsUpkeepWithFriendsInside() {
        BarriersConfig.BarrierType bond = TestWorld.type("bond");
        bond.familyBond = true;
        bond.magiculeUpkeepPerSecond = 10;
        // An exponent of 0 takes the barrier's size out of the upkeep, leaving 10 per second.
        bond.upkeepSizeExponent = 0;
        game.player.method_5808(200, 64, 0, 0, 0);
        IExistence mine = ep(game.player, 1000);
        class_1308 cow = TestWorld.spawn(game, TestWorld.COW, 201, 64, 0);
        IExistence friend = ep(cow, 1000);
        DravoVikAPI.createBarrier(game.level, at(200, 64, 0), 5, "bond", game.player);
        game.tick(20);
        // One second's upkeep of 10 is split evenly with the cow inside: each pays 5, 1000 to 995.
        assertEquals(995, mine.getMagicule(), 1e-6);
        assertEquals(995, friend.getMagicule(), 1e-6);
        // With the owner's pool at 0, the friend's pool must stay at 995 through another second.
        mine.setMagicule(0);
        game.tick(20);
        assertEquals(995, friend.getMagicule(), 1e-6, "no share is taken when the owners can't pay theirs");
    }

    @Test
    void fullCounterStoresProjectilesAtTheOwnerAndReleasesThemOnOthers() {
        // A hold of 0 lets stored projectiles be released within the twenty ticks below.
        CustomBarriersConfig.get().uniques.fullCounter.holdSeconds = 0;
        TestWorld.type("counter").fullCounter = true;
        game.player.method_5808(300, 64, 0, 0, 0);
        TestWorld.Zombie shooter = TestWorld.spawn(game, TestWorld.ZOMBIE, 302, 64, 0);
        int id = DravoVikAPI.createBarrier(game.level, at(300, 64, 0), 5, "counter", game.player);
        TestWorld.Arrow arrow = TestWorld.spawn(game, TestWorld.ARROW, 301, 64, 0);
        // The arrow is the direct source and the shooter the attacker; the owner loses nothing and
        // the barrier stores 2.
        game.player.method_5643(new net.minecraft.class_1282(
                damage("minecraft:arrow", null).method_48793(), arrow, shooter), 2);
        assertEquals(20, game.player.method_6032());
        assertEquals(2, FullCounterHandler.storedIn(id));
        game.tick(20);
        // Twenty ticks later the store is empty and the shooter is down from 20 to 14.
        assertEquals(14, shooter.method_6032());
        assertEquals(0, FullCounterHandler.storedIn(id));
    }

    @Test
    void indestructibleWallPassesHalfAFriendsHitToTheOwner() {
        TestWorld.type("wall").indestructibleWall = true;
        game.player.method_5808(400, 64, 0, 0, 0);
        class_1308 cow = TestWorld.spawn(game, TestWorld.COW, 401, 64, 0);
        DravoVikAPI.createBarrier(game.level, at(400, 64, 0), 5, "wall", game.player);
        // A hit of 6 on the cow inside is split in half: the cow and the owner each lose 3, both
        // landing at 17 from 20.
        cow.method_5643(damage("minecraft:generic", null), 6);
        assertEquals(17, cow.method_6032());
        assertEquals(17, game.player.method_6032());
        // Restoring the owner's health keeps later tests on the shared player from starting hurt.
        game.player.method_6033(20);
    }

    @Test
    void lastChanceRevivesAFriendOncePerBarrier() {
        TestWorld.type("chance").lastChance = true;
        game.player.method_5808(500, 64, 0, 0, 0);
        class_1308 cow = TestWorld.spawn(game, TestWorld.COW, 501, 64, 0);
        class_1308 other = TestWorld.spawn(game, TestWorld.COW, 501, 64, 1);
        DravoVikAPI.createBarrier(game.level, at(500, 64, 0), 5, "chance", game.player);
        // The first cow hit for 50 is revived to full health; the second, hit after the single use
        // is spent, dies.
        cow.method_5643(damage("minecraft:generic", null), 50);
        assertTrue(cow.method_5805());
        assertEquals(cow.method_6063(), cow.method_6032());
        other.method_5643(damage("minecraft:generic", null), 50);
        assertFalse(other.method_5805());
    }

    @Test
    void necrosisSwitchesOffRegenerationSkillsInside() {
        BarriersConfig.BarrierType necro = TestWorld.type("necro");
        necro.murderer = true;
        necro.murdererMode = "necrosis";
        game.player.method_5808(600, 64, 0, 0, 0);
        // A regeneration skill the mod does not name.
        ManasSkillInstance mine = game.learn("tensura:self_regeneration");
        TestWorld.Zombie victim = TestWorld.spawn(game, TestWorld.ZOMBIE, 601, 64, 0);
        SkillHelper.learnSkill(victim, mine.getSkill());
        ManasSkillInstance regen = SkillAPI.getSkillsFrom(victim).getSkill(mine.getSkill()).orElseThrow();
        regen.setToggled(true);
        DravoVikAPI.createBarrier(game.level, at(600, 64, 0), 5, "necro", game.player);
        game.tick(20);
        // Twenty ticks in the necrosis field turn the toggle off and mark the victim as
        // suppressed.
        assertFalse(regen.isToggled());
        assertTrue(MurdererHandler.isSuppressed(victim.method_5667()));
    }

    @Test
    void nuclearBombDetonatesWhenTheFieldCollapses() throws Exception {
        // With no matters required, damage 7 and radius 4, the zombie 1 block from the centre
        // drops from 20 to 13.
        CustomBarriersConfig.get().uniques.nuclearBomb.requiredMatters = 0;
        CustomBarriersConfig.get().uniques.nuclearBomb.baseDamage = 7;
        CustomBarriersConfig.get().uniques.nuclearBomb.baseRadius = 4;
        BarriersConfig.BarrierType bomb = TestWorld.type("bomb");
        bomb.nuclearBomb = true;
        bomb.maxIntegrity = 100;
        // z 10 keeps the player outside both the radius-5 barrier and the radius-4 blast.
        game.player.method_5808(700, 64, 10, 0, 0);
        TestWorld.Zombie near = TestWorld.spawn(game, TestWorld.ZOMBIE, 701, 64, 0);
        int id = DravoVikAPI.createBarrier(game.level, at(700, 64, 0), 5, "bomb", null);
        // The command deals 100, the whole integrity, so the field collapses; forty ticks later
        // the barrier is gone and the blast has landed.
        game.type("/barrier damage " + id + " 100");
        game.tick(40);
        assertNull(TestWorld.barrier(id));
        assertEquals(13, near.method_6032());
    }
}
