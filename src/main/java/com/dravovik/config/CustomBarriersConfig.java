/*
 * Holds the barrier system's balance settings, persisted as JSON with Gson and served as one
 * cached instance. get() returns the cached config or calls load(), which is synchronized and
 * publishes its result to the volatile field. load() edits the raw JSON tree first, moving legacy
 * baseline keys into the uniques section. It then deserializes, replaces null sections with
 * defaults, applies the one-time shape-health rescale, merges in missing default rows and rewrites
 * the file when anything changed, before handing off to ConfigVersioning.upgrade. A missing file
 * is created from defaults; an unreadable one leaves the file as is and uses a fresh config in
 * memory.
 */
package com.dravovik.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dravovik.DravoVik;
import com.dravovik.platform.Platforms;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Data-driven balance for the barrier system, persisted as custom_barriers.json.
 * Holds the issue costs, radius/cost formulas, structural integrity and magicule
 * upkeep, the effect modifiers, and the per-unique-skill tuning blocks.
 */
public class CustomBarriersConfig {
    /**
     * Before a rewrite, load() compares this with ConfigVersioning.CURRENT and asks
     * ConfigVersioning to back up the file when they differ. At the end of load() the field is
     * replaced by whatever ConfigVersioning.upgrade returns.
     */
    public String configVersion = "3.0.0";

    // One-time baseline rebalance flags (set once applied so they never re-trigger).
    public boolean healthDoubled = false;
    /**
     * rebalanceOnce() returns early only when both flags are true, and it sets both before
     * scaling. A newly created file gets both set in load(), so its default shape health is not
     * scaled again on the next load.
     */
    public boolean healthRescaled = false;
    /** When false, barriers are disabled on this server. */
    public boolean enabled = true;
    public boolean grantSkillOnJoin = false;
    /**
     * Default map has two entries, both true; load() puts this default back only when the file's
     * value is null, and a file map is otherwise used as given with no per-key merge.
     */
    public Map<String, Boolean> acquisitionSkills = defaultAcquisition();
    public int acquisitionMagicsMastered = 4;
    /**
     * Restored to the default list by load() only when the file value is null; an empty list from
     * the file is kept as is.
     */
    public List<String> acquisitionMagics = defaultAcquisitionMagics();
    /** Issue points every player gets for free. */
    public int basePoints = 3;
    /** Issue points granted per held skill, keyed by skill id. */
    public Map<String, Integer> skillPoints = defaultSkillPoints();
    /** Per-shape cast cost / integrity, keyed by shape id (sphere, hexagon, ...). */
    public Map<String, Shape> shapes = defaultShapes();
    /**
     * Replaced by a fresh Integrity in load() when the file sets it to null.
     */
    public Integrity integrity = new Integrity();
    public double cooldownSecondsPerPoint = 0.2;

    /**
     * A barrier shape. Each carries its own base integrity, magicule cast cost and
     * required skills.
     */
    public static class Shape {
        /**
         * rebalanceOnce() multiplies this by its factor only when it is above zero, so a zero or
         * negative value is left untouched.
         */
        public double baseHealth = 500;
        public double magiculeCastCost = 15000;
        /**
         * Kept as a mutable ArrayList; load() replaces a null list with an empty one for every
         * shape, so callers can iterate it without a null check.
         */
        public List<String> requiredSkills = new ArrayList<>();
        public boolean requireMastery = false;

        /**
         * Gson builds instances through this no-arg constructor, so every key a file leaves out
         * keeps the field initializer above; only an explicit JSON null clears a field.
         */
        public Shape() {}
        /**
         * Used only by defaultShapes(). The varargs are copied from List.of into an ArrayList so
         * the list can still be changed later; List.of rejects null elements. With no skills
         * passed, the list is empty.
         */
        Shape(double baseHealth, double castCost, String... skills) {
            this.baseHealth = baseHealth;
            this.magiculeCastCost = castCost;
            this.requiredSkills = new ArrayList<>(List.of(skills));
        }
    }

    /** Per-modifier issue costs, max level, cast-cost multiplier and health multiplier. */
    public Map<String, Modifier> modifiers = defaultModifiers();
    /**
     * Replaced by a fresh Baseline in load() when the file sets it to null; load() then fills in
     * its two nullable lists.
     */
    public Baseline baseline = new Baseline();
    /**
     * May come back null from a file; load() creates a new Uniques in that case and then runs
     * fillUniqueDefaults on it.
     */
    public Uniques uniques = new Uniques();
    /** Per-barrier-skill bonuses, keyed by skill id. */
    public Map<String, SkillBonus> skillBonuses = defaultSkillBonuses();

    /**
     * Per-barrier-skill (by skill id) bonuses. The mastered values apply once that
     * specific skill is mastered.
     */
    public static class SkillBonus {
        /**
         * Together with costReduction, these are the values before mastery; the mastered pair
         * applies once the skill is mastered.
         */
        public double healthBonus = 0.0;
        public double costReduction = 0.0;
        /**
         * When load() turns a standalone "mastery" block into the barrier_arts row, the block's
         * healthBonus lands here and its costReduction in the next field.
         */
        public double masteredHealthBonus = 0.0;
        public double masteredCostReduction = 0.0;
        /** Multiplier applied to this skill's cast cooldown. */
        public double cooldownMultiplier = 1.0;
        /**
         * Filled from the "bonusPoints" key, default 3, when load() converts a legacy "mastery"
         * block.
         */
        public int masteredBonusPoints = 0;

        /**
         * No-arg constructor for Gson; a row that omits keys falls back to zero bonuses and a
         * cooldown multiplier of 1.0.
         */
        public SkillBonus() {}
        /**
         * Argument order is health, cost, mastered health, mastered cost, cooldown multiplier,
         * mastered points. Example: new SkillBonus(0.20, 0.05, 0.40, 0.10, 0.5, 3) gives
         * barrier_master a 20% health bonus, rising to 40% once mastered.
         */
        private SkillBonus(double healthBonus, double costReduction,
                           double masteredHealthBonus, double masteredCostReduction,
                           double cooldownMultiplier, int masteredBonusPoints) {
            this.healthBonus = healthBonus;
            this.costReduction = costReduction;
            this.masteredHealthBonus = masteredHealthBonus;
            this.masteredCostReduction = masteredCostReduction;
            this.cooldownMultiplier = cooldownMultiplier;
            this.masteredBonusPoints = masteredBonusPoints;
        }
    }

    /** Modifiers that no longer exist; their blocks are stripped from loaded configs. */
    private static final List<String> RETIRED_MODIFIERS = List.of("fighter");

    /**
     * A LinkedHashMap keeps insertion order, so a written file lists the rows in this order.
     * load() merges these rows with putIfAbsent, so any row already in the file keeps its values;
     * only ids the file lacks are added.
     */
    private static Map<String, SkillBonus> defaultSkillBonuses() {
        Map<String, SkillBonus> m = new LinkedHashMap<>();
        // Rows with four zero bonuses and a 1.0 multiplier only grant masteredBonusPoints: 1 for
        // the basic barrier skills, 2 for the mid tier.
        m.put("tensura:barrier",                    new SkillBonus(0, 0, 0, 0, 1.0, 1));
        m.put("tensura:magic_wall",                 new SkillBonus(0, 0, 0, 0, 1.0, 1));
        m.put("tensura:aura_shield",                new SkillBonus(0, 0, 0, 0, 1.0, 1));
        m.put("tensura:magic_barrier",              new SkillBonus(0, 0, 0, 0, 1.0, 1));
        m.put("tensura:ranged_barrier",             new SkillBonus(0, 0, 0, 0, 1.0, 1));
        m.put("tensura:multilayer_barrier",         new SkillBonus(0, 0, 0, 0, 1.0, 1));
        m.put("dravovik:spatial_bind",       new SkillBonus(0, 0, 0, 0, 1.0, 1));
        m.put("dravovik:defensive_wall",     new SkillBonus(0, 0, 0, 0, 1.0, 1));
        m.put("dravovik:simple_barrier",     new SkillBonus(0, 0, 0, 0, 1.0, 1));
        m.put("dravovik:invasion",           new SkillBonus(0, 0, 0, 0, 1.0, 1));
        m.put("dravovik:black_casing",       new SkillBonus(0, 0, 0, 0, 1.0, 1));
        m.put("dravovik:barrier_dispel",     new SkillBonus(0, 0, 0, 0, 1.0, 2));
        m.put("dravovik:barrier_formation",  new SkillBonus(0, 0, 0, 0, 1.0, 2));
        m.put("tensura:reinforced_barrier",         new SkillBonus(0, 0, 0, 0, 1.0, 2));
        m.put("tensura:anti_magic_area",            new SkillBonus(0, 0, 0, 0, 1.0, 2));
        m.put("tensura:anti_shock_area",            new SkillBonus(0, 0, 0, 0, 1.0, 2));
        // barrier_arts gets bonuses only once mastered (0.15 health, 0.15 cost). The mastery
        // migration in load() adds a barrier_arts row only when the file does not already have
        // one.
        m.put("dravovik:barrier_arts",       new SkillBonus(0, 0, 0.15, 0.15, 1.0, 2));
        m.put("tensura:guardian",                   new SkillBonus(0.05, 0.05, 0.10, 0.10, 1.0, 2));
        m.put("dravovik:barrier_master",     new SkillBonus(0.20, 0.05, 0.40, 0.10, 0.5, 3));
        m.put("tensura:infinity_prison",            new SkillBonus(0.10, 0.075, 0.20, 0.15, 1.0, 3));
        m.put("trnightmare:beelzebub",              new SkillBonus(0.075, 0.05, 0.15, 0.10, 1.0, 3));
        // The two uriel rows share the same values: 20%/15% before mastery, 35%/20% after, and 4
        // bonus points.
        m.put("trnightmare:uriel_lord_of_oath",     new SkillBonus(0.20, 0.15, 0.35, 0.20, 1.0, 4));
        m.put("trnightmare:uriel_lord_of_vow",      new SkillBonus(0.20, 0.15, 0.35, 0.20, 1.0, 4));
        m.put("trnightmare:yog_sothoth",            new SkillBonus(0.35, 0.25, 0.50, 0.30, 1.0, 4));
        return m;
    }
    /**
     * Replaced by a fresh BarrierMaster in load() when the file sets it to null.
     */
    public BarrierMaster barrierMaster = new BarrierMaster();

