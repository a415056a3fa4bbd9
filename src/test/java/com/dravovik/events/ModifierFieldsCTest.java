/*
 * Tests eight more barrier behaviours plus the containment service, on barriers created once in
 * start at x from -100 to 600, 100 apart, and a containment cast made inside its own test at x
 * 700. A test skill, spark, is registered under the tensura namespace so the pride test has
 * something to cast and copy. Several tests fire Tensura events straight through their invokers
 * instead of playing the action out, and read the returned EventResult to see whether the barrier
 * stopped it.
 */
package com.dravovik.events;

import static com.dravovik.events.TestWorld.at;
import static com.dravovik.events.TestWorld.damage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravovik.api.DravoVikAPI;
import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import host.Game;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.player.WarpPoint;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pride, Reflector, Soul Consume, Suppression (sweep, death), Takeover, Traveler, the Tensura bridge and Containment. */
class ModifierFieldsCTest {
    @TempDir
    static Path dir;
    static Game game;
    /**
     * Kept so the traveler test can find the barrier that should move.
     */
    static int travelId;

    static RegistrySupplier<ManasSkill> spark;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("fabric", dir.resolve("config"));
        DeferredRegister<ManasSkill> skills = DeferredRegister.create("tensura", SkillAPI.getSkillRegistryKey());
        // Registering and then calling register() in start makes spark resolvable through
        // spark.get() before any test runs.
        spark = skills.register("spark", () -> new Skill(Skill.SkillType.COMMON));
        skills.register();
        TestWorld.type("vanity").pride = true;
        BarriersConfig.BarrierType mirror = TestWorld.type("mirror");
        mirror.maxIntegrity = 100;
        mirror.blockMeleeCrossWall = true;
        mirror.reflector = true;
        TestWorld.type("souls").soulConsume = true;
        // This drought type lowers magicule regeneration by 0.4, the amount the suppression test
        // subtracts.
        TestWorld.type("drought").magiculeRegenReduction = 0.4;
        BarriersConfig.BarrierType necro = TestWorld.type("necro");
        necro.murderer = true;
        necro.murdererMode = "necrosis";
        TestWorld.type("seize").takeover = true;
        TestWorld.type("travel").traveler = true;
        BarriersConfig.BarrierType ward = TestWorld.type("ward");
        ward.maxIntegrity = 100;
        ward.blockRangedCrossWall = true;
        DravoVikAPI.createBarrier(game.level, at(-100, 64, 0), 5, "vanity", game.player);
        DravoVikAPI.createBarrier(game.level, at(0, 64, 0), 5, "mirror", null);
        DravoVikAPI.createBarrier(game.level, at(100, 64, 0), 5, "souls", game.player);
        DravoVikAPI.createBarrier(game.level, at(200, 64, 0), 5, "drought", null);
        DravoVikAPI.createBarrier(game.level, at(300, 64, 0), 5, "necro", null);
        DravoVikAPI.createBarrier(game.level, at(400, 64, 0), 5, "seize", game.player);
        travelId = DravoVikAPI.createBarrier(game.level, at(500, 64, 0), 5, "travel", game.player);
        DravoVikAPI.createBarrier(game.level, at(600, 64, 0), 5, "ward", null);
    }

    /**
     * Spawns at y 64, z 0, matching every barrier centre here, so x alone decides inside or out.
     */
    private static TestWorld.Zombie zombie(double x) {
        return TestWorld.spawn(game, TestWorld.ZOMBIE, x, 64, 0);
    }

    @Test
    void aSkillCastInThePrideOwnersBarrierIsCopiedToTheirPride() {
        // A copy chance of 1 makes the copy certain.
        CustomBarriersConfig.get().uniques.pride.copyChance = 1;
        ManasSkill pride = SkillAPI.getSkillRegistry().get(net.minecraft.class_2960.method_60655("tensura", "pride"));
        assertTrue(SkillHelper.learnSkill(game.player, pride));
        ManasSkillInstance held = SkillAPI.getSkillsFrom(game.player).getSkill(pride).orElseThrow();
        TestWorld.Zombie caster = zombie(-99);
        assertTrue(SkillHelper.learnSkill(caster, spark.get()));
        // The key press happens at x -99, inside the owner's pride barrier; the copy must fill
        // exactly one sub slot, holding spark with mode 1.
        SkillAPI.skillKeyPressed(caster, spark.getId(), 0, 1);
        var slots = ISubAbilityModeHolder.getSubSlots(held);
        assertEquals(1, slots.size());
        assertEquals(spark.get(), slots.get(0).getSkill());
        assertEquals(1, slots.get(0).getMode());
    }

    @Test
    void aReflectorWallStrikesTheMeleeAttackerBack() {
        TestWorld.Zombie inside = zombie(1);
        TestWorld.Zombie attacker = zombie(8);
        // The attacker at x 8 is outside the radius-5 wall and the target inside: the hit is
        // refused, the target keeps 20, and the attacker loses 10 times the configured return
        // fraction.
        assertFalse(inside.method_5643(damage("minecraft:mob_attack", attacker), 10));
        assertEquals(20, inside.method_6032());
        double fraction = CustomBarriersConfig.get().uniques.reflector.meleeReturnFraction;
        assertEquals(20 - 10 * fraction, attacker.method_6032(), 1e-4);
    }

    @Test
    void soulConsumeBitesSpiritualHealthAndPaysTheOwnerForKills() {
        // z 3 puts the owner inside the barrier at x 100.
        game.player.method_5808(100, 64, 3, 0, 0);
        TestWorld.Zombie victim = zombie(101);
        IExistence soul = TensuraStorages.getExistenceFrom(victim);
        soul.setSpiritualHealth(100);
        game.tick(40);
        // Only a drop below 100 is checked, not an exact amount.
        assertTrue(soul.getSpiritualHealth() < 100);

        IExistence owner = TensuraStorages.getExistenceFrom(game.player);
        int before = owner.getSoulPoints();
        // A hit of 100 on the victim must pay the owner exactly soulsPerKill.
        victim.method_5643(damage("minecraft:generic", null), 100);
        assertEquals(before + CustomBarriersConfig.get().uniques.soulConsume.soulsPerKill, owner.getSoulPoints());
    }

    @Test
    void suppressionLowersRegenerationInsideAndLiftsItOutside() {
        TestWorld.Zombie target = zombie(201);
        double base = target.method_45325(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        game.tick(20);
        // Inside the drought barrier the multiplier sits exactly 0.4 below base; at x 220 it
        // returns to base.
        assertEquals(base - 0.4, target.method_45325(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER), 1e-9);
        target.method_5808(220, 64, 0, 0, 0);
        game.tick(20);
        assertEquals(base, target.method_45325(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER), 1e-9);
    }

    @Test
    void necrosisStripsInstantRegenerationFromTheDying() {
        TestWorld.Zombie dying = zombie(301);
        TestWorld.Zombie spared = zombie(320);
        var regen = TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION);
        dying.method_6092(new class_1293(regen, 200));
        spared.method_6092(new class_1293(regen, 200));
        class_1282 blow = damage("minecraft:generic", null);
        // Both take the same hit of 100; only the one inside the necrosis field at x 301 loses its
        // instant regeneration, while the one at x 320 keeps it.
        dying.method_5643(blow, 100);
        spared.method_5643(blow, 100);
        assertFalse(dying.method_6059(regen));
        assertTrue(spared.method_6059(regen));
    }

    @Test
    void takeoverSeizesSummonsForTheOwner() {
        game.player.method_5808(400, 64, 3, 0, 0);
        TestWorld.Zombie summon = zombie(401);
        IExistence data = TensuraStorages.getExistenceFrom(summon);
        UUID other = UUID.randomUUID();
        // The summon belongs to a random other id with 60 summoned seconds; after twenty ticks in
        // the takeover field its summoner is the owner.
        data.setSummoner(other);
        data.setSummonedSecond(60);
        game.tick(20);
        assertEquals(game.player.method_5667(), data.getSummoner());
    }

    @Test
    void aTravelerBarrierMovesWithItsOwnersSpatialMotion() {
        game.player.method_5808(500, 64, 0, 0, 0);
        Barrier travel = TestWorld.barrier(travelId);
        assertEquals(500, travel.center().field_1352);
        // The event is fired directly with a target of x 530 and spatial motion type, and the
        // barrier centre must follow from 500 to 530.
        TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.invoker().transmit(game.player, game.player,
                Changeable.of(at(530, 64, 0)), WarpPoint.TransmissionType.SPATIAL_MOTION);
        assertEquals(530, travel.center().field_1352);
    }

    @Test
    void spiritualHurtAcrossABlockingWallIsStopped() {
        TestWorld.Zombie inside = zombie(601);
        TestWorld.Zombie across = zombie(610);
        TestWorld.Zombie beside = zombie(602);
        // Across the ward at x 610, outside radius 5, the hurt is stopped; beside it at x 602,
        // both inside, it is not, and the energy drain across the wall is stopped too.
        assertTrue(hurt(inside, across).isFalse());
        assertFalse(hurt(inside, beside).isFalse());
        assertTrue(TensuraEntityEvents.ENERGY_DRAIN_EVENT.invoker().drain(inside, across, Changeable.of(null),
                Changeable.of(null), Changeable.of(5.0), Changeable.of(false)).isFalse());
    }

    /**
     * Returns the event result without applying anything, so callers can check isFalse to see
     * whether the barrier stopped the hurt.
     */
    private static dev.architectury.event.EventResult hurt(TestWorld.Zombie target, TestWorld.Zombie attacker) {
        return TensuraEntityEvents.SPIRITUAL_HURT_EVENT.invoker().hurt(target, attacker, 4F,
                Changeable.of(0F), Changeable.of(4F), Changeable.of(null));
    }

    @Test
    void aContainedEntityCanNeitherStrikeNorTeleport() {
        game.player.method_5808(700, 64, 0, 0, 0);
        game.player.method_6033(20);
        TestWorld.Zombie bound = zombie(702);
        // Terms are built with Seals.EVERYTHING, and castOn is expected to return null for this
        // cast.
        ContainmentService.Terms terms = new ContainmentService.Terms(10, 1, 1, 0, 0, false, false,
                ContainmentService.Seals.EVERYTHING, null);
        assertNull(ContainmentService.castOn(game.player, bound, terms));
        // The bound zombie's hit of 4 is refused and the player keeps the 20 set above.
        assertFalse(game.player.method_5643(damage("minecraft:mob_attack", bound), 4));
        assertEquals(20, game.player.method_6032());
        // A teleport to x 720 is blocked for the contained zombie.
        assertTrue(BarrierEventHandler.shouldBlockRawTeleport(bound, at(720, 64, 0)));
    }
}
