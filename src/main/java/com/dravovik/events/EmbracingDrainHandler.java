package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.util.BarrierPerf;

import io.github.manasmods.tensura.ability.skill.unique.LustSkill;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Embracing drain</b> — for barriers whose type has embracingDrain set. Every drain interval, each contained
 * entity loses a percentage of its EP to the owner and is held with the Lust embracement. Every bless interval,
 * captives low on magicule or aura may, by chance, receive the Lust skill's death blessing from the owner
 * ({@link LustSkill} config).
 *
 * <b>Rule</b> — Only barrier types with embracingDrain = true.
 */
public final class EmbracingDrainHandler {
    private EmbracingDrainHandler() {}

    private static int tickCounter = 0;

    public static void onServerTick(MinecraftServer server) {
        long perfT0 = com.dravovik.util.BarrierPerf.begin();
        try { perfTimedTick(server); } finally { com.dravovik.util.BarrierPerf.end("embracing_drain", perfT0); }
    }

    private static void perfTimedTick(MinecraftServer server) {
        var base = CustomBarriersConfig.get().baseline;
        tickCounter++;
        // The drain and bless cadences are separate. On ticks that are multiples of both, both run
        // in the same pass.
        boolean drainNow = tickCounter % UniqueFieldSupport.ticks(CustomBarriersConfig.get().uniques.embracingDrain.intervalSeconds) == 0;
        boolean blessNow = tickCounter % UniqueFieldSupport.ticks(CustomBarriersConfig.get().uniques.embracingDrain.blessIntervalSeconds) == 0;
        if (!drainNow && !blessNow) return;
        for (class_3218 level : server.method_3738()) {
            for (Barrier barrier : BarrierManager.in(level)) {
                if (BarrierManager.isFading(barrier)) continue;
                BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
                if (type == null || !type.embracingDrain) continue;
                // The owner may be null. Draining still runs with a null owner, but blessing needs
                // one.
                class_1309 owner = UniqueFieldSupport.ownerIn(level, barrier);
                for (class_1309 captive : UniqueFieldSupport.occupants(level, barrier)) {
                    if (!BarrierFilters.matchesContainment(barrier, type, captive)) continue;
                    // The hold is applied only after a successful drain. If holdSeconds is shorter
                    // than the drain interval, the hold lapses between drains.
                    if (drainNow && drain(level, captive, owner, base)) hold(captive, base);
                    if (blessNow && owner != null && lowOnEnergy(captive, base)
                            && captive.method_59922().method_43058() < CustomBarriersConfig.get().uniques.embracingDrain.blessChance) {
                        deathBlessing(level, owner, captive, base);
                    }
                }
            }
        }
    }