    /** The effects of holding Barrier Master. */
    public static class BarrierMaster {
        public boolean enabled = true;
        /**
         * Copied into an ArrayList so the default list stays mutable after loading.
         */
        public List<String> grantsSkills = new ArrayList<>(List.of(
                "dravovik:barrier_arts", "tensura:multilayer_barrier", "tensura:ranged_barrier"));
        /**
         * Each entry is a key of defaultModifiers(), so these names line up with the modifiers
         * map.
         */
        public List<String> freeModifiers = new ArrayList<>(List.of(
                "containment", "block_entry", "projectile_shield", "spatial_lock", "distortion_field"));
        public boolean freeShapes = true;
        public double levelCapBonus = 0.5;
        public int levelCapThreshold = 3;
    }
    /** Schema version; configs without it (or older) are flagged as rebalanced on load. */
    public int formatVersion = 2;

    /**
     * Same value as the formatVersion field default. load() checks the raw JSON for the key
     * instead of using the deserialized value, because a missing key would otherwise read as 2.
     */
    private static final int FORMAT_VERSION = 2;

    /**
     * Replaced by a fresh AdminBarrier in load() when the file sets it to null.
     */
    public AdminBarrier admin = new AdminBarrier();

    /** Settings for admin-created barriers. */
    public static class AdminBarrier {
        public boolean enabled = true;
        public int permissionLevel = 2;
        /**
         * Together with minRadius and defaultRadius, this bounds admin barriers separately from
         * the Baseline radius limits (4 to 64, default 8).
         */
        public double maxRadius = 200;
        public double minRadius = 2;
        public double defaultRadius = 32;
        public boolean allowMultipleUniques = true;
        public boolean ignoreNoBarrierZones = true;
        public boolean ignoreAnchorFields = true;
        public boolean ignoreDisabledModifiers = true;
        public int presetBankSlots = 10;
    }

    /**
     * Replaced in load() when null; its skillSlots map is restored on its own if only that is
     * null.
     */
    public PresetBank presetBank = new PresetBank();

    /**
     * The preset bank. Capacity starts at {@link #baseSlots} and grows with the
     * skills listed in {@link #skillSlots}.
     */
    public static class PresetBank {
        public boolean enabled = true;
        /**
         * Zero means a player with none of the listed skills has no slots; each matching skill in
         * skillSlots adds its count.
         */
        public int baseSlots = 0;
        /** Extra slots per skill (id -> slots). */
        public Map<String, Integer> skillSlots = defaultBankSlots();
        public int maxNameLength = 24;
    }

    /**
     * Insertion-ordered so the written JSON keeps this order. Slot counts rise from 1 for
     * barrier_arts, suppressor and guardian up to 4 for the last two entries.
     */
    private static Map<String, Integer> defaultBankSlots() {
        Map<String, Integer> m = new LinkedHashMap<>();
        m.put("dravovik:barrier_arts",             1);
        m.put("tensura:suppressor",                       1);
        m.put("tensura:guardian",                         1);
        m.put("tensura:infinity_prison",                  2);
        m.put("trnightmare:beelzebub",                    2);
        m.put("dravovik:barrier_master",           3);
        m.put("trnightmare:uriel_lord_of_vow",            3);
        m.put("trnightmare:uriel_lord_of_oath",           3);
        m.put("trnightmare:yog_sothoth",                  4);
        m.put("trnightmare:yog-sotohort",                 4);
        return m;
    }

    /** Per-unique-skill tuning - one nested block per unique. */
    public static class Uniques {
        /** How often unique-skill managers re-scan their nearby entities, in seconds. */
        public double fieldScanSeconds = 0.5;
        /**
         * fillUniqueDefaults replaces this and the following blocks through fullCounter when null;
         * survivor through murderer are restored directly in load().
         */
        public Oppression oppression = new Oppression();
        public Dominion dominion = new Dominion();
        public Arroganz arroganz = new Arroganz();
        public Battlefield battlefield = new Battlefield();
        public Veil veil = new Veil();
        public Clash clash = new Clash();
        public Domain domain = new Domain();
        public EmbracingDrain embracingDrain = new EmbracingDrain();
        public Enrage enrage = new Enrage();
        public DeepSleep deepSleep = new DeepSleep();
        public NuclearBomb nuclearBomb = new NuclearBomb();
        public LastChance lastChance = new LastChance();
        public IndestructibleWall indestructibleWall = new IndestructibleWall();
        public Takeover takeover = new Takeover();
        public Reflector reflector = new Reflector();
        public Acceleration acceleration = new Acceleration();
        public FamilyBond familyBond = new FamilyBond();
        public FullCounter fullCounter = new FullCounter();
        public Survivor survivor = new Survivor();
        public Envy envy = new Envy();
        public Traveler traveler = new Traveler();
        public Berserker berserker = new Berserker();
        public Pride pride = new Pride();
        public Enlarge enlarge = new Enlarge();
        public RoyalBeast royalBeast = new RoyalBeast();
        public Berserk berserk = new Berserk();
        public NonViolence nonViolence = new NonViolence();
        public Thorns thorns = new Thorns();
        public ElementalResistance elementalResistance = new ElementalResistance();
        public SoulConsume soulConsume = new SoulConsume();
        public Murderer murderer = new Murderer();

        public static class RoyalBeast {
            public double battlewillMultiplier = 0.5;
            public double battlewillMultiplierTransformed = 2.0;
            public boolean nullifyMagicWhenTransformed = true;
        }

        public static class Berserk {
            public double maxRadiusMultiplier = 1.25;
            public double fireBonus = 0.25;
            public double igniteSeconds = 2.0;
        }

        public static class NonViolence {
            /**
             * Starts empty, so nothing is listed unless the file adds ids.
             */
            public List<String> allowedSkills = new ArrayList<>();
        }

        public static class Thorns {
            public double damagePerLevel = 2.0;
            public double intervalSeconds = 1.0;
        }

        public static class ElementalResistance {
            public double reduction = 0.5;
        }

        public static class Enlarge {
            public double maxRadiusMultiplier = 1.25;
            public double sizePenaltyReduction = 0.45;
        }

        public static class SoulConsume {
            public double intervalSeconds = 4.0;
            public double spiritualPercent = 0.05;
            public int soulsPerKill = 1;
            public double maxTargetEpMultiplier = 1.5;
            public double spiritualRaceMultiplier = 2.0;
        }

        public static class Murderer {
            public double infiniteRegenReduction = 0.15;
            public double deathPreventionEpMultiplier = 3.0;
            public double resistanceEpMargin = 0.35;
            public double nullificationEpMargin = 0.15;
        }

        public static class Survivor {
            public double healDelaySeconds = 15.0;
            public double healPercentPerSecond = 0.02;
            public double damageReduction = 0.15;
        }

        public static class Envy {
            public double minStealPercent = 0.01;
            public double maxStealPercent = 0.05;
            public double intervalSeconds = 2.0;
            public double transferEfficiency = 1.0;
        }

        public static class Traveler {
            public double maxCarryDistance = 0.0;
            public int landingSearchHeight = 8;
        }

