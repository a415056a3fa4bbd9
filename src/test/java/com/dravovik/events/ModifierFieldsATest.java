/*
 * Tests eight modifier fields on one shared game and player, each on a barrier placed far from the
 * others along the x axis so only one field acts at a time. Types are set up once in start, but
 * most barriers are created inside their own tests, and the black hole uses a standalone type
 * handed to createCustom instead of a named one. Several tests follow one pattern through moveTo
 * and tick: read a value outside, step in, compare, step out, and expect the original value back.
 */
package com.dravovik.events;

import static com.dravovik.events.TestWorld.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.api.DravoVikAPI;
import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import host.Game;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.nio.file.Path;
import net.minecraft.class_1320;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Field modifiers: battlefield, black hole flight, clash, core field, deep sleep, domain, dominion, embracing drain. */
class ModifierFieldsATest {
    @TempDir
    static Path dir;
    static Game game;
    /**
     * Not registered through TestWorld.type; its shape and radius are filled in by start and it is
     * passed straight to createCustom.
     */
    static final BarriersConfig.BarrierType hole = new BarriersConfig.BarrierType();

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
        TestWorld.type("battle").battlefield = true;
        hole.shape = "black_hole";
        hole.radius = 5;
        BarriersConfig.BarrierType clasher = TestWorld.type("clasher");
        clasher.clashLevel = 1;
        // Both clash barriers share a maximum of 1000, so the wear in the clash test is read
        // against a known ceiling.
        clasher.maxIntegrity = 1000;
        TestWorld.type("plain").maxIntegrity = 1000;
        TestWorld.type("spring").magiculeRegenMultiplier = 3.0;
        TestWorld.type("sleep").deepSleep = true;
        TestWorld.type("realm").domain = true;
        TestWorld.type("rule").dominion = true;
        TestWorld.type("embrace").embracingDrain = true;
    }

    /**
     * Every barrier here is centred at y 64, z 0, so only x decides whether the player is inside;
     * the 50-block steps used by the tests are far past the radius of 5.
     */
    private static void moveTo(double x) {
        game.player.method_5808(x, 64, 0, 0, 0);
    }

    @Test
    void battlefieldBoostsTheOwnerInsideAndReleasesThemOutside() {
        DravoVikAPI.createBarrier(game.level, at(0, 64, 0), 5, "battle", game.player);
        moveTo(50);
        game.tick(20);
        // The value read outside is the baseline; inside the owned battlefield it must be 1.3
        // times that with 25 percent melee dodge added, and both revert once the player is back at
        // x 50.
        double strength = game.player.method_45325(class_5134.field_23721);
        moveTo(0);
        game.tick(20);
        assertEquals(strength * 1.3, game.player.method_45325(class_5134.field_23721), 1e-9);
        assertEquals(25.0, game.player.method_45325(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE), 1e-9);
        moveTo(50);
        game.tick(20);
        assertEquals(strength, game.player.method_45325(class_5134.field_23721), 1e-9);
        assertEquals(0, game.player.method_45325(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE));
    }

    @Test
    void blackHoleGrantsFlightInsideAndTakesItAwayOutside() {
        // The flag read after ten ticks must be true at x 100 inside the hole and false again at x
        // 150.
        BarrierManager.createCustom(game.level, at(100, 64, 0), "hole", hole, 5, game.player);
        moveTo(100);
        game.tick(10);
        assertTrue(game.player.method_31549().field_7478);
        moveTo(150);
        game.tick(10);
        assertFalse(game.player.method_31549().field_7478);
    }

    @Test
    void clashingBarriersOfDifferentSidesWearEachOtherDown() {
        int mine = DravoVikAPI.createBarrier(game.level, at(1000, 64, 0), 5, "clasher", game.player);
        // Centres only 6 apart with radius 5 each bring the barriers into contact; one has the
        // player as owner and the other none, which puts them on different sides.
        int theirs = DravoVikAPI.createBarrier(game.level, at(1006, 64, 0), 5, "plain", null);
        Barrier a = TestWorld.barrier(mine);
        Barrier b = TestWorld.barrier(theirs);
        // Sixty ticks must lower both integrities below their maximum of 1000, not only the side
        // without the clash level.
        game.tick(60);
        assertTrue(b.integrity < b.maxIntegrity);
        assertTrue(a.integrity < a.maxIntegrity);
    }

    @Test
    void coreFieldFeedsTheOwnersMagiculeRegeneration() {
        // The spring type's multiplier of 3.0 must triple the owner's regeneration multiplier
        // inside the barrier at x 200.
        assertOwnerScaledInsideOnly("spring", 200, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, 3);
    }

    @Test
    void deepSleepDegradesTheOwnerAndAddsSpiritualDamageToTheirBlows() {
        DravoVikAPI.createBarrier(game.level, at(300, 64, 0), 5, "sleep", game.player);
        moveTo(300);
        game.tick(10);
        // Inside the owned deep-sleep field the owner's degradation reads 1, and it reads 0 again
        // after moving to x 350.
        assertEquals(1, game.player.method_45325(TensuraAttributes.RESISTANCE_DEGRADATION));

        TestWorld.Zombie victim = TestWorld.spawn(game, TestWorld.ZOMBIE, 301, 64, 0);
        IExistence soul = TensuraStorages.getExistenceFrom(victim);
        soul.setSpiritualHealth(100);
        // A blow of 1 from the owner costs the victim 20 spiritual health, 100 down to 80.
        victim.method_5643(game.level.method_48963().method_48802(game.player), 1);
        assertEquals(80, soul.getSpiritualHealth());
        moveTo(350);
        game.tick(10);
        assertEquals(0, game.player.method_45325(TensuraAttributes.RESISTANCE_DEGRADATION));
    }

    @Test
    void domainSpeedsTheOwnersChantInside() {
        assertOwnerScaledInsideOnly("realm", 400, TensuraAttributes.CHANT_SPEED, 2);
        // Others inside lose their barrier effects.
        var shield = TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_BARRIER);
        TestWorld.Zombie guarded = TestWorld.spawn(game, TestWorld.ZOMBIE, 401, 64, 0);
        // The zombie inside the domain at x 401 gets a magic barrier effect, and twenty ticks
        // later the domain must have removed it.
        guarded.method_6092(new net.minecraft.class_1293(shield, 200));
        game.tick(20);
        assertFalse(guarded.method_6059(shield));
    }

    /** The owner's attribute is multiplied by factor inside the type's barrier at x, and back outside it. */
    private static void assertOwnerScaledInsideOnly(String type, double x, class_6880<class_1320> attribute, double factor) {
        // The helper creates its own barrier, so each caller must pass an x that stays clear of
        // every other barrier in this class.
        DravoVikAPI.createBarrier(game.level, at(x, 64, 0), 5, type, game.player);
        moveTo(x + 50);
        game.tick(10);
        // The baseline is read 50 blocks away after ten ticks; for spring, a baseline b must read
        // 3b inside and b again outside, within 1e-9.
        double before = game.player.method_45325(attribute);
        moveTo(x);
        game.tick(10);
        assertEquals(before * factor, game.player.method_45325(attribute), 1e-9);
        moveTo(x + 50);
        game.tick(10);
        assertEquals(before, game.player.method_45325(attribute), 1e-9);
    }

    @Test
    void dominionMakesTheWeakInsideNeutralAlliesOfTheOwner() {
        DravoVikAPI.createBarrier(game.level, at(500, 64, 0), 5, "rule", game.player);
        moveTo(500);
        // The owner holds 1000: the zombie at 100 is weak enough for the dominion and the one at
        // 900 is not.
        TensuraStorages.getExistenceFrom(game.player).setMagicule(1000);
        TestWorld.Zombie weak = TestWorld.spawn(game, TestWorld.ZOMBIE, 501, 64, 0);
        TestWorld.Zombie strong = TestWorld.spawn(game, TestWorld.ZOMBIE, 502, 64, 0);
        TensuraStorages.getExistenceFrom(weak).setMagicule(100);
        TensuraStorages.getExistenceFrom(strong).setMagicule(900);
        // The owner was already neutral to this one before the dominion made it an ally.
        TestWorld.Zombie friend = TestWorld.spawn(game, TestWorld.ZOMBIE, 503, 64, 0);
        TensuraStorages.getExistenceFrom(friend).setMagicule(100);
        IExistence owner = TensuraStorages.getExistenceFrom(game.player);
        // This mark is made by hand before the dominion ticks, so it must survive when the
        // dominion later withdraws its own marks.
        owner.addNeutralTarget(friend.method_5667());
        game.tick(10);
        assertTrue(owner.isTargetNeutral(weak.method_5667()));
        // Dominion marks go both ways: the owner is neutral to the weak zombie and the weak zombie
        // to the owner.
        assertTrue(TensuraStorages.getExistenceFrom(weak).isTargetNeutral(game.player.method_5667()));
        assertFalse(owner.isTargetNeutral(strong.method_5667()));

        // Once they outgrow the ratio, the dominion's marks go and the earlier one stays.
        TensuraStorages.getExistenceFrom(weak).setMagicule(900);
        TensuraStorages.getExistenceFrom(friend).setMagicule(900);
        game.tick(10);
        assertFalse(owner.isTargetNeutral(weak.method_5667()));
        assertFalse(TensuraStorages.getExistenceFrom(weak).isTargetNeutral(game.player.method_5667()));
        assertTrue(owner.isTargetNeutral(friend.method_5667()));
        // Only the mark set by hand remains; the friend holds none toward the owner.
        assertFalse(TensuraStorages.getExistenceFrom(friend).isTargetNeutral(game.player.method_5667()));
    }

    @Test
    void embracingDrainDrainsCaptivesAndHoldsThem() {
        DravoVikAPI.createBarrier(game.level, at(600, 64, 0), 5, "embrace", game.player);
        moveTo(600);
        TestWorld.Zombie captive = TestWorld.spawn(game, TestWorld.ZOMBIE, 601, 64, 0);
        IExistence energy = TensuraStorages.getExistenceFrom(captive);
        energy.setMaxMagicule(1000);
        energy.setMagicule(1000);
        // One drain every ten seconds: 2% of the captive's pool, then a two-second hold.
        for (int i = 0; i < 200 && energy.getMagicule() == 1000; i++) game.tick(1);
        assertEquals(980, energy.getMagicule(), 1e-9);
        // The captive must carry the holding effect right after the drain.
        assertTrue(captive.method_6059(TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT)));
    }
}