    /** Re-apply the embracement hold on a drained captive. */
    private static void hold(class_1309 captive, CustomBarriersConfig.Baseline base) {
        captive.method_6092(new class_1293(
                TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT),
                UniqueFieldSupport.ticks(CustomBarriersConfig.get().uniques.embracingDrain.holdSeconds), 0, false, false, false));
    }

    /**
     * Drain one interval's percentage of the captive's EP towards the owner through
     * {@link EnergyHelper#drainEnergy}; returns whether anything was drained.
     */
    private static boolean drain(class_3218 level, class_1309 captive,
                              @Nullable class_1309 owner, CustomBarriersConfig.Baseline base) {
        // A negative percent is clamped to 0, and 0 turns the drain off with no particles or
        // sound.
        double percent = Math.max(0.0, CustomBarriersConfig.get().uniques.embracingDrain.percent);
        if (percent <= 0.0) return false;
        boolean drained = EnergyHelper.drainEnergy(
                captive, owner, percent, true,
                EnergyHelper.DrainType.EP,
                EnergyHelper.GainType.NORMAL_EXCEED_MAX);
        if (!drained) return false;
        // Drain cue: particles and a sound.
        level.method_14199(class_2398.field_23114,
                captive.method_23317(), captive.method_23318() + captive.method_17682() * 0.5, captive.method_23321(),
                6, 0.3, 0.4, 0.3, 0.01);
        level.method_43128(null, captive.method_23317(), captive.method_23318(), captive.method_23321(),
                class_3417.field_23060.comp_349(), class_3419.field_15248, 0.6f, 0.7f);
        return true;
    }

    /**
     * Whether the captive's magicule or aura is at or below {@code blessThreshold} of its maximum.
     * An element with no maximum does not count.
     */
    private static boolean lowOnEnergy(class_1309 captive, CustomBarriersConfig.Baseline base) {
        IExistence existence = TensuraStorages.getExistenceFrom(captive);
        if (existence == null) return false;
        // With blessThreshold 0.2 and a max magicule of 1000, a captive qualifies at 200 magicule
        // or less. A low aura pool alone is also enough.
        double share = Math.max(0.0, CustomBarriersConfig.get().uniques.embracingDrain.blessThreshold);
        double maxMagicule = EnergyHelper.getMaxMagicule(captive);
        double maxAura = EnergyHelper.getMaxAura(captive);
        // A pool with a max of 0 is ignored. Otherwise 0 <= 0 would make every such captive
        // eligible.
        return (maxMagicule > 0 && existence.getMagicule() <= maxMagicule * share)
                || (maxAura > 0 && existence.getAura() <= maxAura * share);
    }

    /* ---------- death blessing ---------- */

    /** Apply the death blessing, tiered by the target's EP relative to the owner's max EP ({@link LustSkill} config). */
    private static void deathBlessing(class_3218 level, class_1309 owner, class_1309 target,
                                   CustomBarriersConfig.Baseline base) {
        UniqueSkillConfig.Lust config = LustSkill.CONFIG;
        double ownerMaxEP = EnergyHelper.getMaxEP(owner);
        // Stops before dividing by a zero or negative max EP.
        if (ownerMaxEP <= 0.0) return;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence == null) return;
        double targetEP = existence.getEP();
        // A target with 300 EP against an owner max of 1000 gives a ratio of 0.3.
        double difference = targetEP / ownerMaxEP;

        // Movement interference on the target.
        target.method_37222(new class_1293(
                TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                UniqueFieldSupport.ticks(CustomBarriersConfig.get().uniques.embracingDrain.blessInterferenceSeconds),
                Math.max(0, config.blessInterference - 1), false, false, false), owner);

        // Three tiers by EP ratio, each with its own damage and restore share.
        class_1282 source = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.DEATH_BLESS, owner);
        boolean struck;
        double restore;
        boolean drainBack;
        // Tiers are checked in order, so blessEP <= blessHalfEP <= blessMinimalEP is assumed. If
        // that order breaks, a later tier can never be reached.
        if (difference <= config.blessEP) {
            // Weakest tier: the strongest strike.
            struck = target.method_5643(source, target.method_6063()
                    * (float) Math.max(0.0, CustomBarriersConfig.get().uniques.embracingDrain.blessKillDamage));
            restore = config.blessFullRestore;
            drainBack = false; // grant directly, do not drain
        } else if (difference <= config.blessHalfEP) {
            struck = target.method_5643(source, target.method_6063() * config.blessHalfDamage);
            restore = config.blessHalfRestore;
            drainBack = true;
        } else if (difference <= config.blessMinimalEP) {
            struck = target.method_5643(source, target.method_6063() * config.blessMinimalDamage);
            restore = config.blessMinimalRestore;
            drainBack = true;
        } else {
            // Too strong for any tier.
            return;
        }
        // The cue plays even if the damage is then blocked.
        blessingVisuals(level, target);
        if (!struck) return; // the damage did not land
        // A dead target tagged NO_EP_PLUNDER yields nothing.
        if (!target.method_5805() && target.method_5864().method_20210(TensuraEntityTags.NO_EP_PLUNDER)) return;
        // Uses the EP read before the strike. Target EP 1000 with restore 0.5 gives 500. A
        // blessMPHeal of 0.6 then splits that into 300 magicule and 200 aura.
        double epGain = targetEP * restore;
        if (epGain <= 0.0) return;
        double toMagicule = epGain * config.blessMPHeal; // magicule share, the rest goes to aura
        double toAura = epGain * (1.0F - config.blessMPHeal);
        // The lighter tiers take energy out of the target. The weakest tier creates energy for the
        // owner without reducing the target.
        if (drainBack) {
            // Lighter tiers: take the energy from the target.
            EnergyHelper.drainEnergy(target, owner, toMagicule, false,
                    EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
            EnergyHelper.drainEnergy(target, owner, toAura, false,
                    EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NORMAL);
        } else {
            // Weakest tier: the owner gains the energy directly.
            EnergyHelper.gainMagicule(owner, toMagicule, EnergyHelper.GainType.NORMAL);
            EnergyHelper.gainAura(owner, toAura, EnergyHelper.GainType.NORMAL);
        }
    }

    /** Death blessing cue: particles and a sound. */
    private static void blessingVisuals(class_3218 level, class_1309 target) {
        double y = target.method_23318() + target.method_17682() * 0.5;
        level.method_14199(class_2398.field_22246,
                target.method_23317(), y, target.method_23321(), 30, 0.5, 0.7, 0.5, 0.02);
        level.method_14199(class_2398.field_17909,
                target.method_23317(), y, target.method_23321(), 1, 0.0, 0.0, 0.0, 0.0);
        level.method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(),
                class_3417.field_38830, class_3419.field_15248, 1.0f, 1.2f);
    }
}