        public static class Berserker {
            /**
             * Five ascending EP-style cutoffs; load() restores this default list when a file gives
             * null or an empty list.
             */
            public List<Double> thresholds = new ArrayList<>(List.of(
                    200000.0, 400000.0, 800000.0, 1600000.0, 2000000.0));
            /**
             * Default 0.075 per threshold; with all five defaults crossed that is 5 × 0.075 =
             * 0.375.
             */
            public double bonusPerThreshold = 0.075;
            public double maxIntegrity = 2000000.0;
        }

        public static class Pride {
            public double copyChance = 0.50;
            public double cooldownSeconds = 30.0;
        }

        public static class Oppression {
            public double chancePerLevel = 0.05;
            public double intervalSeconds = 15.0;
            public double durationSeconds = 8.0;
        }

        public static class Dominion {
            /**
             * fillUniqueDefaults replaces a null list with an empty one, not with these defaults.
             */
            public List<String> virtueSkills = new ArrayList<>(List.of(
                    "tensura:infinity_prison", "tensura:great_sage", "tensura:murderer",
                    "tensura:unyielding", "trnightmare:saint", "trnightmare:dominator",
                    "trnightmare:designer", "trnightmare:glorious", "trnightmare:endorse",
                    "trnightmare:stasis", "trnightmare:cadence"));
            /**
             * Like virtueSkills, a null list is restored as empty, not as this default list.
             */
            public List<String> angelicUltimates = new ArrayList<>(List.of(
                    "trnightmare:uriel_lord_of_oath", "trnightmare:uriel_lord_of_vow", "trnightmare:raphael_knowledge",
                    "trnightmare:raphael_wisdom", "trnightmare:haniel", "trnightmare:raguel",
                    "trnightmare:gabriel", "trnightmare:astarte", "trnightmare:sandalphon_judgment",
                    "trnightmare:metatron", "trnightmare:sariel"));
            public double allyEpRatio = 0.5;
            public double angelicResistEpRatio = 3.0;
            public double angelicCopyEpRatio = 1.25;
        }

        public static class Arroganz {
            public double absorbChance = 0.25;
            public double scanChancePerLevel = 0.25;
            public double scanIntervalSeconds = 10.0;
        }

        public static class Battlefield {
            public double statBoost = 0.3;
            public double dodgeChance = 25.0;
            public double dodgeNegateChance = 50.0;
        }

        public static class Veil {
            /**
             * Keyed by skill id; fillUniqueDefaults restores defaultVeilTiers() when the map is
             * null or empty.
             */
            public Map<String, VeilTier> tiers = defaultVeilTiers();
            /**
             * fillUniqueDefaults rebuilds this with the same numbers, 2.0 and 3.0, when the file
             * gives null.
             */
            public VeilTier defaultTier = new VeilTier(2.0, 3.0);
        }

        public static class Clash {
            public double damageBase = 100.0;
            public double damagePerLevel = 0.2;
            public double intervalSeconds = 3.0;
            public double sizeExponent = 0.5;
            public double selfDamagePercentOfMax = 0.1;
            public boolean scaleWithOverlap = true;
        }

        public static class Domain {
            public double chantSpeedBonus = 1.0;
            /**
             * fillUniqueDefaults restores an empty list, not these three ids, when the value is
             * null.
             */
            public List<String> stripBarrierEffects = new ArrayList<>(List.of(
                    "tensura:magic_barrier", "tensura:physical_barrier", "tensura:reinforcement"));
        }

        public static class EmbracingDrain {
            public double intervalSeconds = 10.0;
            public double percent = 0.02;
            public double holdSeconds = 2.0;
            public double blessThreshold = 0.5;
            public double blessIntervalSeconds = 3.0;
            public double blessChance = 0.5;
            public double blessKillDamage = 10.0;
            public double blessInterferenceSeconds = 0.75;
        }

        public static class Enrage {
            public double intervalSeconds = 5.0;
            public double chancePerEnemy = 0.02;
            public double durationSeconds = 30.0;
            public int ownerMaxLevel = 10;
            public double inflictIntervalSeconds = 10.0;
            public int inflictMaxLevel = 3;
        }

        public static class DeepSleep {
            public double spiritualDamage = 20.0;
            public double chantSpeedFactor = 0.5;
            public int drowsinessLevel = 1;
            public double resistDegradation = 1.0;
            /**
             * Unlike the Domain list, fillUniqueDefaults puts these two ids back when the list is
             * null or empty.
             */
            public List<String> resistDegradationAttributes = new ArrayList<>(List.of("tensura:spiritual_resist_degradation", "tensura:resistance_degradation"));
        }

        public static class NuclearBomb {
            public int baseRadius = 16;
            public double baseDamage = 300.0;
            public double radiusPerCharge = 1.0;
            public double damagePerCharge = 5.0;
            public int maxCharge = 100;
            public double chargeIntervalSeconds = 2.0;
            public double chargeBelowHealth = 0.5;
            public int requiredMatters = 50;
            public boolean limitedGriefing = true;
        }

        public static class LastChance {
            public double reviveHealthPercent = 1.0;
            public double invulnerabilitySeconds = 3.0;
            public double reviveEnergyPercent = 0.5;
            /**
             * 10 * 60 is evaluated as int 600 and widened to 600.0 seconds.
             */
            public double cooldownSeconds = 10 * 60;
            public double rallyHealthThreshold = 0.25;
            public int rallyStrengthLevel = 5;
            public double rallyAttackSpeed = 0.10;
            public double rallyMoveSpeed = 0.02;
            public double rallySwimSpeed = 0.50;
        }

        public static class IndestructibleWall {
            public double redirectFraction = 0.5;
            public double armor = 15.0;
            public double knockbackResist = 0.4;
        }

        public static class Takeover {
            public double drainChance = 0.5;
            public double drainPercent = 0.05;
            public double plunderChance = 0.25;
            public double plunderCooldownSeconds = 15.0;
            public double plunderEpRatio = 1.0;
            public double summonEpRatio = 1.0;
            public boolean stealSummons = true;
        }

        public static class Reflector {
            public double meleeReturnFraction = 0.5;
            public double projectileDamageMultiplier = 2.0;
            public double projectileSpeedMultiplier = 1.5;
            public int homingTicks = 200;
        }

        public static class Acceleration {
            public boolean convertDamageToFlame = true;
            public double critCooldownSeconds = 5.0;
            public double speedPerBoost = 0.10;
            public double projectileSpeedPerBoost = 1.05;
            public int maxBoost = 10;
            public int auraStartBoost = 5;
            public double auraRadius = 5.0;
            public double auraRadiusPerBoost = 1.0;
            public double auraDamage = 4.0;
            public double auraIntervalSeconds = 1.0;
            public double overheatRadius = 15.0;
            public double overheatDamage = 150.0;
            public double decaySeconds = 30.0;
        }

        public static class FamilyBond {
            public int maxAllies = 3;
            public double allyFloorPercent = 0.25;
            public boolean preferPlayers = true;
        }

        public static class FullCounter {
            public double holdSeconds = 50.0;
            public double damageMultiplier = 3.0;
            public double maxStored = 0.0;
            public boolean spareAllies = false;
        }
    }

    /**
     * Replaced by a fresh instance in load() when the file sets it to null.
     */
    public static class Integrity {
        public int maxLevel = 10;
        public int pointCostPerLevel = 1;
        public double healthBonusPerLevel = 0.4;
    }

    /**
     * Used both as a per-skill entry in Veil.tiers and as Veil.defaultTier.
     */
    public static class VeilTier {
        public double concealment = 2.0;
        public double senseRequired = 3.0;

        /**
         * No-arg constructor for Gson; missing keys keep 2.0 and 3.0.
         */
        public VeilTier() {
        }

        /**
         * Used by defaultVeilTiers() and by fillUniqueDefaults for the fallback default tier.
         */
        public VeilTier(double concealment, double senseRequired) {
            this.concealment = concealment;
            this.senseRequired = senseRequired;
        }
    }

    /**
     * Six rows keyed by skill id, ordered by rising concealment from 1.0 up to 5.0; each
     * senseRequired is one above its concealment.
     */
    private static Map<String, VeilTier> defaultVeilTiers() {
        Map<String, VeilTier> m = new LinkedHashMap<>();
        m.put("tensura:shadow_striker", new VeilTier(1.0, 2.0));
        m.put("tensura:haze", new VeilTier(2.0, 3.0));
        m.put("tensura:falsifier", new VeilTier(2.0, 3.0));
        m.put("tensura:murderer", new VeilTier(3.0, 4.0));
        m.put("trnightmare:sandalphon_judgment", new VeilTier(5.0, 6.0));
        m.put("trnightmare:sandalphon_punishment", new VeilTier(5.0, 6.0));
        return m;
    }

