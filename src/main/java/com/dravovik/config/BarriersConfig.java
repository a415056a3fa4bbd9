/*
 * Holds every barrier setting as public fields with built-in defaults, plus per-type entries
 * (BarrierType, with its Filter and SkillBuff maps) keyed by id in types. Gson maps the fields to
 * and from barriers.json in the mod config folder. get() returns the cached instance and calls
 * load() only while none is cached. load() parses the file, repairs null lists and maps, adds
 * "tensura:fear" to two lists, then hands the result to ConfigVersioning.upgrade, which fills
 * remaining nulls from a fresh default object and backs up files of another version. A missing
 * file is written with defaults; an unparsable one is left alone.
 */
package com.dravovik.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.dravovik.DravoVik;
import com.dravovik.platform.Platforms;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Balance, mechanics and visual settings for barriers, read from {@code barriers.json} in the mod
 * config folder.
 */
public class BarriersConfig {

    /** Schema version the file was written with; brought up to date on load. */
    public String configVersion = ConfigVersioning.CURRENT;

    /** Interval between barrier pulses, in seconds. */
    public double pulseIntervalSeconds = 1.0;

    /** How often the containment check runs, in ticks. */
    public int containmentCheckTicks = 1;

    public double fastWallPlayerRange = 96.0;

    /** Default cap on barriers per dimension. */
    public int maxBarriersPerDimension = 64;

    /** Minimum ticks between cross-wall damage hits. */
    public int crossWallDamageCooldownTicks = 5;

    /** Ticks a freshly formed barrier waits before ejecting anyone already inside. */
    public int spawnEjectionGraceTicks = 10;

    /** Floor for barrier radius. */
    public double minimumRadius = 4.0;

    public double barrierPiercingMaxMultiplier = 3.0;

    public int barrierPiercingMaxLevel = 10;

    public boolean honorBarrierBypassLevel = true;

    public boolean ftbEssentialsCompat = true;

    public boolean claimCompat = true;

    /** Length of the shatter animation, in ticks. */
    public int shatterAnimTicks = 16;

    public boolean antiSkillImmuneToBarriers = true;

    public boolean antiSkillImmuneToUniqueBarriers = false;

    public double antiSkillMaxEpRatio = 3.0;

    public double tanyaPhysicalDamageMultiplier = 2.0;

    public double tanyaMagicDamageMultiplier = 0.5;

    public double leonRepairDelaySeconds = 10.0;

    public double leonRepairPercentPerSecond = 2.0;

    public boolean purgeStrayProjectilesInside = true;

    /** Damage types that count as battlewill. */
    public List<String> battlewillDamageTypes = new ArrayList<>(List.of(
            "tensura:aura_slash",
            "tensura:aura_bullet",
            "tensura:hazy_blossom_thrust"
    ));

    /** Damage types that count as magic. */
    public List<String> magicDamageTypes = new ArrayList<>(List.of(
            "tensura:magic",
            "tensura:bullet_magic",
            "tensura:megiddo",
            "tensura:disintegration",
            "tensura:black_flame",
            "tensura:black_lightning",
            "tensura:wicked_light_ray",
            "tensura:holy_damage"
    ));

    /** Damage types per element. */
    public Map<String, List<String>> elementalDamageTypes = defaultElementalDamage();

