/*
 * Builds a snapshot of barrier, anchor and skill-bonus config values on the server and sends it to
 * the client as a named payload. snapshot() reads CustomBarriersConfig, AnchorBarriersConfig and
 * BarriersConfig and flattens most tunables into one string-to-double map, with many of them
 * scaled to percentages. It adds point tables, the set of usable modifiers and each modifier's
 * first required skill, filtered through CustomBarrierService skill checks. encode and decode,
 * joined in STREAM_CODEC, write and read the fields in one fixed order that both must share. The
 * accessors has, firstSkill and v return defaults instead of nulls for absent keys.
 */
package com.dravovik.network;

import com.dravovik.config.AnchorBarriersConfig;
import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.events.CustomBarrierService;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Server → client snapshot of the tunable config values the Barrier Guide
 * displays.
 */
public record GuideConfigPayload(Map<String, Double> values, int basePoints,
        int masteryBonusPoints, Map<String, Integer> skillPoints,
        Map<String, Integer> masteryPoints, Set<String> availableModifiers,
        Map<String, String> modifierSkills) implements class_8710 {

    /**
     * True only if the modifier was non-null, enabled and skill-available when the snapshot was
     * built; unknown ids give false.
     */
    public boolean has(String modifierId) {
        return availableModifiers.contains(modifierId);
    }

    /**
     * Returns the trimmed first required skill, or an empty string when the modifier is unknown or
     * listed no usable skill.
     */
    public String firstSkill(String modifierId) {
        return modifierSkills.getOrDefault(modifierId, "");
    }

    /**
     * Missing keys read as 0.0, so a value that snapshot() left out, such as a disallowed core or
     * an unavailable skill bonus, shows as zero instead of failing.
     */
    public double v(String key) {
        return values.getOrDefault(key, 0.0);
    }

    /**
     * Payload id in the dravovik namespace; method_56479 below returns this same instance.
     */
    public static final class_8710.class_9154<GuideConfigPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("dravovik", "guide_config"));

    /**
     * Pairs encode and decode; a field added to one must be added at the same position in the
     * other.
     */
    public static final class_9139<class_2540, GuideConfigPayload> STREAM_CODEC =
            class_9139.method_56437(GuideConfigPayload::encode, GuideConfigPayload::decode);

    /**
     * Reads the config singletons on every call, so the result reflects whatever values are loaded
     * at that moment. Fractions are multiplied by 100 for display; for example, a
     * regenReductionPerLevel of 0.05 becomes regenDownPct 5.0.
     */
    public static GuideConfigPayload snapshot() {
        CustomBarriersConfig cfg = CustomBarriersConfig.get();
        CustomBarriersConfig.Baseline b = cfg.baseline;
        CustomBarriersConfig.Uniques u = cfg.uniques;
        Map<String, Double> v = new LinkedHashMap<>();

        // General barrier scaling
        v.put("integrityBonusPct", cfg.integrity.healthBonusPerLevel * 100);
        // Integer settings are widened to double so every value fits the single map type.
        v.put("integrityMaxLevel", (double) cfg.integrity.maxLevel);
        v.put("acquisitionMagicsMastered", (double) cfg.acquisitionMagicsMastered);

        // Shared
        v.put("clashDamage", u.clash.damageBase);
        v.put("clashInterval", u.clash.intervalSeconds);
        v.put("clashPerLevelPct", u.clash.damagePerLevel * 100);
        v.put("clashSelfPct", u.clash.selfDamagePercentOfMax);
        v.put("regenDownPct", b.regenReductionPerLevel * 100);
        v.put("casterFactorPct", b.casterSuppressionFactor * 100);
        v.put("healDownPct", b.healReductionPerLevel * 100);
        v.put("drainPct", b.drainPercentPerLevel);
        v.put("drainInterval", b.drainIntervalSeconds);

        // Shared baseline
        v.put("oppressionPct", u.oppression.chancePerLevel * 100);
        v.put("oppressionInterval", u.oppression.intervalSeconds);
        v.put("oppressionDuration", u.oppression.durationSeconds);
        v.put("magicJamPct", b.magicJammingPerLevel * 100);
        v.put("multilayerCarryPct", cfg.baseline.multilayerCarryPercent * 100);

        // Magicule Efficiency (cost multiplier → % reduction)
        v.put("efficiencyPct", pctFromMultiplier(cfg, "magicule_efficiency"));

        v.put("arroganzAbsorbPct", u.arroganz.absorbChance * 100);
        v.put("arroganzScanPct", u.arroganz.scanChancePerLevel * 100);
        v.put("arroganzScanInterval", u.arroganz.scanIntervalSeconds);

        // Stored as how much more than 1, not as the ratio itself: an angelicCopyEpRatio of 1.5
        // gives 50.
        v.put("dominionCopyMorePct", (u.dominion.angelicCopyEpRatio - 1.0) * 100);
        v.put("dominionResistX", u.dominion.angelicResistEpRatio);
        v.put("dominionAllyPct", u.dominion.allyEpRatio * 100);

        v.put("domainChantPct", u.domain.chantSpeedBonus * 100);

        // Battlefield
        v.put("battlefieldStatPct", u.battlefield.statBoost * 100);
        v.put("battlefieldDodgePct", u.battlefield.dodgeChance);
        v.put("battlefieldDodgeNegatePct", u.battlefield.dodgeNegateChance);

        v.put("embracingDrainPct", u.embracingDrain.percent * 100);
        v.put("embracingDrainInterval", u.embracingDrain.intervalSeconds);
        v.put("embracingDrainHold", u.embracingDrain.holdSeconds);
        v.put("embracingDrainThresholdPct", u.embracingDrain.blessThreshold * 100);
        v.put("embracingDrainBlessChancePct", u.embracingDrain.blessChance * 100);
        v.put("embracingDrainBlessInterval", u.embracingDrain.blessIntervalSeconds);

        v.put("enrageChancePct", u.enrage.chancePerEnemy * 100);
        v.put("enrageInterval", u.enrage.intervalSeconds);
        v.put("enrageDuration", u.enrage.durationSeconds);
        v.put("enrageOwnerMaxLevel", (double) u.enrage.ownerMaxLevel);
        v.put("enrageInflictInterval", u.enrage.inflictIntervalSeconds);
        v.put("enrageInflictMaxLevel", (double) u.enrage.inflictMaxLevel);

        // Deep Sleep
        v.put("deepSleepSpiritualDamage", u.deepSleep.spiritualDamage);
        v.put("deepSleepChantPct", u.deepSleep.chantSpeedFactor * 100);
        v.put("deepSleepDrowsinessLevel", (double) u.deepSleep.drowsinessLevel);

        // Nuclear Bomb
        v.put("nuclearBombRadius", (double) u.nuclearBomb.baseRadius);
        v.put("nuclearBombDamage", u.nuclearBomb.baseDamage);
        v.put("nuclearBombRadiusPerCharge", u.nuclearBomb.radiusPerCharge);
        v.put("nuclearBombDamagePerCharge", u.nuclearBomb.damagePerCharge);
        v.put("nuclearBombMaxCharge", (double) u.nuclearBomb.maxCharge);
        v.put("nuclearBombChargeSeconds", u.nuclearBomb.chargeIntervalSeconds);
        v.put("nuclearBombBelowPct", u.nuclearBomb.chargeBelowHealth * 100);
        v.put("nuclearBombMatters", (double) u.nuclearBomb.requiredMatters);

        // Last Chance
        v.put("lastChanceRevivePct", u.lastChance.reviveHealthPercent * 100);
        v.put("lastChanceEnergyPct", u.lastChance.reviveEnergyPercent * 100);
        // Seconds are converted to minutes, so 300 gives 5.0.
        v.put("lastChanceCooldownMinutes", u.lastChance.cooldownSeconds / 60.0);
        v.put("lastChanceInvulnSeconds", u.lastChance.invulnerabilitySeconds);
        v.put("lastChanceRallyThresholdPct", u.lastChance.rallyHealthThreshold * 100);
        v.put("lastChanceRallyStrength", (double) u.lastChance.rallyStrengthLevel);
        v.put("lastChanceRallyAttackSpeed", u.lastChance.rallyAttackSpeed);
        v.put("lastChanceRallyMoveSpeed", u.lastChance.rallyMoveSpeed);
        v.put("lastChanceRallySwimSpeed", u.lastChance.rallySwimSpeed);

        // Indestructible Wall
        v.put("indestructibleWallHpPct", (healthX(cfg, "indestructible_wall", 1.25) - 1.0) * 100);
        v.put("indestructibleWallRedirectPct", u.indestructibleWall.redirectFraction * 100);
        v.put("indestructibleWallArmor", u.indestructibleWall.armor);
        v.put("indestructibleWallKnockback", u.indestructibleWall.knockbackResist);

        v.put("takeoverDrainChancePct", u.takeover.drainChance * 100);
        v.put("takeoverDrainPct", u.takeover.drainPercent * 100);
        v.put("takeoverPlunderChancePct", u.takeover.plunderChance * 100);
        v.put("takeoverPlunderCooldown", u.takeover.plunderCooldownSeconds);
        v.put("takeoverPlunderEpX", u.takeover.plunderEpRatio);
        v.put("takeoverSummonEpX", u.takeover.summonEpRatio);

        // Reflector
        v.put("reflectorMeleePct", u.reflector.meleeReturnFraction * 100);
        v.put("reflectorDamageX", u.reflector.projectileDamageMultiplier);
        v.put("reflectorSpeedX", u.reflector.projectileSpeedMultiplier);
        // Sent as the raw multiplier times 100, not as the increase over 1; with the fallback of
        // one third this is about 33.3.
        v.put("reflectorHpPct", healthX(cfg, "reflector", 1.0 / 3) * 100);

        // Acceleration
        v.put("accelCritCooldown", u.acceleration.critCooldownSeconds);
        v.put("accelSpeedPerBoost", u.acceleration.speedPerBoost);
        // A per-boost projectile multiplier of 1.1 is shown as a 10 percent increase.
        v.put("accelProjectilePctPerBoost", (u.acceleration.projectileSpeedPerBoost - 1.0) * 100);
        v.put("accelMaxBoost", (double) u.acceleration.maxBoost);
        v.put("accelAuraStartBoost", (double) u.acceleration.auraStartBoost);
        v.put("accelAuraRadius", u.acceleration.auraRadius);
        v.put("accelAuraRadiusPerBoost", u.acceleration.auraRadiusPerBoost);
        v.put("accelAuraDamage", u.acceleration.auraDamage);
        v.put("accelAuraInterval", u.acceleration.auraIntervalSeconds);
        v.put("accelOverheatRadius", u.acceleration.overheatRadius);
        v.put("accelOverheatDamage", u.acceleration.overheatDamage);
        v.put("accelDecaySeconds", u.acceleration.decaySeconds);

        // Family Bond
        v.put("familyBondMaxAllies", (double) u.familyBond.maxAllies);
        v.put("familyBondFloorPct", u.familyBond.allyFloorPercent * 100);

        // Full Counter
        v.put("fullCounterHoldSeconds", u.fullCounter.holdSeconds);
        v.put("fullCounterMultiplier", u.fullCounter.damageMultiplier);

        // Anchor
        AnchorBarriersConfig a = AnchorBarriersConfig.get();
        v.put("anchorEnabled", a.enabled ? 1.0 : 0.0);
        // Covers tier indices 0 through 4 inclusive, so five tiers each add four keys with names
        // like anchorTier2Radius.
        for (int tierIndex = 0; tierIndex <= 4; tierIndex++) {
            AnchorBarriersConfig.Tier tier = a.tier(tierIndex);
            v.put("anchorTier" + tierIndex + "Radius", tier.maxRadius);
            v.put("anchorTier" + tierIndex + "Hp", a.tierHealthMultiplier(tierIndex));
            v.put("anchorTier" + tierIndex + "Fuel", a.tierUpkeepMultiplier(tierIndex));
            v.put("anchorTier" + tierIndex + "Cores", (double) tier.coreSlots);
        }
        for (String shape : a.shapes) {
            int tier = a.shapeTier(shape);
            // Shapes whose tier lookup is negative get no key, so v() on the client reads them as
            // 0.
            if (tier >= 0) v.put("anchorShapeTier." + shape, (double) tier);
        }

        // Enhancement modifiers
        CustomBarriersConfig.Uniques.Enlarge en = cfg.uniques.enlarge;
        v.put("enlargeSizeMult", en.maxRadiusMultiplier);
        v.put("berserkSizeMult", cfg.uniques.berserk.maxRadiusMultiplier);
        v.put("berserkFirePct", cfg.uniques.berserk.fireBonus * 100);
        v.put("berserkIgniteSeconds", cfg.uniques.berserk.igniteSeconds);
        v.put("berserkerHpPerStepPct", cfg.uniques.berserker.bonusPerThreshold * 100);
        // Sends how many thresholds there are, not their values.
        v.put("berserkerSteps", (double) cfg.uniques.berserker.thresholds.size());
        v.put("royalBeastBattlewillPct", cfg.uniques.royalBeast.battlewillMultiplier * 100);
        v.put("royalBeastTransformedPct", cfg.uniques.royalBeast.battlewillMultiplierTransformed * 100);
        v.put("survivorDelay", cfg.uniques.survivor.healDelaySeconds);
        v.put("survivorHealPct", cfg.uniques.survivor.healPercentPerSecond * 100);
        v.put("survivorSoakPct", cfg.uniques.survivor.damageReduction * 100);
        v.put("envyMinPct", cfg.uniques.envy.minStealPercent * 100);
        v.put("envyMaxPct", cfg.uniques.envy.maxStealPercent * 100);
        v.put("envyInterval", cfg.uniques.envy.intervalSeconds);
        v.put("prideCopyPct", cfg.uniques.pride.copyChance * 100);
        v.put("prideCooldown", cfg.uniques.pride.cooldownSeconds);
        v.put("travelerCarry", cfg.uniques.traveler.maxCarryDistance);
        v.put("soulConsumeEpPct", cfg.uniques.soulConsume.maxTargetEpMultiplier * 100);
        v.put("soulConsumeSpiritualX", cfg.uniques.soulConsume.spiritualRaceMultiplier);
        v.put("murdererDeathEpX", cfg.uniques.murderer.deathPreventionEpMultiplier);
        v.put("cubeMaxExtent", (double) cfg.baseline.maxCubeExtent);
        v.put("cubeHealthX", BarriersConfig.get().cubeHealthFactor);
        v.put("structuralIntegrityPct", cfg.baseline.structuralIntegrityPerLevel * 100);
        v.put("thornsDamage", cfg.uniques.thorns.damagePerLevel);
        v.put("thornsInterval", cfg.uniques.thorns.intervalSeconds);
        v.put("elementalResistPct", cfg.uniques.elementalResistance.reduction * 100);
        v.put("shatterAnimTicks", (double) BarriersConfig.get().shatterAnimTicks);
        v.put("formAnimTicks", (double) BarriersConfig.get().formAnimationTicks());
        v.put("dispelAnimTicks", (double) BarriersConfig.get().dispelAnimationTicks());
        v.put("enlargePenaltyPct", en.sizePenaltyReduction * 100);
        CustomBarriersConfig.Uniques.SoulConsume sc = cfg.uniques.soulConsume;
        v.put("soulInterval", sc.intervalSeconds);
        v.put("soulPercent", sc.spiritualPercent * 100);
        CustomBarriersConfig.Uniques.Murderer mu = cfg.uniques.murderer;
        v.put("necrosisPct", mu.infiniteRegenReduction * 100);
        v.put("removeResistPct", mu.resistanceEpMargin * 100);
        v.put("removeNullPct", mu.nullificationEpMargin * 100);

        v.put("anchorMinRadius", a.minRadius);
        v.put("anchorMaxRadius", a.largestTierRadius());
        // Cores that are null or not allowed are left out entirely, so none of their core.<id>.*
        // keys exist.
        for (Map.Entry<String, AnchorBarriersConfig.Core> core : a.cores.entrySet()) {
            AnchorBarriersConfig.Core c = core.getValue();
            if (c == null || !c.allowed) continue;
            String cp = "core." + core.getKey() + ".";
            v.put(cp + "integrity", c.integrityMultiplier);
            // A fuel multiplier of zero or below is sent as 1.0.
            v.put(cp + "fuel", c.fuelMultiplier > 0 ? c.fuelMultiplier : 1.0);
            v.put(cp + "regen", c.magiculeRegenMultiplier);
            // Packs six booleans into the bits 1, 2, 4, 8, 16 and 32 of one double; a core with
            // only freeSpiritForm and grantFlight gives 5.
            v.put(cp + "flags", (double) ((c.freeSpiritForm ? 1 : 0) | (c.preventFlight ? 2 : 0)
                    | (c.grantFlight ? 4 : 0) | (c.preventWarp ? 8 : 0) | (c.shrinkTall ? 16 : 0)
                    | (c.flameField ? 32 : 0)));
        }

        // A skill bonus is emitted only when its key names a skill that CustomBarrierService
        // reports as available; the key is trimmed inside the emitted prefix.
        if (cfg.skillBonuses != null) {
            for (var e : cfg.skillBonuses.entrySet()) {
                CustomBarriersConfig.SkillBonus b2 = e.getValue();
                if (b2 == null || !CustomBarrierService.anyRequiredSkillAvailable(List.of(e.getKey()))) continue;
                String sp = "bonus." + e.getKey().trim() + ".";
                v.put(sp + "health", b2.healthBonus * 100);
                v.put(sp + "cost", b2.costReduction * 100);
                v.put(sp + "masteredHealth", b2.masteredHealthBonus * 100);
                v.put(sp + "masteredCost", b2.masteredCostReduction * 100);
                v.put(sp + "cooldown", b2.cooldownMultiplier);
                v.put(sp + "points", (double) b2.masteredBonusPoints);
            }
        }
        // The barrier_arts bonus supplies masteryBonusPoints; an absent entry or a negative value
        // yields 0.
        var arts = cfg.skillBonuses == null ? null
                : cfg.skillBonuses.get("dravovik:barrier_arts");
        return new GuideConfigPayload(v, cfg.basePoints,
                arts == null ? 0 : Math.max(0, arts.masteredBonusPoints),
                availablePointSkills(cfg), availableMasterySkills(cfg),
                availableModifiers(cfg), modifierSkills(cfg));
    }

    /**
     * Keeps config order through the LinkedHashSet; a modifier is listed only when it is non-null,
     * enabled and has at least one available required skill.
     */
    private static java.util.Set<String> availableModifiers(CustomBarriersConfig cfg) {
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        for (var e : cfg.modifiers.entrySet()) {
            CustomBarriersConfig.Modifier modifier = e.getValue();
            if (modifier != null && modifier.enabled
                    && CustomBarrierService.anyRequiredSkillAvailable(modifier.requiredSkills)) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    /**
     * Unlike availableModifiers, this checks neither enabled nor skill availability; it records
     * the trimmed first required skill and skips null or blank ones.
     */
    private static Map<String, String> modifierSkills(CustomBarriersConfig cfg) {
        Map<String, String> out = new LinkedHashMap<>();
        for (var e : cfg.modifiers.entrySet()) {
            CustomBarriersConfig.Modifier modifier = e.getValue();
            if (modifier == null || modifier.requiredSkills == null || modifier.requiredSkills.isEmpty()) continue;
            String skill = modifier.requiredSkills.get(0);
            if (skill != null && !skill.isBlank()) out.put(e.getKey(), skill.trim());
        }
        return out;
    }

    /**
     * Only bonuses with a positive masteredBonusPoints are included, so entries worth zero points
     * are not sent.
     */
    private static Map<String, Integer> availableMasterySkills(CustomBarriersConfig cfg) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (cfg.skillBonuses == null) return out;
        for (var e : cfg.skillBonuses.entrySet()) {
            var bonus = e.getValue();
            if (bonus != null && bonus.masteredBonusPoints > 0 && CustomBarrierService.anyRequiredSkillAvailable(List.of(e.getKey()))) {
                out.put(e.getKey(), bonus.masteredBonusPoints);
            }
        }
        return out;
    }

    /**
     * Filters the configured point values skill by skill through skillAvailable and keeps their
     * config order.
     */
    private static Map<String, Integer> availablePointSkills(CustomBarriersConfig cfg) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (var e : cfg.skillPoints.entrySet()) {
            if (CustomBarrierService.skillAvailable(e.getKey())) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /** {@code (1 - costMultiplier) * 100}, or 5 when the modifier is absent. */
    private static double pctFromMultiplier(CustomBarriersConfig cfg, String modId) {
        // With a magiculeCostMultiplier of 0.9 this gives 10.
        CustomBarriersConfig.Modifier m = cfg.modifiers.get(modId);
        return m == null ? 5.0 : (1.0 - m.magiculeCostMultiplier) * 100;
    }

    /**
     * Returns the modifier's raw healthMultiplier or the caller's fallback; for
     * indestructible_wall, the 1.25 fallback becomes a 25 percent bonus after the caller subtracts
     * 1.
     */
    private static double healthX(CustomBarriersConfig cfg, String modId, double fallback) {
        CustomBarriersConfig.Modifier m = cfg.modifiers.get(modId);
        return m == null ? fallback : m.healthMultiplier;
    }

    /**
     * Writes the sections in this order: values, basePoints, masteryBonusPoints, masteryPoints,
     * skillPoints, availableModifiers, modifierSkills. Each map or set is preceded by its size so
     * decode knows how many entries follow.
     */
    private static void encode(class_2540 buf, GuideConfigPayload p) {
        buf.method_10804(p.values.size());
        for (Map.Entry<String, Double> e : p.values.entrySet()) {
            buf.method_10814(e.getKey());
            buf.method_52940(e.getValue());
        }
        buf.method_10804(p.basePoints);
        buf.method_10804(p.masteryBonusPoints);
        buf.method_10804(p.masteryPoints.size());
        for (var e : p.masteryPoints.entrySet()) {
            buf.method_10814(e.getKey());
            buf.method_10804(e.getValue());
        }
        buf.method_10804(p.skillPoints.size());
        for (var e : p.skillPoints.entrySet()) {
            buf.method_10814(e.getKey());
            buf.method_10804(e.getValue());
        }
        buf.method_10804(p.availableModifiers.size());
        for (String modifier : p.availableModifiers) buf.method_10814(modifier);
        buf.method_10804(p.modifierSkills.size());
        for (var e : p.modifierSkills.entrySet()) {
            buf.method_10814(e.getKey());
            buf.method_10814(e.getValue());
        }
    }

    /**
     * Reads in the same order encode writes, so masteryPoints comes off the buffer before
     * skillPoints.
     */
    private static GuideConfigPayload decode(class_2540 buf) {
        int n = buf.method_10816();
        Map<String, Double> v = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String key = buf.method_19772();
            double value = buf.readDouble();
            // Every entry is still read from the buffer so the later fields line up, but only the
            // first 1024 are kept.
            if (i < 1024) v.put(key, value);
        }
        int basePoints = buf.method_10816();
        int masteryBonusPoints = buf.method_10816();
        // The counts for mastery points, modifiers and modifier skills are clamped to at most 256
        // entries.
        int mastery = Math.min(256, buf.method_10816());
        Map<String, Integer> masteryPoints = new LinkedHashMap<>();
        for (int i = 0; i < mastery; i++) masteryPoints.put(buf.method_19772(), buf.method_10816());
        int skillCount = buf.method_10816();
        Map<String, Integer> skillPoints = new LinkedHashMap<>();
        for (int i = 0; i < skillCount; i++) skillPoints.put(buf.method_19772(), buf.method_10816());
        int modifierCount = Math.min(256, buf.method_10816());
        java.util.Set<String> availableModifiers = new java.util.LinkedHashSet<>();
        for (int i = 0; i < modifierCount; i++) availableModifiers.add(buf.method_19772());
        int modifierSkillCount = Math.min(256, buf.method_10816());
        Map<String, String> modifierSkills = new LinkedHashMap<>();
        for (int i = 0; i < modifierSkillCount; i++) modifierSkills.put(buf.method_19772(), buf.method_19772());
        // Arguments follow the record's component order, which swaps the two point maps relative
        // to their wire order.
        return new GuideConfigPayload(v, basePoints, masteryBonusPoints, skillPoints, masteryPoints,
                availableModifiers, modifierSkills);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