    /**
     * Modifier holds no id of its own; the map key in CustomBarriersConfig.modifiers names it,
     * which is why isAdminOnly takes the id as an argument.
     */
    public static class Modifier {
        /** When false, this modifier effect is disabled entirely. */
        public boolean enabled = true;
        public int pointCost = 1;
        public int maxLevel = 1;
        public double magiculeCostMultiplier = 1.0;
        public double healthMultiplier = 1.0;
        /** Skills the player must hold to use this modifier (empty = no gate). */
        public List<String> requiredSkills = new ArrayList<>();
        /** If true, also requires barrier mastery. */
        public boolean requireMastery = false;
        /**
         * Set on most of the skill-specific modifiers in defaultModifiers; clash sets it to false
         * explicitly.
         */
        public boolean unique = false;
        public boolean trapsOwnerWithContainment = false;
        public boolean adminOnly = false;
        /** Modifiers that are admin-only regardless of {@link #adminOnly}. */
        public static final Set<String> ALWAYS_ADMIN_ONLY = Set.of("non_violence");

        /**
         * Returns true if either the instance flag is set or the caller's id is in
         * ALWAYS_ADMIN_ONLY. Example: a file that sets non_violence's adminOnly to false still
         * gets true when the id "non_violence" is passed.
         */
        public boolean isAdminOnly(String id) {
            return adminOnly || ALWAYS_ADMIN_ONLY.contains(id);
        }

        /**
         * No-arg constructor for Gson; an entry with only some keys falls back to enabled, cost 1,
         * level 1 and both multipliers at 1.0.
         */
        public Modifier() {
        }

        /**
         * Leaves requiredSkills as the empty default and requireMastery false; defaultModifiers
         * sets those afterwards when a modifier needs them.
         */
        Modifier(boolean enabled, int pointCost, int maxLevel, double costMult, double healthMult) {
            this.enabled = enabled;
            this.pointCost = pointCost;
            this.maxLevel = maxLevel;
            this.magiculeCostMultiplier = costMult;
            this.healthMultiplier = healthMult;
        }

        /**
         * Chains to the five-argument constructor, then copies the skill ids into a mutable
         * ArrayList.
         */
        Modifier(boolean enabled, int pointCost, int maxLevel, double costMult, double healthMult, String... skills) {
            this(enabled, pointCost, maxLevel, costMult, healthMult);
            this.requiredSkills = new ArrayList<>(List.of(skills));
        }
    }

    /** World-wide barrier size/cost/integrity formulas. */
    public static class Baseline {
        public double referenceRadius = 8.0;
        public double defaultRadius = 8.0;
        public double minRadius = 4.0;
        /**
         * Player barriers clamp between minRadius 4 and this 64, with 8 as the default and the
         * reference radius.
         */
        public double maxRadius = 64.0;
        public int maxCubeExtent = 32;
        public double structuralIntegrityPerLevel = 0.075;
        public double radiusPerMagicule = 0.002;
        public double integritySizeExponent = 0.5;
        public double magiculeCastCost = 15000.0;
        public double castCooldownSeconds = 1.0;
        public double magiculeUpkeepPerSecond = 40.0;
        public double upkeepSizeExponent = 1.0;
        public double castSizeExponent = 0.11;
        /**
         * Tiny per-EP factor: 1,000,000 EP × 0.0000045 gives 4.5.
         */
        public double integrityDrainPerEP = 0.0000045;
        public double contactDrainPerEntity = 0.5;
        public double escapeDrainMultiplier = 3.0;
        public double integrityRegenPerSecond = 0.0;
        public double wallDamageFactor = 1.0;
        public double projectileWallDamage = 4.0;
        public double explosionDamageFactor = 25.0;
        public double repairPercentPerSecond = 2.0;
        public double repairMagiculePerIntegrity = 75.0;
        public double repairDamageLockoutSeconds = 30.0;
        public double magicCircleCastSeconds = 3.0;
        public double magicCircleStrengthMultiplier = 2.0;
        public double castWindUpSeconds = 8.0;
        public double castWindUpSecondsMastered = 3.0;
        public double regenReductionPerLevel = 0.05;
        public double healReductionPerLevel = 0.1;
        public double casterSuppressionFactor = 0.5;
        public double drainPercentPerLevel = 0.5;
        public double drainIntervalSeconds = 15.0;
        public double magicJammingPerLevel = 0.05;
        public double multilayerCarryPercent = 0.3;
        /**
         * load() replaces a null list with an empty one, so a file that nulls it ends up with no
         * entities listed.
         */
        public List<String> projectileShieldDestroyEntities = new ArrayList<>(List.of(
                "tensura:mud_spike", "tensura:water_jail", "tensura:disintegration",
                "tensura:explosion_circle", "tensura:magic_explosion", "tensura:shadow_bind_hands",
                "tensura:gravity_sphere", "tensura:gravity_field"));
        /**
         * load() does not restore these four entries when the list is null; it uses the two-entry
         * list ["all_mobs", "players"] instead.
         */
        public List<String> filterTargets = new ArrayList<>(List.of(
                "players", "hostile_mobs", "neutral_mobs", "passive_mobs"));
        public boolean excludeOwnerSubordinates = true;
        /**
         * Floats, unlike the other numeric Baseline fields; glassAlpha 0.22 lies between
         * minGlassAlpha 0.18 and maxGlassAlpha 0.65.
         */
        public float glassAlpha = 0.22f;
        public float lineOpacity = 0.8f;
        public double colorCycleSeconds = 3.0;
        public float minGlassAlpha = 0.18f;
        public float maxGlassAlpha = 0.65f;
    }

    /**
     * Returns a fresh mutable list on each call; used as the field initializer and as load()'s
     * fallback when the file value is null.
     */
    private static List<String> defaultAcquisitionMagics() { return new ArrayList<>(List.of("tensura:magic_wall", "tensura:magic_barrier", "tensura:barrier", "tensura:reinforced_barrier", "tensura:anti_shock_area", "tensura:anti_magic_area", "dravovik:simple_barrier", "dravovik:defensive_wall", "dravovik:spatial_bind", "dravovik:barrier_dispel", "dravovik:invasion", "dravovik:barrier_formation", "dravovik:black_casing")); }
    /**
     * Builds a new insertion-ordered map each call so the field and the load() fallback never
     * share one instance.
     */
    private static Map<String, Boolean> defaultAcquisition() { Map<String, Boolean> m = new LinkedHashMap<>(); m.put("tensura:multilayer_barrier", true); m.put("tensura:ranged_barrier", true); return m; }

    /**
     * Used as the field default and as load()'s fallback when skillPoints is null. A file's map is
     * kept as given and is not merged with these rows.
     */
    private static Map<String, Integer> defaultSkillPoints() {
        Map<String, Integer> m = new LinkedHashMap<>();
        m.put("tensura:barrier", 1);
        m.put("tensura:magic_wall", 1);
        m.put("tensura:aura_shield", 1);
        m.put("tensura:magic_barrier", 1);
        m.put("tensura:ranged_barrier", 1);
        m.put("tensura:multilayer_barrier", 1);
        m.put("dravovik:spatial_bind", 1);
        m.put("dravovik:defensive_wall", 1);
        m.put("dravovik:simple_barrier", 1);
        m.put("dravovik:invasion", 2);
        m.put("dravovik:black_casing", 2);
        m.put("dravovik:barrier_dispel", 2);
        m.put("dravovik:barrier_formation", 2);
        m.put("tensura:reinforced_barrier", 2);
        m.put("tensura:molecular_manipulation", 2);
        m.put("tensura:anti_magic_area", 2);
        m.put("tensura:anti_shock_area", 2);
        m.put("tensura:mana_manipulation", 2);
        m.put("tensura:spatial_manipulation", 2);
        m.put("tensura:spatial_domination", 2);
        m.put("tensura:guardian", 2);
        m.put("trnightmare:spacetime_domination", 2);
        m.put("trnightmare:spacetime_manipulation", 2);
        m.put("tensura:law_manipulation", 3);
        m.put("trnightmare:elegy", 3);
        m.put("trnightmare:beelzebub", 3);
        m.put("tensura:infinity_prison", 3);
        m.put("dravovik:barrier_master", 3);
        m.put("trnightmare:uriel_lord_of_vow", 4);
        m.put("trnightmare:uriel_lord_of_oath", 4);
        m.put("trnightmare:nodens", 4);
        m.put("trnightmare:azathoth", 4);
        m.put("trnightmare:yog_sothoth", 5);
        // This id also appears in defaultBankSlots and the takeover modifier's skill list;
        // rebalanceOnce removes a row with this id only from skillBonuses.
        m.put("trnightmare:yog-sotohort", 6);
        return m;
    }