    /**
     * Builds the element map fresh on each call, so every BarriersConfig and every load gets its
     * own mutable lists. LinkedHashMap keeps insertion order, so a written file lists flame,
     * water, wind, earth and spatial in that order. An id may sit in more than one list:
     * "tensura:black_flame" is both here under flame and in magicDamageTypes.
     */
    private static Map<String, List<String>> defaultElementalDamage() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        map.put("flame", new ArrayList<>(List.of("tensura:fire_elemental", "tensura:burn",
                "tensura:flame_breath", "tensura:heat_wave", "tensura:black_flame")));
        map.put("water", new ArrayList<>(List.of("tensura:water_elemental", "tensura:ice_elemental",
                "tensura:water_blade", "tensura:water_breath", "tensura:ice_breath")));
        map.put("wind", new ArrayList<>(List.of("tensura:wind_elemental", "tensura:tornado",
                "tensura:wind_breath", "tensura:sound_blast")));
        map.put("earth", new ArrayList<>(List.of("tensura:earth_elemental", "tensura:gravity_elemental",
                "tensura:gravity_press", "tensura:gravity_explode", "tensura:petrification")));
        map.put("spatial", new ArrayList<>(List.of("tensura:space_elemental", "tensura:dimension_ray",
                "tensura:severance")));
        return map;
    }

    /** Resistance and nullification skills per element. */
    public Map<String, List<String>> elementalResistanceSkills = defaultElementResistances();

    private static Map<String, List<String>> defaultElementResistances() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        // Each element yields two ids from one pattern, so "flame" gives
        // "tensura:flame_attack_resistance" and "tensura:flame_attack_nullification", and the map
        // ends with five keys holding two ids each.
        for (String element : List.of("flame", "water", "wind", "earth", "spatial")) {
            map.put(element, new ArrayList<>(List.of(
                    "tensura:" + element + "_attack_resistance",
                    "tensura:" + element + "_attack_nullification")));
        }
        return map;
    }

    /**
     * Unlike the lists patched in load, an explicit null here is restored only by
     * ConfigVersioning.fillDefaults, which copies this one-entry default from a fresh instance.
     */
    public List<String> sceneryEntities = new ArrayList<>(List.of(
            "tensura:training_dummy"
    ));

    public double barrierRenderRange = 64.0;
    /** Ticks between visual updates. */
    public int visualIntervalTicks = 8;

    public boolean steadyParticles = false;

    public boolean renderParticles = true;

    /** Circle formation time, in seconds. */
    public double formAnimationSeconds = 1.2;

    /** Dispel dissolve time, in seconds. */
    public double dispelAnimationSeconds = 1.0;

    /** The formation time in ticks, at least one tick. */
    public int formAnimationTicks() {
        // Seconds become ticks at 20 per second, with negatives clamped to zero before rounding
        // and the result raised to at least one. The default 1.2 gives 24.0, rounded to 24; -3
        // gives 0 and then 1; 0.02 gives 0.4, which rounds to 0 and becomes 1.
        return (int) Math.max(1L, Math.round(Math.max(0.0, formAnimationSeconds) * 20.0));
    }

    /** The dissolve time in ticks, same floor. */
    public int dispelAnimationTicks() {
        // Same conversion as formAnimationTicks: the default 1.0 second gives 20 ticks, and 0.025
        // gives 0.5, which Math.round takes up to 1.
        return (int) Math.max(1L, Math.round(Math.max(0.0, dispelAnimationSeconds) * 20.0));
    }

    /** How long the glass ripple lasts, in seconds. */
    public double glassRippleSeconds = 0.8;

    /** How fast the ripple wavefront travels. */
    public double glassRippleSpeed = 16.0;

    /** Minimum gap between ripples on one barrier, in ticks. */
    public int glassRippleMinIntervalTicks = 6;

    public double cubeHealthFactor = 0.85;

    /** Effect ids that prevent casting. */
    public List<String> castBlockingEffects = new ArrayList<>(List.of("tensura:anti_magic", "tensura:anti_skill"));

    /** Dimension ids no barrier may be established in. */
    public List<String> blockedDimensions = new ArrayList<>();

    public double nestedBarrierUpkeepMultiplier = 2.0;

    /**
     * If the file sets this to null, load puts back these same two ids before versioning runs.
     */
    public List<String> spatialDamageTypes = new ArrayList<>(List.of(
            "tensura:space_elemental",
            "tensura:dimension_ray"
    ));

    /** Damage types that cost the barrier no integrity. */
    public List<String> noIntegrityDamageTypes = new ArrayList<>(List.of(
            "tensura:soul_consumed",
            "tensura:fear"
    ));

    /**
     * load adds "tensura:fear" to this list and to noIntegrityDamageTypes whenever it is missing,
     * so deleting it from the file has no effect once loaded; the contains check keeps it from
     * being added twice.
     */
    public List<String> alwaysBlockedDamageTypes = new ArrayList<>(List.of(
            "tensura:fear"
    ));

    /**
     * Keyed by type id. A null or empty map in the file is replaced by defaultTypes(), so writing
     * {} brings admin_panel back; a non-empty map is kept as read, with no default entries merged
     * in.
     */
    public Map<String, BarrierType> types = defaultTypes();

    /**
     * Gson creates each entry through the no-arg constructor, so keys missing from the JSON keep
     * these initial values. load repairs only the null lists, the skillBuffs map and filter, and
     * fillDefaults does not reach inside the types map, so a string such as shape or particle set
     * to null stays null.
     */
    public static class BarrierType {
        /** Barrier shape, such as "sphere" (default) or "panel". */
        public String shape = "sphere";

        /** Triangle only: the pyramid's height in blocks. */
        public double triangleHeight = 48.0;

        /** Number of stacked dome layers. */
        public int layers = 1;

        public double layerCarryPercent = 0.3;

        /** Base radius before the per-magicule bonus. */
        public double radius = 16.0;

        /** Radius ceiling. */
        public double maxRadius = 128.0;

        /** Extra radius granted per magicule. */
        public double radiusPerMagicule = 0.0;

        /**
         * A null filter is replaced in load by a new Filter holding the Filter defaults, including
         * the single "hostile_mobs" target.
         */
        public Filter filter = new Filter();

        public boolean suppressHostileSpawns = false;

        /** Effects applied to creatures inside. */
        public List<String> effects = new ArrayList<>();

        public List<String> protectedEffects = new ArrayList<>();

        /** Incoming damage multiplier for creatures inside. */
        public double damageTakenMultiplier = 1.0;

        public double igniteSeconds = 0.0;

        public boolean containment = false;

        public boolean blockEntry = false;

        /**
         * Each of these four target lists is replaced by an empty list in load when the file gives
         * null.
         */
        public List<String> containmentTargets = new ArrayList<>();

        public List<String> blockEntryTargets = new ArrayList<>();

        public List<String> envyTargets = new ArrayList<>();

        public List<String> travelerTargets = new ArrayList<>();

        public boolean spatialLock = false;

        public boolean battlefield = false;

        public boolean veil = false;
        public int clashLevel = 0;

        public boolean embracingDrain = false;

        public boolean enrage = false;

        public boolean deepSleep = false;
        public boolean nuclearBomb = false;
        public boolean lastChance = false;
        public boolean indestructibleWall = false;
        public boolean takeover = false;
        public boolean reflector = false;
        public boolean acceleration = false;
        public boolean familyBond = false;
        public boolean fullCounter = false;
        public boolean survivor = false;
        public double incomingDamageFactor = 1.0;
        public boolean envy = false;
        public boolean traveler = false;
        public boolean berserker = false;
        public boolean pride = false;
        public boolean enlarge = false;
        public double magiculeRegenMultiplier = 1.0;
        public boolean royalBeast = false;
        public boolean berserk = false;
        public boolean nonViolence = false;
        public int thornsLevel = 0;
        public String elementResistance = "";

        public boolean preventFlight = false;

        public boolean grantFlight = false;

        /** Older files may still use the squash* names. */
        @SerializedName(value = "shrinkTall", alternate = "squashTall")
        public boolean shrinkTall = false;

        /**
         * Gson accepts "squashAboveScale" in place of "shrinkAboveScale" when reading but always
         * writes the shrink name; shrinkToScale below works the same way.
         */
        @SerializedName(value = "shrinkAboveScale", alternate = "squashAboveScale")
        public double shrinkAboveScale = 1.0;

        @SerializedName(value = "shrinkToScale", alternate = "squashToScale")
        public double shrinkToScale = 1.0;

        public boolean flameField = false;
        public double flameIgniteSeconds = 4.0;

        public double sizePenaltyReduction = 0.0;
        public int structuralIntegrityLevel = 0;
        public boolean soulConsume = false;

        public double magiculeRegenBoost = 0.0;
        public double auraRegenBoost = 0.0;

        public boolean murderer = false;

        public String murdererMode = "";

        public boolean hasUniqueModifier = false;

        public boolean sealsOwnSide = false;

        public boolean sealsEntryForOwnSide = false;

        /** Skills that let a player pass the barrier's containment. */
        public List<String> containmentBypassSkills = new ArrayList<>();

        public double wallPushStrength = 0.4;
        public String wallImpactSound = "minecraft:block.amethyst_block.chime";

        public boolean alertOwner = false;
        public double alertOwnerMinEP = 0.0;

        public boolean effectsAffectOwner = false;

        public double magiculeRegenReduction = 0.0;
        public double auraRegenReduction = 0.0;

        public double casterSuppressionFactor = 0.5;
        public boolean disableNullifications = false;

        public double healingReduction = 0.0;
        public int regenDownLevel = 0;
        public int regenDownMaxLevel = 0;
        public double magiculeDrainPercent = 0.0;
        public double auraDrainPercent = 0.0;
        public double drainIntervalSeconds = 15.0;

        public double oppressionChance = 0.0;
        public double oppressionIntervalSeconds = 15.0;
        public double oppressionDurationSeconds = 8.0;
        public double magicDamageReduction = 0.0;

        public boolean distortionField = false;
        public boolean dominion = false;
        public boolean domain = false;
        public int arroganzLevel = 0;

        public List<String> requiredSkills = new ArrayList<>();
        public boolean opOnly = false;

        public boolean magicCircle = false;
        public double magicCircleCastSeconds = 3.0;
        public double magicCircleStrengthMultiplier = 2.0;

        public double castCooldownSeconds = 10.0;
        public int maxPerPlayer = 1;
        public double magiculeCastCost = 0.0;

        public double repairPercentPerSecond = 2.0;
        public double repairMagiculePerIntegrity = 1.0;
        public double repairDamageLockoutSeconds = 30.0;

        /**
         * Keyed by name to a SkillBuff; load turns a null map into an empty LinkedHashMap.
         */
        public Map<String, SkillBuff> skillBuffs = new LinkedHashMap<>();

        public double maxIntegrity = 0.0;
        public double integritySizeExponent = 1.0;
        public double integrityDrainPerEP = 0.0;
        public double contactDrainPercentPerSecond = 2.0;
        public double contactDrainEpExponent = 0.5;
        public double contactDrainMaxMultiplier = 5.0;
        public double contactDrainMinMultiplier = 0.1;
        public double contactDrainPerEntity = 0.5;
        public double escapeDrainMultiplier = 5.0;
        public double integrityRegenPerSecond = 1.0;

        public boolean blockCrossWallDamage = false;
        public double wallDamageFactor = 1.0;
        public boolean blockMeleeCrossWall = false;
        public boolean blockRangedCrossWall = false;
        public boolean sealOwnerAcrossWall = false;
        public boolean blockProjectiles = false;
        public double projectileWallDamage = 4.0;
        public boolean reflectProjectiles = false;
        public boolean protectBlocks = false;
        public double explosionDamageFactor = 25.0;
        public List<String> destroyForeignEntities = new ArrayList<>();
        public boolean meleeHittable = true;

        public double magiculeUpkeepPerSecond = 0.0;
        public double upkeepSizeExponent = 1.0;

        // Visual and sound
        public String particle = "minecraft:end_rod";
        public int particleCount = 40;
        public String gridColor = "#B060FF";
        public boolean glassShell = true;
        public float glassAlpha = 0.22F;
        public boolean glassRipple = true;
        public float lineOpacity = 0.85F;
        public boolean soundIsolation = false;
        public boolean astralBind = true;
        public boolean spiritFormFree = false;
        public List<String> glassColors = new ArrayList<>();
        public double glassColorCycleSeconds = 3.0;
        public float gridScale = 1.4F;
        public int gridRings = 4;
        public int gridMeridians = 6;
        public boolean rimRing = true;
        public String formSound = "minecraft:block.beacon.activate";
        public String hitFlareSound = "";
    }

    /**
     * An entry written as {} gets 1.0 for all three fields, because Gson starts from these initial
     * values.
     */
    public static class SkillBuff {
        public double integrityMultiplier = 1.0;
        public double upkeepMultiplier = 1.0;
        public double radiusMultiplier = 1.0;
    }

    /**
     * Gson fills a Filter from the object under a type's "filter" key, and missing keys keep these
     * values. Since fillDefaults stops at the types map, a targets list set to null stays null.
     */
    public static class Filter {
        public List<String> targets = new ArrayList<>(List.of("hostile_mobs"));
        public List<String> alignments = new ArrayList<>();
        public List<String> races = new ArrayList<>();
        public double minEP = 0.0;
        public boolean excludeOwner = true;
        public boolean excludeOwnerSubordinates = true;
        public String bypassAttribute = "";
        public double bypassAttributeMin = 1.0;
    }

    /**
     * Called both for a fresh BarriersConfig and whenever load finds the types map null or empty;
     * each call builds new objects, so no two configs share a BarrierType.
     */
    private static Map<String, BarrierType> defaultTypes() {
        Map<String, BarrierType> map = new LinkedHashMap<>();
        BarrierType panel = new BarrierType();
        // Replaces the filter's target list with a new one rather than editing the default list in
        // place.
        panel.shape = "panel"; panel.opOnly = true; panel.filter.targets = new ArrayList<>(List.of("all_mobs", "players"));
        // Overrides several class defaults with zero, for example castCooldownSeconds 10.0 and
        // maxPerPlayer 1 both become 0.
        panel.maxIntegrity = 0; panel.magiculeUpkeepPerSecond = 0; panel.castCooldownSeconds = 0; panel.maxPerPlayer = 0;
        panel.gridColor = "#B060FF";
        map.put("admin_panel", panel);
        return map;
    }

    // --- Persistence ------------------------------------------------------

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * volatile lets get() read the cache without locking and still see the object load() stored.
     */
    private static volatile BarriersConfig instance;

    public static BarriersConfig get() {
        // Reads the field once into a local, so the null check and the returned value refer to the
        // same object. While nothing is cached, threads calling at once each go through the
        // synchronized load() in turn, and each rereads the file.
        BarriersConfig c = instance;
        return c != null ? c : load();
    }

    public static synchronized BarriersConfig load() {
        Path path = Platforms.get().modConfigDir().resolve("barriers.json");
        // Starts from defaults; this object is cached as is when the file is missing or Gson
        // returns null.
        BarriersConfig c = new BarriersConfig();
        if (Files.exists(path)) {
            try {
                // Gson returns null for an empty file, which leaves c at the defaults without
                // rewriting the file or running the version upgrade.
                BarriersConfig read = GSON.fromJson(Files.readString(path), BarriersConfig.class);
                if (read != null) {
                    // An explicit JSON null would leave these lists null; each is rebuilt here
                    // before the loop below calls contains or add on it.
                    if (read.spatialDamageTypes == null) read.spatialDamageTypes = new ArrayList<>(List.of("tensura:space_elemental", "tensura:dimension_ray"));
                    // Restores only "tensura:soul_consumed"; the loop below then appends
                    // "tensura:fear", giving the same two ids as the field default.
                    if (read.noIntegrityDamageTypes == null) read.noIntegrityDamageTypes = new ArrayList<>(List.of("tensura:soul_consumed"));
                    if (read.alwaysBlockedDamageTypes == null) read.alwaysBlockedDamageTypes = new ArrayList<>(List.of("tensura:fear"));
                    // Make sure existing files also carry these ids.
                    for (String id : new String[]{"tensura:fear"}) {
                        if (!read.noIntegrityDamageTypes.contains(id)) read.noIntegrityDamageTypes.add(id);
                        if (!read.alwaysBlockedDamageTypes.contains(id)) read.alwaysBlockedDamageTypes.add(id);
                    }
                    // These run before upgrade, so a null here ends as an empty list and
                    // castBlockingEffects does not get back its two default ids.
                    if (read.castBlockingEffects == null) read.castBlockingEffects = new ArrayList<>();
                    if (read.blockedDimensions == null) read.blockedDimensions = new ArrayList<>();
                    if (read.types == null || read.types.isEmpty()) {
                        read.types = defaultTypes();
                    }
                    // Every type entry has its null lists replaced in place. A type whose value is
                    // JSON null makes t.filter throw, which the catch below turns into a full
                    // fall-back to defaults.
                    read.types.values().forEach(t -> {
                        if (t.filter == null) t.filter = new Filter();
                        if (t.effects == null) t.effects = new ArrayList<>();
                        if (t.protectedEffects == null) t.protectedEffects = new ArrayList<>();
                        if (t.containmentBypassSkills == null) t.containmentBypassSkills = new ArrayList<>();
                        if (t.requiredSkills == null) t.requiredSkills = new ArrayList<>();
                        if (t.skillBuffs == null) t.skillBuffs = new LinkedHashMap<>();
                        if (t.glassColors == null) t.glassColors = new ArrayList<>();
                        if (t.destroyForeignEntities == null) t.destroyForeignEntities = new ArrayList<>();
                        if (t.containmentTargets == null) t.containmentTargets = new ArrayList<>();
                        if (t.blockEntryTargets == null) t.blockEntryTargets = new ArrayList<>();
                        if (t.envyTargets == null) t.envyTargets = new ArrayList<>();
                        if (t.travelerTargets == null) t.travelerTargets = new ArrayList<>();
                    });
                    c = read;
                    // upgrade fills the remaining null non-primitive fields, such as
                    // elementalDamageTypes or a string field, from a fresh default instance, backs
                    // up a file whose stored version differs from ConfigVersioning.CURRENT, and
                    // returns CURRENT. The repaired config lives in memory only; the file on disk
                    // is not rewritten. A file without configVersion keeps the initializer value
                    // CURRENT and so is not backed up.
                    c.configVersion = ConfigVersioning.upgrade(path, c, new BarriersConfig(), c.configVersion);
                }
            } catch (Exception e) {
                // A broken file is left untouched; the defaults are used in memory only.
                DravoVik.LOGGER.error("[DravoVik] Could not parse {} - using defaults (file left untouched): {}",
                        path, e.getMessage());
                // Discards whatever read had produced and caches fresh defaults, so later get()
                // calls use them without retrying the broken file until load() is called again.
                c = new BarriersConfig();
                instance = c;
                return c;
            }
        } else {
            try {
                // Creates the config folder first, since writeString fails when the parent
                // directory is missing.
                Files.createDirectories(path.getParent());
                Files.writeString(path, GSON.toJson(c));
            } catch (IOException e) {
                DravoVik.LOGGER.error("[DravoVik] Could not write default {}: {}", path, e.getMessage());
            }
        }
        // Publishes the loaded or default object through the volatile field for get().
        instance = c;
        return c;
    }
}