    /**
     * One-time rescale of shape health (x1.25, or x0.625 if only the older doubling
     * was applied), plus moving the beelzebub bonus row to beelzebuth and dropping
     * the yog-sotohort row. Returns whether anything was applied.
     */
    private boolean rebalanceOnce() {
        // Factor choice: neither flag set gives ×1.25; healthDoubled alone gives ×0.625. Example:
        // a base of 500 doubled to 1000 becomes 1000 × 0.625 = 625, the same as 500 × 1.25. Both
        // flags are set before scaling, so a second call returns false without changing anything.
        if (healthDoubled && healthRescaled) return false;
        double s = healthDoubled ? 0.625 : 1.25;
        healthDoubled = true; healthRescaled = true;
        // load() calls this after it may have emptied the shapes map, so shapes merged in from
        // defaultShapes() afterwards are not scaled by this loop.
        if (shapes != null) for (Shape shape : shapes.values()) if (shape != null && shape.baseHealth > 0) shape.baseHealth *= s;
        // The beelzebub row is re-added under the beelzebuth id only when that id has no row yet;
        // otherwise the existing beelzebuth row wins and the removed row is dropped.
        if (skillBonuses != null) { SkillBonus b = skillBonuses.remove("trnightmare:beelzebub"); if (b != null) skillBonuses.putIfAbsent("trnightmare:beelzebuth", b); skillBonuses.remove("trnightmare:yog-sotohort"); }
        return true;
    }

    /**
     * Base healths are 1.25 times the Shape field default ratio, e.g. sphere 625 = 500 × 1.25. A
     * new file marks both rebalance flags so these are not scaled again, and load() merges any
     * missing shape from here with putIfAbsent.
     */
    private static Map<String, Shape> defaultShapes() {
        Map<String, Shape> m = new LinkedHashMap<>();
        m.put("sphere", new Shape(625, 18750));
        m.put("striped", new Shape(750, 21000));
        m.put("hexagon", new Shape(1250, 30000, "tensura:magic_wall"));
        m.put("black_hole", new Shape(1125, 33500, "tensura:gravity_domination"));
        // Only shape with a barrier_master requirement; it has the highest default health (1375)
        // and cast cost (36000).
        Shape runic = new Shape(1375, 36000, "dravovik:barrier_master");
        m.put("runic", runic);
        m.put("tanya", new Shape(625, 18750));
        m.put("leon", new Shape(625, 18750));
        m.put("cube", new Shape(625, 18750));
        return m;
    }

    /**
     * Constructor order is enabled, pointCost, maxLevel, cost multiplier, health multiplier, then
     * required skills. Example: anti_skill costs 10 points at one level and multiplies cast cost
     * by 35. load() adds any key missing from a file with putIfAbsent, so a file's own entries
     * keep their values.
     */
    private static Map<String, Modifier> defaultModifiers() {
        Map<String, Modifier> m = new LinkedHashMap<>();
        m.put("containment", new Modifier(true, 2, 1, 1.20, 1.00, "tensura:multilayer_barrier"));
        m.put("block_entry", new Modifier(true, 2, 1, 1.20, 1.00, "tensura:multilayer_barrier"));
        m.put("projectile_shield", new Modifier(true, 3, 1, 1.20, 0.90, "tensura:ranged_barrier"));
        // Disabled by default, along with disable_nullifications, magicule_drain and aura_drain; a
        // file can turn it on through its enabled key.
        m.put("reflect_projectiles", new Modifier(false, 3, 1, 1.20, 0.90, "tensura:ranged_barrier"));
        m.put("protect_blocks", new Modifier(true, 2, 1, 1.20, 1.00));
        m.put("sound_isolation", new Modifier(true, 2, 1, 1.10, 1.00, "tensura:wind_manipulation"));
        m.put("astral_bind", new Modifier(true, 3, 1, 1.50, 1.00, "tensura:molecular_manipulation", "tensura:divine_ki_release", "tensura:possession"));
        Modifier multi = new Modifier(true, 3, 2, 1.25, 1.00);
        // No constructor takes requireMastery, so mastery-gated entries are built first and then
        // have that flag and their skill list set directly.
        multi.requireMastery = true; multi.requiredSkills = new ArrayList<>(List.of("tensura:multilayer_barrier"));
        m.put("multilayer", multi);
        Modifier ao = new Modifier(true, 0, 1, 1.00, 1.00);
        ao.requireMastery = true; ao.requiredSkills = new ArrayList<>(List.of("tensura:magic_sense"));
        m.put("alert_owner", ao);
        m.put("suppress_spawns", new Modifier(true, 3, 1, 1.50, 0.75));
        m.put("spatial_lock", new Modifier(true, 3, 1, 1.50, 1.00,
                "tensura:spatial_domination", "tensura:suppressor", "tensura:infinity_prison"));
        // Point cost 10 at a single level; together with the ×3.50 cast-cost multiplier this makes
        // anti_magic far dearer than the 2–3 point utility modifiers.
        Modifier am = new Modifier(true, 10, 1, 3.50, 1.00, "tensura:anti_magic_area"); am.unique = true; m.put("anti_magic", am);
        Modifier as = new Modifier(true, 10, 1, 35.00, 1.00, "tensura:anti_skill");
        as.unique = true; m.put("anti_skill", as);
        Modifier mrd = new Modifier(true, 2, 5, 1.35, 1.00);
        mrd.requireMastery = true; mrd.requiredSkills = new ArrayList<>(List.of("tensura:law_manipulation"));
        m.put("magicule_regen_down", mrd);
        Modifier ard = new Modifier(true, 2, 5, 1.20, 1.00);
        ard.requireMastery = true; ard.requiredSkills = new ArrayList<>(List.of("tensura:law_manipulation"));
        m.put("aura_regen_down", ard);
        Modifier rd = new Modifier(true, 5, 3, 1.25, 1.00);
        rd.requireMastery = true; rd.requiredSkills = new ArrayList<>(List.of("tensura:law_manipulation"));
        m.put("regen_down", rd);
        Modifier dn = new Modifier(false, 15, 1, 3.00, 1.00);
        dn.requireMastery = true; dn.requiredSkills = new ArrayList<>(List.of("tensura:law_manipulation"));
        m.put("disable_nullifications", dn);
        // Max level 10 with a 0.90 health multiplier, so choosing this modifier also lowers
        // barrier health by 10%.
        m.put("magicule_drain", new Modifier(false, 2, 10, 1.15, 0.90, "tensura:mana_manipulation"));
        m.put("aura_drain", new Modifier(false, 2, 10, 1.15, 0.90, "tensura:mana_manipulation"));
        m.put("magic_jamming", new Modifier(true, 2, 5, 1.10, 1.00, "tensura:magic_jamming"));
        m.put("distortion_field", new Modifier(true, 3, 1, 1.20, 1.00, "tensura:spatial_domination", "trnightmare:spacetime_manipulation"));
        m.put("magicule_efficiency", new Modifier(true, 2, 10, 0.95, 1.00, "tensura:sage"));
        Modifier osr = new Modifier(true, 2, 5, 1.20, 1.00, "tensura:oppressor");
        osr.unique = true; m.put("oppression", osr);
        Modifier ddr = new Modifier(true, 10, 1, 20.00, 1.00, "trnightmare:michael");
        ddr.unique = true; m.put("dominion", ddr);
        Modifier dm = new Modifier(true, 10, 1, 20.00, 1.00);
        dm.requireMastery = true; dm.unique = true; dm.requiredSkills = new ArrayList<>(List.of("dravovik:barrier_arts"));
        m.put("domain", dm);
        Modifier arr = new Modifier(true, 10, 1, 20.00, 1.00, "trnightmare:lucifer", "trnightmare:nodens");
        arr.unique = true; m.put("arroganz", arr);
        Modifier btf = new Modifier(true, 10, 1, 10.00, 1.00, "tensura:commander", "trnightmare:amaterasu");
        btf.unique = true; m.put("battlefield", btf);
        Modifier veil = new Modifier(true, 10, 1, 8.00, 1.00, "tensura:haze", "tensura:falsifier", "tensura:murderer", "tensura:shadow_striker");
        veil.unique = true; m.put("veil", veil);
        Modifier clash = new Modifier(true, 3, 10, 1.10, 1.00);
        clash.requireMastery = true; clash.unique = false; clash.requiredSkills =
                new ArrayList<>(List.of("tensura:barrier", "tensura:magic_barrier"));
        m.put("clash", clash);
        Modifier emd = new Modifier(true, 10, 1, 15.00, 1.00, "tensura:lust", "trnightmare:asmodeus");
        emd.unique = true; m.put("embracing_drain", emd);
        Modifier erg = new Modifier(true, 10, 1, 12.00, 1.00, "tensura:wrath", "trnightmare:satanael");
        erg.unique = true; m.put("enrage", erg);
        Modifier dsl = new Modifier(true, 10, 1, 12.00, 1.00, "tensura:sloth", "trnightmare:belphegor", "trnightmare:astaroth");
        dsl.unique = true; m.put("deep_sleep", dsl);
        Modifier nub = new Modifier(true, 10, 1, 12.00, 0.85, "tensura:fusionist");
        // trapsOwnerWithContainment is set on this entry and on acceleration only.
        nub.unique = true; nub.trapsOwnerWithContainment = true; m.put("nuclear_bomb", nub);
        Modifier lst = new Modifier(true, 10, 1, 12.00, 1.00, "tensura:tuner");
        lst.unique = true; m.put("last_chance", lst);
        Modifier iwl = new Modifier(true, 10, 1, 12.00, 1.25, "tensura:guardian", "trnightmare:beelzebub");
        iwl.unique = true; m.put("indestructible_wall", iwl);
        Modifier tkv = new Modifier(true, 10, 1, 15.00, 1.00, "tensura:usurper", "trnightmare:yog_sothoth", "trnightmare:yog-sotohort");
        tkv.unique = true; m.put("takeover", tkv);
        // 1.0/3.0 is double division, about 0.333, so a reflector barrier keeps a third of its
        // health.
        Modifier rfl = new Modifier(true, 10, 1, 12.00, 1.0/3.0, "tensura:reflector");
        rfl.unique = true; m.put("reflector", rfl);
        Modifier acl = new Modifier(true, 10, 1, 16.00, 0.90, "trnightmare:acceleration");
        acl.unique = true; acl.trapsOwnerWithContainment = true; m.put("acceleration", acl);
        Modifier fbd = new Modifier(true, 10, 1, 10.00, 1.00, "trnightmare:sentient_being");
        fbd.unique = true; m.put("family_bond", fbd);
        Modifier fco = new Modifier(true, 10, 1, 15.00, 1.00, "trnightmare:coffin_of_darkness");
        fco.unique = true; m.put("full_counter", fco);
        Modifier sur = new Modifier(true, 10, 1, 12.00, 1.00, "tensura:survivor");
        sur.unique = true; m.put("survivor", sur);
        Modifier env = new Modifier(true, 10, 1, 15.00, 1.00, "tensura:envy");
        env.unique = true; m.put("envy", env);
        Modifier trv = new Modifier(true, 10, 1, 15.00, 1.00, "tensura:traveler");
        trv.unique = true; m.put("traveler", trv);
        Modifier bsk = new Modifier(true, 10, 1, 15.00, 1.00, "tensura:berserker");
        bsk.unique = true; m.put("berserker", bsk);
        Modifier pri = new Modifier(true, 10, 1, 20.00, 1.00, "tensura:pride");
        pri.unique = true; m.put("pride", pri);
        Modifier elg = new Modifier(true, 10, 1, 10.00, 1.00, "tensura:engorger");
        elg.unique = true; m.put("enlarge", elg);
        Modifier scn = new Modifier(true, 10, 1, 15.00, 1.00, "tensura:merciless");
        scn.unique = true; m.put("soul_consume", scn);
        Modifier mkr = new Modifier(true, 10, 1, 18.00, 1.00, "tensura:murderer");
        mkr.unique = true; m.put("murderer", mkr);
        Modifier rb = new Modifier(true, 10, 1, 18.00, 1.00, "tensura:royal_beast");
        rb.unique = true;
        m.put("royal_beast", rb);
        // A second entry with the same required skill as the berserker modifier, stored under the
        // key "berserk".
        Modifier bsk2 = new Modifier(true, 10, 1, 15.00, 1.00, "tensura:berserker");
        bsk2.unique = true;
        m.put("berserk", bsk2);
        Modifier nv = new Modifier(true, 0, 1, 1.00, 1.00);
        // adminOnly is set here too; isAdminOnly also reports non_violence as admin-only through
        // ALWAYS_ADMIN_ONLY even if a file clears this flag.
        nv.unique = true; nv.adminOnly = true; m.put("non_violence", nv);
        m.put("thorns", new Modifier(true, 2, 10, 1.10, 1.00));
        m.put("structural_integrity", new Modifier(true, 3, 5, 1.10, 1.00));
        m.put("elemental_resistance", new Modifier(true, 10, 1, 1.20, 1.00));
        return m;
    }

    // ---- loading ----

    /** Legacy baseline key -> "uniqueBlock/field" path inside the uniques section (empty block = uniques itself). */
    private static final Map<String, String> LEGACY_BASELINE_KEYS = legacyBaselineKeys();

    /**
     * Each value is "block/field" inside the uniques object. A leading slash means an empty block
     * part, so the field goes on the uniques object itself.
     */
    private static Map<String, String> legacyBaselineKeys() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("uniqueFieldScanSeconds", "/fieldScanSeconds");
        m.put("oppressionChancePerLevel", "oppression/chancePerLevel");
        m.put("oppressionIntervalSeconds", "oppression/intervalSeconds");
        m.put("oppressionDurationSeconds", "oppression/durationSeconds");
        m.put("dominionVirtueSkills", "dominion/virtueSkills");
        m.put("dominionAngelicUltimates", "dominion/angelicUltimates");
        m.put("dominionAllyEpRatio", "dominion/allyEpRatio");
        m.put("dominionAngelicResistEpRatio", "dominion/angelicResistEpRatio");
        m.put("dominionAngelicCopyEpRatio", "dominion/angelicCopyEpRatio");
        m.put("arroganzAbsorbChance", "arroganz/absorbChance");
        m.put("arroganzScanChancePerLevel", "arroganz/scanChancePerLevel");
        m.put("arroganzScanIntervalSeconds", "arroganz/scanIntervalSeconds");
        m.put("battlefieldStatBoost", "battlefield/statBoost");
        m.put("battlefieldDodgeChance", "battlefield/dodgeChance");
        m.put("battlefieldDodgeNegateChance", "battlefield/dodgeNegateChance");
        m.put("veilTiers", "veil/tiers");
        m.put("veilDefaultTier", "veil/defaultTier");
        m.put("clashDamageBase", "clash/damageBase");
        m.put("clashDamagePerLevel", "clash/damagePerLevel");
        m.put("clashIntervalSeconds", "clash/intervalSeconds");
        m.put("domainChantSpeedBonus", "domain/chantSpeedBonus");
        m.put("domainStripBarrierEffects", "domain/stripBarrierEffects");
        m.put("embracingDrainIntervalSeconds", "embracingDrain/intervalSeconds");
        m.put("embracingDrainPercent", "embracingDrain/percent");
        m.put("embracingDrainHoldSeconds", "embracingDrain/holdSeconds");
        m.put("embracingDrainBlessThreshold", "embracingDrain/blessThreshold");
        m.put("embracingDrainBlessIntervalSeconds", "embracingDrain/blessIntervalSeconds");
        m.put("embracingDrainBlessChance", "embracingDrain/blessChance");
        m.put("embracingDrainBlessKillDamage", "embracingDrain/blessKillDamage");
        m.put("embracingDrainBlessInterferenceSeconds", "embracingDrain/blessInterferenceSeconds");
        m.put("enrageIntervalSeconds", "enrage/intervalSeconds");
        m.put("enrageChancePerEnemy", "enrage/chancePerEnemy");
        m.put("enrageDurationSeconds", "enrage/durationSeconds");
        m.put("enrageOwnerMaxLevel", "enrage/ownerMaxLevel");
        m.put("enrageInflictIntervalSeconds", "enrage/inflictIntervalSeconds");
        m.put("enrageInflictMaxLevel", "enrage/inflictMaxLevel");
        m.put("deepSleepSpiritualDamage", "deepSleep/spiritualDamage");
        m.put("deepSleepChantSpeedFactor", "deepSleep/chantSpeedFactor");
        m.put("deepSleepDrowsinessLevel", "deepSleep/drowsinessLevel");
        m.put("deepSleepResistDegradation", "deepSleep/resistDegradation");
        m.put("deepSleepResistDegradationAttributes", "deepSleep/resistDegradationAttributes");
        m.put("nuclearBombLimitedGriefing", "nuclearBomb/limitedGriefing");
        m.put("lastChanceReviveHealthPercent", "lastChance/reviveHealthPercent");
        m.put("lastChanceInvulnerabilitySeconds", "lastChance/invulnerabilitySeconds");
        m.put("lastChanceReviveEnergyPercent", "lastChance/reviveEnergyPercent");
        m.put("lastChanceCooldownSeconds", "lastChance/cooldownSeconds");
        m.put("lastChanceRallyHealthThreshold", "lastChance/rallyHealthThreshold");
        m.put("lastChanceRallyStrengthLevel", "lastChance/rallyStrengthLevel");
        m.put("lastChanceRallyAttackSpeed", "lastChance/rallyAttackSpeed");
        m.put("lastChanceRallyMoveSpeed", "lastChance/rallyMoveSpeed");
        m.put("lastChanceRallySwimSpeed", "lastChance/rallySwimSpeed");
        m.put("indestructibleWallRedirectFraction", "indestructibleWall/redirectFraction");
        m.put("indestructibleWallArmor", "indestructibleWall/armor");
        m.put("indestructibleWallKnockbackResist", "indestructibleWall/knockbackResist");
        m.put("takeoverDrainChance", "takeover/drainChance");
        m.put("takeoverDrainPercent", "takeover/drainPercent");
        m.put("takeoverPlunderChance", "takeover/plunderChance");
        m.put("takeoverPlunderCooldownSeconds", "takeover/plunderCooldownSeconds");
        m.put("takeoverPlunderEpRatio", "takeover/plunderEpRatio");
        m.put("takeoverSummonEpRatio", "takeover/summonEpRatio");
        m.put("takeoverStealSummons", "takeover/stealSummons");
        m.put("reflectorMeleeReturnFraction", "reflector/meleeReturnFraction");
        m.put("reflectorProjectileDamageMultiplier", "reflector/projectileDamageMultiplier");
        m.put("reflectorProjectileSpeedMultiplier", "reflector/projectileSpeedMultiplier");
        m.put("reflectorHomingTicks", "reflector/homingTicks");
        return m;
    }

    /**
     * Needed because Gson stores an explicit JSON null in a field instead of its initializer.
     * Nested lists inside Dominion and Domain are restored as empty lists, while veil tiers and
     * deepSleep attributes get their defaults back.
     */
    private static void fillUniqueDefaults(Uniques u) {
        if (u.oppression == null) u.oppression = new Uniques.Oppression();
        if (u.dominion == null) u.dominion = new Uniques.Dominion();
        if (u.dominion.virtueSkills == null) u.dominion.virtueSkills = new ArrayList<>();
        if (u.dominion.angelicUltimates == null) u.dominion.angelicUltimates = new ArrayList<>();
        if (u.arroganz == null) u.arroganz = new Uniques.Arroganz();
        if (u.battlefield == null) u.battlefield = new Uniques.Battlefield();
        if (u.veil == null) u.veil = new Uniques.Veil();
        // An empty map is also replaced, so a file cannot leave Veil with no tiers.
        if (u.veil.tiers == null || u.veil.tiers.isEmpty()) u.veil.tiers = defaultVeilTiers();
        if (u.veil.defaultTier == null) u.veil.defaultTier = new VeilTier(2.0, 3.0);
        if (u.clash == null) u.clash = new Uniques.Clash();
        if (u.domain == null) u.domain = new Uniques.Domain();
        if (u.domain.stripBarrierEffects == null) u.domain.stripBarrierEffects = new ArrayList<>();
        if (u.embracingDrain == null) u.embracingDrain = new Uniques.EmbracingDrain();
        if (u.enrage == null) u.enrage = new Uniques.Enrage();
        if (u.deepSleep == null) u.deepSleep = new Uniques.DeepSleep();
        if (u.deepSleep.resistDegradationAttributes == null || u.deepSleep.resistDegradationAttributes.isEmpty())
            u.deepSleep.resistDegradationAttributes = new ArrayList<>(List.of("tensura:spiritual_resist_degradation", "tensura:resistance_degradation"));
        if (u.nuclearBomb == null) u.nuclearBomb = new Uniques.NuclearBomb();
        if (u.lastChance == null) u.lastChance = new Uniques.LastChance();
        if (u.indestructibleWall == null) u.indestructibleWall = new Uniques.IndestructibleWall();
        if (u.takeover == null) u.takeover = new Uniques.Takeover();
        if (u.reflector == null) u.reflector = new Uniques.Reflector();
        if (u.acceleration == null) u.acceleration = new Uniques.Acceleration();
        if (u.familyBond == null) u.familyBond = new Uniques.FamilyBond();
        if (u.fullCounter == null) u.fullCounter = new Uniques.FullCounter();
    }

    /**
     * Moves unique-skill settings that used to live in the baseline block into the
     * uniques section. Values already present at the target are kept. Returns
     * whether anything moved.
     */
    private static boolean migrateLegacyBaseline(JsonObject root) {
        // Works on the raw JSON tree before Gson runs, so moved values deserialize straight into
        // the Uniques fields. It returns false without change when there is no baseline object.
        if (root == null || !root.has("baseline") || !root.get("baseline").isJsonObject()) return false;
        JsonObject baseline = root.getAsJsonObject("baseline");
        // A new uniques object is created when missing or not an object; it is attached to the
        // root only if some key moved.
        JsonObject uniques = root.has("uniques") && root.get("uniques").isJsonObject()
                ? root.getAsJsonObject("uniques") : new JsonObject();
        boolean moved = false;
        for (Map.Entry<String, String> e : LEGACY_BASELINE_KEYS.entrySet()) {
            if (!baseline.has(e.getKey())) continue;
            // The legacy key is removed from baseline even when the target already has a value, so
            // in that case the legacy value is dropped.
            JsonElement value = baseline.remove(e.getKey());
            // Limit 2 keeps any later slash in the field part. Example: "veil/tiers" gives
            // ["veil", "tiers"]; "/fieldScanSeconds" gives ["", "fieldScanSeconds"].
            String[] parts = e.getValue().split("/", 2);
            JsonObject target = uniques;
            if (!parts[0].isEmpty()) {
                // A missing block, or one that is not a JSON object, is replaced by an empty
                // object so the value has somewhere to go.
                if (!uniques.has(parts[0]) || !uniques.get(parts[0]).isJsonObject()) {
                    uniques.add(parts[0], new JsonObject());
                }
                target = uniques.getAsJsonObject(parts[0]);
            }
            // Values already present in the uniques section win over the legacy copy.
            if (!target.has(parts[1])) target.add(parts[1], value);
            moved = true;
        }
        // Re-adding replaces the "uniques" member with the same or newly built object.
        if (moved) root.add("uniques", uniques);
        return moved;
    }

    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Written only at the end of load(); volatile lets get() read it without locking.
     */
    private static volatile CustomBarriersConfig instance;

    /**
     * Reads the field once into a local so a concurrent load() cannot change it between the null
     * check and the return.
     */
    public static CustomBarriersConfig get() {
        CustomBarriersConfig c = instance;
        if (c == null) c = load();
        return c;
    }

    /**
     * Synchronized so two loads cannot read, migrate and rewrite the file at the same time. Each
     * call rereads the file and replaces the cached instance.
     */
    public static synchronized CustomBarriersConfig load() {
        Path path = Platforms.get().modConfigDir().resolve("custom_barriers.json");
        // Kept as the result unless the file parses; also serves as the config written when no
        // file exists.
        CustomBarriersConfig cfg = new CustomBarriersConfig();
        if (Files.exists(path)) {
            try {
                // getAsJsonObject throws when the top-level JSON is not an object; the catch below
                // then falls back to cfg.
                JsonObject rawRoot = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                // Must run before fromJson, because Gson reads the tree as it is at that moment.
                boolean migrated = migrateLegacyBaseline(rawRoot);
                boolean masteryPromoted = false;
                // Gson uses the no-arg constructors, so keys the file omits keep their
                // initializers and explicit nulls arrive as null.
                CustomBarriersConfig loaded = GSON.fromJson(rawRoot, CustomBarriersConfig.class);
                if (loaded != null) {
                    // Must come before fillUniqueDefaults, which dereferences the uniques object.
                    if (loaded.uniques == null) loaded.uniques = new Uniques();
                    fillUniqueDefaults(loaded.uniques);
                    if (loaded.skillPoints == null) loaded.skillPoints = defaultSkillPoints();
                    if (loaded.acquisitionSkills == null) loaded.acquisitionSkills = defaultAcquisition();
                    if (loaded.acquisitionMagics == null) loaded.acquisitionMagics = defaultAcquisitionMagics();
                    // A missing section keeps the field's defaults, which the merge below adds
                    // unscaled instead.
                    if (loaded.shapes == null || loaded.shapes.isEmpty() || !rawRoot.has("shapes")) loaded.shapes = new LinkedHashMap<>();
                    // Unlike shapes, a present non-empty modifiers map is kept and merged with
                    // defaults later.
                    if (loaded.modifiers == null || loaded.modifiers.isEmpty())
                        loaded.modifiers = defaultModifiers();
                    if (loaded.integrity == null) loaded.integrity = new Integrity();
                    if (loaded.baseline == null) loaded.baseline = new Baseline();
                    if (loaded.admin == null) loaded.admin = new AdminBarrier();
                    if (loaded.barrierMaster == null) loaded.barrierMaster = new BarrierMaster();
                    // These eight blocks are restored here rather than in fillUniqueDefaults.
                    if (loaded.uniques.survivor == null) loaded.uniques.survivor = new Uniques.Survivor();
                    if (loaded.uniques.envy == null) loaded.uniques.envy = new Uniques.Envy();
                    if (loaded.uniques.traveler == null) loaded.uniques.traveler = new Uniques.Traveler();
                    if (loaded.uniques.berserker == null) loaded.uniques.berserker = new Uniques.Berserker();
                    if (loaded.uniques.pride == null) loaded.uniques.pride = new Uniques.Pride();
                    if (loaded.uniques.enlarge == null) loaded.uniques.enlarge = new Uniques.Enlarge();
                    if (loaded.uniques.soulConsume == null) loaded.uniques.soulConsume = new Uniques.SoulConsume();
                    if (loaded.uniques.murderer == null) loaded.uniques.murderer = new Uniques.Murderer();
                    // Restored when null or empty, so a Berserker config always has at least the
                    // five default thresholds after load.
                    if (loaded.uniques.berserker.thresholds == null || loaded.uniques.berserker.thresholds.isEmpty())
                        loaded.uniques.berserker.thresholds = new Uniques.Berserker().thresholds;
                    // Without a table of its own the file got the field default, barrier_arts row
                    // included; start from none so the mastery check sees the file's rows only.
                    if (!(rawRoot.get("skillBonuses") instanceof JsonObject)) loaded.skillBonuses = new LinkedHashMap<>();
                    // Null rows from the file are dropped before the containsKey check and the
                    // putIfAbsent merge.
                    loaded.skillBonuses.values().removeIf(Objects::isNull);
                    // The standalone mastery block, re-keyed to barrier_arts.
                    if (rawRoot.has("mastery") && rawRoot.get("mastery").isJsonObject()
                            && !loaded.skillBonuses.containsKey("dravovik:barrier_arts")) {
                        // Missing keys fall back to 0.5, 0.15 and 3. Example: a block with only
                        // healthBonus 0.3 gives a row with mastered health 0.3, mastered cost 0.15
                        // and 3 bonus points.
                        JsonObject old = rawRoot.getAsJsonObject("mastery");
                        SkillBonus arts = new SkillBonus(0, 0,
                                old.has("healthBonus") ? old.get("healthBonus").getAsDouble() : 0.5,
                                old.has("costReduction") ? old.get("costReduction").getAsDouble() : 0.15, 1.0,
                                old.has("bonusPoints") ? old.get("bonusPoints").getAsInt() : 3);
                        // Insert at the front of the map.
                        Map<String, SkillBonus> reordered = new LinkedHashMap<>();
                        reordered.put("dravovik:barrier_arts", arts);
                        reordered.putAll(loaded.skillBonuses);
                        loaded.skillBonuses = reordered;
                        // Marks the file for a rewrite so the converted row is stored under
                        // skillBonuses.
                        masteryPromoted = true;
                    }
                    // Adds only ids the file lacks. Placed after the mastery conversion so a
                    // converted barrier_arts row is not replaced by the default one.
                    defaultSkillBonuses().forEach(loaded.skillBonuses::putIfAbsent);
                    if (loaded.presetBank == null) loaded.presetBank = new PresetBank();
                    // Handles a presetBank object present in the file with skillSlots set to null.
                    if (loaded.presetBank.skillSlots == null) loaded.presetBank.skillSlots = defaultBankSlots();
                    if (loaded.baseline.filterTargets == null)
                        loaded.baseline.filterTargets = new ArrayList<>(List.of("all_mobs", "players"));
                    if (loaded.baseline.projectileShieldDestroyEntities == null)
                        loaded.baseline.projectileShieldDestroyEntities = new ArrayList<>();
                    // Null entries are dropped before the retired ids are removed and before the
                    // requiredSkills pass, which would otherwise dereference them.
                    loaded.modifiers.values().removeIf(Objects::isNull);
                    for (String retired : RETIRED_MODIFIERS) {
                        // Removing a retired id does not trigger a rewrite by itself; the block
                        // stays in the file until some other change causes one.
                        loaded.modifiers.remove(retired);
                    }
                    // Runs after nulls are removed, so every remaining modifier has a non-null
                    // list afterwards.
                    loaded.modifiers.values().forEach(mod -> {
                        if (mod.requiredSkills == null) mod.requiredSkills = new ArrayList<>();
                    });
                    // Same null cleanup as modifiers, so the requiredSkills pass below never meets
                    // a null shape.
                    loaded.shapes.values().removeIf(Objects::isNull);
                    loaded.shapes.values().forEach(shape -> {
                        if (shape.requiredSkills == null) shape.requiredSkills = new ArrayList<>();
                    });
                    // Checks the raw JSON for the key, because a missing key deserializes to the
                    // field default 2 and would look current.
                    boolean rebalanced = !rawRoot.has("formatVersion") || loaded.formatVersion < 2;
                    if (rebalanced) {
                        loaded.formatVersion = 2;
                    }
                    // Runs once per file: it returns true only on the load that first sets both
                    // health flags.
                    boolean doubled = loaded.rebalanceOnce();
                    boolean added = false;
                    // putIfAbsent returns null only when it inserts, since null values were
                    // removed above, so added is true exactly when a default was missing.
                    for (Map.Entry<String, Modifier> e : defaultModifiers().entrySet())
                        if (loaded.modifiers.putIfAbsent(e.getKey(), e.getValue()) == null) added = true;
                    for (Map.Entry<String, Shape> e : defaultShapes().entrySet())
                        if (loaded.shapes.putIfAbsent(e.getKey(), e.getValue()) == null) added = true;
                    // Any migration or added default triggers a rewrite. A present "mastery" key
                    // does too; no field holds it, so the rewritten file drops that block.
                    if (added || doubled || migrated || rebalanced || masteryPromoted || rawRoot.has("mastery")) {
                        // A failed write is ignored and the loaded config is still used in memory;
                        // every migration that triggered the write will run again on the next
                        // load.
                        // Back up the older version's file before it is rewritten (upgrade below keeps this copy).
                        if (!ConfigVersioning.CURRENT.equals(loaded.configVersion)) ConfigVersioning.backup(path, loaded.configVersion);
                        try {
                            // Writes the in-memory config, including defaults merged during this
                            // load; an IOException is swallowed.
                            Files.writeString(path, GSON.toJson(loaded));
                        } catch (IOException e) {
                        }
                    }
                    // Logged after the write attempt, whether or not the write succeeded.
                    if (migrated) {
                        DravoVik.LOGGER.info("[DravoVik] Moved legacy baseline unique settings into the new 'uniques' section of {}",
                                path.getFileName());
                    }
                    if (rebalanced) {
                        DravoVik.LOGGER.info("[DravoVik] Reset the 'containment' and 'spatialBind' sections of {} to their new defaults - the abilities they describe were rebalanced and the old values no longer match what they do.",
                                path.getFileName());
                    }
                    // Only reached when Gson returned a config; otherwise cfg stays the fresh
                    // default.
                    cfg = loaded;
                    // Receives the file path, the loaded config and a fresh default instance, and
                    // stores the returned configVersion on cfg.
                    cfg.configVersion = ConfigVersioning.upgrade(path, cfg, new CustomBarriersConfig(),
                            cfg.configVersion);
                }
            } catch (Exception e) {
                // Catches any exception: I/O, malformed JSON, a non-object root or a value such as
                // a mastery field that cannot be read as a number.
                DravoVik.LOGGER.error("[DravoVik] Could not parse {} - using defaults (file left untouched): {}",
                        path, e.getMessage());
                // Publishes cfg and returns early, skipping the write and upgrade steps.
                instance = cfg;
                return cfg;
            }
        } else {
            // Default shape healths are already the rescaled values, so both flags are set to stop
            // rebalanceOnce from scaling them on the next load.
            cfg.healthDoubled = true;
            cfg.healthRescaled = true;
            try {
                // Creates the config directory if needed; a failed write is logged and the
                // defaults are still cached and returned.
                Files.createDirectories(path.getParent());
                Files.writeString(path, GSON.toJson(cfg));
            } catch (IOException e) {
                DravoVik.LOGGER.error("[DravoVik] Could not write default {}: {}", path, e.getMessage());
            }
        }
        // Publishes the result for get(); this is reached from both the parsed-file and the
        // new-file paths.
        instance = cfg;
        return cfg;
    }
}
