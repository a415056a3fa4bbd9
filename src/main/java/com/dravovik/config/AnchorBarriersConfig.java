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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Barrier anchor settings, loaded from and saved back to anchor_barriers.json.
 */
public class AnchorBarriersConfig {

    // ---- Versioning ----

    public String configVersion = "3.0.0";

    /** The one-shot rebalance done on first load (see {@link #rebalanceOnce()}). */
    public boolean rebalanced = false;

    /**
     * The one-shot health rescale, separate from the first rebalance: a config that was
     * already rebalanced still takes this step once.
     */
    public boolean rescaled = false;

    // ---- Coverage maths ----

    /** Coverage counted as the sphere's surface area. */
    public static final String COVERAGE_SHELL = "shell";
    /** Coverage counted as the sphere's volume. */
    public static final String COVERAGE_VOLUME = "volume";
    /** Coverage counted as the area of the circular footprint. */
    public static final String COVERAGE_FOOTPRINT = "footprint";

    // ---- The anchor ----

    public boolean enabled = true;

    /** Smallest allowed barrier radius. */
    public double minRadius = 4;

    /** Radius used when the requested one is not a finite number. */
    public double defaultRadius = 8;

    /** How coverage is counted: shell, volume or footprint. */
    public String coverageMode = COVERAGE_SHELL;

    /** How long raising a barrier takes, in seconds per block of radius. */
    public double activationSecondsPerRadius = 45.0 / 24.0;

    /** Cap on a barrier's activation time. */
    public double maxActivationSeconds = 1800.0;

    // ---- Integrity curve ----

    /** Barrier health at the smallest radius. */
    public double integritySmallRadius = 4;
    public double integrityAtSmallRadius = 56250;

    /** Barrier health at the largest radius. */
    public double integrityLargeRadius = 64;
    public double integrityAtLargeRadius = 18750;

    /** Number of barrier layers. */
    public int layers = 1;

    public double layerCarryPercent = 0.30;
    public List<String> shapes = new ArrayList<>(List.of(
        "sphere", "striped", "hexagon", "leon", "cube"
    ));

    /**
     * Shipped shapes that have already been offered; a shipped shape missing here is
     * added to {@link #shapes} on load.
     */
    public List<String> offeredShapes = new ArrayList<>(List.of(
        "sphere", "striped", "hexagon"
    ));

    /** Seconds an anchor sits collapsed before it can be used again. */
    public double downtimeSecondsAfterCollapse = 300.0;

    /** Whether admins bypass the anchor's rules. Off by default. */
    public boolean adminsBypassAnchorRules = false;

    public boolean redstoneControl = true;

    // ---- Self-repair ----

    /** Whether a barrier repairs its own damage while its fuel pays. */
    public boolean selfRepair = true;

    /** Seconds without damage before repair begins. */
    public double repairAfterUndamagedSeconds = 180.0;

    /** Health recovered per second, in percent, once repair has begun. */
    public double repairPercentPerSecond = 0.5;

    /** Upkeep multiplier while repairing. */
    public double repairFuelMultiplier = 1.15;

    /** Exponent of the power law through the two integrity points; 0 when health does not fall with radius. */
    public double integrityExponent() {
        // With the defaults the ratio is 56250 / 18750 = 3 and the radius span is 64 / 4 = 16, so
        // the exponent is ln 3 / ln 16 ≈ 0.396. The Math.max(1.0, …) guards only keep the divisors
        // at least 1.
        double ratio = integrityAtSmallRadius / Math.max(1.0, integrityAtLargeRadius);
        double radius = integrityLargeRadius / Math.max(1.0, integritySmallRadius);
        return (ratio > 1.0 && radius > 1.0) ? Math.log(ratio) / Math.log(radius) : 0.0;
    }

    // ---- Upkeep ----

    /**
     * Upkeep in milli-units per second (1000 = 1 unit): a base plus this much per block
     * of radius.
     */
    public long baseFuelMilliUnitsPerSecond = 20_000L;      // flat base: 20 units/s
    public long fuelMilliUnitsPerSecondPerRadius = 1_500L;  // each block of radius adds this

    /** Scales the base and per-radius upkeep only. Modifier rates are not affected by this. */
    public double baseFuelMultiplier = 0.75;

    /** Scales every modifier's per-level upkeep. */
    public double modifierFuelMultiplier = 0.85;

    /** Most fuel an anchor can hold, in milli-units. */
    public long fuelCapacityMilliUnits = 128_000_000L;

    /** Whether fuel is consumed while the barrier is being raised. */
    public boolean consumeDuringActivation = true;

    /** Fuel each item yields, in milli-units, keyed by item id. */
    public Map<String, Long> fuels = defaultFuels();

    private static Map<String, Long> defaultFuels() {
        Map<String, Long> f = new LinkedHashMap<>();
        f.put("tensura:low_quality_magic_crystal", 2_400_000L);
        f.put("tensura:low_quality_magic_crystal_block", 21_600_000L);
        f.put("tensura:medium_quality_magic_crystal", 6_000_000L);
        f.put("tensura:medium_quality_magic_crystal_block", 54_000_000L);
        f.put("tensura:high_quality_magic_crystal", 10_000_000L);
        f.put("tensura:high_quality_magic_crystal_block", 90_000_000L);
        f.put("tensura:magic_ore_shard", 90_000_000L);
        f.put("tensura:magic_ore_block", 810_000_000L);
        return f;
    }

    /** A barrier core, keyed by item id in {@link #cores}. */
    public static class Core {
        public boolean allowed = true;
        /** Multiplies this barrier's integrity. */
        public double integrityMultiplier = 1.0;
        public boolean freeSpiritForm = false;
        /** Multiplies this barrier's fuel rate. Modifier rates remain unchanged. */
        public double fuelMultiplier = 1.0;
        /** Multiplies magicule regeneration inside this barrier. */
        public double magiculeRegenMultiplier = 1.0;
        /** Prevents flight inside the barrier. */
        public boolean preventFlight = false;

        /** Grants flight to those inside the barrier. */
        public boolean grantFlight = false;

        public boolean preventWarp = false;

        /** Shrinks tall bodies inside the barrier. */
        @SerializedName(value = "shrinkTall", alternate = "squashTall")
        public boolean shrinkTall = false;

        /** Spreads fire inside the barrier. */
        public boolean flameField = false;

        public Core() {}

        private Core(double integrity, boolean freeSpirit) {
            integrityMultiplier = integrity;
            freeSpiritForm = freeSpirit;
        }

        private Core(double integrity, boolean freeSpirit, double fuelMultiplier) {
            this(integrity, freeSpirit);
            this.fuelMultiplier = fuelMultiplier;
        }
    }

    /** Barrier cores keyed by item id. */
    public Map<String, Core> cores = defaultCores();

    private static Map<String, Core> defaultCores() {
        Map<String, Core> c = new LinkedHashMap<>();
        c.put("tensura:magic_stone", new Core(1.15, false));
        c.put("tensura:daemon_core", new Core(1.0, true));
        Core charybdis = new Core(1.0, false);
        charybdis.magiculeRegenMultiplier = 3.0;
        c.put("tensura:charybdis_core", charybdis);
        Core earth = new Core(1.0, false);
        earth.preventFlight = true;
        c.put("tensura:element_core_earth", earth);
        Core slime = new Core(1.0, false);
        slime.shrinkTall = true;
        c.put("tensura:slime_core", slime);
        Core flame = new Core(1.0, false);
        flame.flameField = true;
        c.put("tensura:element_core_fire", flame);
        Core space = new Core(1.0, false, 0.75);
        space.preventWarp = true;
        c.put("tensura:element_core_space", space);
        Core wind = new Core(1.0, false);
        wind.grantFlight = true;
        c.put("tensura:element_core_wind", wind);
        return c;
    }

    /** Fuel this item yields; 0 if it is not fuel. */
    public long fuelValue(@Nullable class_1799 stack) {
        if (stack == null || stack.method_7960()) return 0;
        var id = class_7923.field_41178.method_10221(stack.method_7909());
        Long value = id == null ? null : fuels.get(id.toString());
        // A null stack, or one where method_7960() is true, yields 0, as does an unknown id.
        return value == null ? 0 : Math.max(0, value);
    }

    // ---- Barrier cores ----

    /** The allowed barrier core for this item, or null. */
    public @Nullable Core coreFor(@Nullable class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;
        var id = class_7923.field_41178.method_10221(stack.method_7909());
        return id == null ? null : coreFor(id.toString());
    }

    /** The allowed barrier core for this item id, or null. */
    public @Nullable Core coreFor(@Nullable String itemId) {
        if (itemId == null || itemId.isBlank()) return null;
        Core core = cores.get(itemId);
        // A disallowed core is treated like an unknown one.
        return core != null && core.allowed ? core : null;
    }

    // ---- Wall contact & attacks on the barrier ----

    /** Damage factor for wall contact. */
    public double wallDamageFactor = 1.0;

    /** Damage a projectile deals when it strikes the wall. */
    public double projectileWallDamage = 4;

    /** Damage factor for explosions hitting the wall. */
    public double explosionDamageFactor = 25;

    /** Push strength from wall contact. */
    public double wallPushStrength = 0.4;

    /** Sound played where contact damages the wall (amethyst chime); empty = silent. */
    public String wallImpactSound = "minecraft:block.amethyst_block.chime";

    /** Whether the wall takes melee hits. */
    public boolean meleeHittable = true;

    /** Barrier health restored per second. */
    public double integrityRegenPerSecond = 0.0;

    // ---- Filters and visuals ----

    /** Entity categories the barrier's rules target. */
    public List<String> filterTargets = new ArrayList<>(List.of("all_mobs", "players"));

    /** Whether the owner's subordinates are left out of the targets. */
    public boolean excludeOwnerSubordinates = true;

    /** Entity ids handled by the projectile shield's destroy rule. */
    public List<String> projectileShieldDestroyEntities = new ArrayList<>(List.of(
        "tensura:mud_spike", "tensura:water_jail", "tensura:disintegration",
        "tensura:explosion_circle", "tensura:magic_explosion", "tensura:shadow_bind_hands"
    ));

    /** Line colour, hex. */
    public String gridColor = "#55DFFF";

    /** Glass colours, cycled while the barrier is active. */
    public List<String> glassColors = new ArrayList<>(List.of("#55DFFF", "#8A7DFF"));

    public float glassAlpha = 0.28f;
    /** Mesh-line opacity (0..1). */
    public float lineOpacity = 0.9f;

    /** Seconds for one complete loop through the glass colours. */
    public double glassColorCycleSeconds = 6.0;

    /** Regeneration boost per modifier level. */
    public double regenBoostPerLevel = 0.15;

    // ---- Tiers ----

    /** Tier rows keyed by level. */
    public Map<String, Tier> tiers = defaultTiers();

    /** Endpoints of the default health and upkeep curves across the tier levels. */
    public double tierHealthAtBottom = 0.65;
    public double tierHealthAtTop = 0.975;
    public double tierUpkeepAtBottom = 1.5;
    public double tierUpkeepAtTop = 1.1;
    /** Exponent that eases the position along the curve; 1 is linear. */
    public double tierCurve = 1.0;
    /** The ladder's top level. */
    public int topTier = 4;

    /** Geometric interpolation between the two endpoints, eased by {@link #tierCurve}. */
    public double tierCurveValue(double bottom, double top, int level) {
        // Levels at or beyond topTier use the top endpoint, and negative levels use the bottom
        // one. For health with defaults, level 2 gives position 0.5 and 0.65 × 1.5^0.5 ≈ 0.796.
        // For upkeep, 1.5 × (1.1/1.5)^0.5 ≈ 1.284.
        double span = Math.max(1, topTier);
        double position = Math.max(0.0, Math.min(1.0, level / span));
        if (tierCurve > 0.0 && tierCurve != 1.0) position = Math.pow(position, tierCurve);
        return bottom > 0.0 && top > 0.0 ? bottom * Math.pow(top / bottom, position) : 1.0;
    }

    /** The tier's own health multiplier, or the curve value when it is not positive. */
    public double tierHealthMultiplier(int level) {
        Tier tier = tier(level);
        // The shipped rows all set explicit multipliers, so the curve is used only for rows set to
        // 0. The curve takes the caller's level even when tier() fell back to row "0".
        if (tier.integrityMultiplier > 0.0) return tier.integrityMultiplier;
        // the default curve runs from 0.65 to 0.975 over four levels
        return tierCurveValue(tierHealthAtBottom, tierHealthAtTop, level);
    }

    /** The tier's own upkeep multiplier, or the curve value when it is not positive. */
    public double tierUpkeepMultiplier(int level) {
        Tier tier = tier(level);
        if (tier.fuelMultiplier > 0.0) return tier.fuelMultiplier;
        // the default curve starts at 1.5x and reaches 1.1x at the top tier
        return tierCurveValue(tierUpkeepAtBottom, tierUpkeepAtTop, level);
    }

    public static class Tier {
        /** Largest radius at this tier. */
        public double maxRadius = 16;
        /** Multiplier on barrier integrity; 0 falls back to the curve above. */
        public double integrityMultiplier = 1.0;
        /** Multiplier on the fuel rate; 0 falls back to the curve above. */
        public double fuelMultiplier = 1.0;
        /** Barrier cores an anchor may carry at this tier. */
        public int coreSlots = 0;
        public List<String> modifiers = new ArrayList<>();
        /**
         * Shapes unlocked at this level; null takes the shipped row's list on load. An
         * empty list at the top tier unlocks every shape.
         */
        public List<String> shapes = null;

        public Tier() {}

        /**
         * The first argument sets maxRadius. Rows made this way always start with an empty shapes
         * list.
         */
        private Tier(double health, double integrity, double fuel, int coreSlots, String... modifiers) {
            maxRadius = health;
            integrityMultiplier = integrity;
            fuelMultiplier = fuel;
            this.coreSlots = coreSlots;
            this.modifiers = new ArrayList<>(List.of(modifiers));
            shapes = new ArrayList<>();
        }

        private Tier shapes(String... newShapes) {
            shapes = new ArrayList<>(List.of(newShapes));
            return this;
        }
    }

    private static Map<String, Tier> defaultTiers() {
        Map<String, Tier> t = new LinkedHashMap<>();
        t.put("0", new Tier(32, 0.75, 1.75, 0, "containment", "block_entry", "projectile_shield", "protect_blocks", "alert_owner")
            .shapes("sphere", "striped"));
        t.put("1", new Tier(48, 1.0, 1.5, 0, "astral_bind", "thorns", "sound_isolation", "reflect_projectiles")
            .shapes("hexagon"));
        t.put("2", new Tier(64, 1.25, 1.25, 1, "spatial_lock", "elemental_resistance", "multilayer", "structural_integrity", "suppress_spawns")
            .shapes("cube"));
        t.put("3", new Tier(80, 1.75, 1.0, 1, "distortion_field", "magic_jamming")
            .shapes("leon"));
        t.put("4", new Tier(96, 2.0, 0.75, 2,
            "magicule_regen_down", "aura_regen_down")
            .shapes()); // empty at the top tier: every shape is unlocked
        return t;
    }

    /** The tier for this level; unknown levels take tier 0. */
    public Tier tier(int level) {
        // Negative levels read row "0".
        Tier found = tiers.get(Integer.toString(Math.max(0, level)));
        if (found != null) return found;
        Tier fallback = tiers.get("0");
        return fallback != null ? fallback : new Tier();
    }

    /** Every modifier unlocked at or below this level. */
    public Set<String> modifiersUpTo(int level) {
        Set<String> allowed = new LinkedHashSet<>();
        // A cumulative union that skips gaps, with lower levels' modifiers first in iteration
        // order.
        for (int current = 0; current <= Math.max(0, level); current++) {
            Tier registered = tiers.get(Integer.toString(current));
            if (registered != null && registered.modifiers != null) {
                allowed.addAll(registered.modifiers);
            }
        }
        return allowed;
    }

    /** Whether this level's row lists no modifiers, which allows all of them. */
    public boolean tierAllowsEverything(int level) {
        Tier registered = tiers.get(Integer.toString(Math.max(0, level)));
        // A missing row allows nothing. After sanitize a null list has become empty, so an empty
        // list is the signal. The shipped top row lists two modifiers, so by default no level
        // allows everything.
        return registered != null && (registered.modifiers == null || registered.modifiers.isEmpty());
    }

    /**
     * The modifier whitelist: only listed modifiers can be applied, each capped at its level.
     * {@link #sanitize} forces the unique modifiers back to disallowed.
     *
     * fuelMilliUnitsPerSecondPerLevel is that modifier's upkeep add-on (milli-units per second
     * per level of it), scaled by its level.
     */
    public static class Modifier {
        public boolean allowed = true;
        public int maxLevel = 1;
        public long fuelMilliUnitsPerSecondPerLevel = 0;

        public Modifier() {}

        private Modifier(boolean allowed, int maxLevel, long milliUnitsPerSecond) {
            this.allowed = allowed;
            this.maxLevel = maxLevel;
            this.fuelMilliUnitsPerSecondPerLevel = milliUnitsPerSecond;
        }
    }

    public Map<String, Modifier> modifiers = defaultModifiers();

    private static Map<String, Modifier> defaultModifiers() {
        Map<String, Modifier> m = new LinkedHashMap<>();
        add(m, "containment", true, 1, 7_500);
        add(m, "block_entry", true, 1, 7_500);
        add(m, "projectile_shield", true, 1, 11_250);
        add(m, "reflect_projectiles", false, 1, 15_000);
        add(m, "protect_blocks", true, 1, 4_500);
        add(m, "sound_isolation", true, 1, 1_500);
        add(m, "astral_bind", true, 1, 5_250);
        add(m, "multilayer", true, 2, 12_000);
        add(m, "alert_owner", true, 1, 750);
        add(m, "suppress_spawns", true, 1, 6_000);
        add(m, "spatial_lock", true, 1, 12_000);
        add(m, "magicule_regen_down", true, 3, 2_500);
        add(m, "aura_regen_down", true, 3, 2_500);
        add(m, "regen_down", false, 5, 2_500);
        add(m, "disable_nullifications", false, 1, 10_000);
        add(m, "magicule_drain", false, 10, 2_500);
        add(m, "aura_drain", false, 10, 2_500);
        add(m, "magicule_regen_boost", true, 3, 6_000);
        add(m, "aura_regen_boost", true, 3, 6_000);
        add(m, "magic_jamming", true, 5, 4_500);
        add(m, "distortion_field", true, 1, 18_000);
        add(m, "clash", false, 10, 4_000);
        add(m, "thorns", true, 10, 1_500);
        add(m, "structural_integrity", true, 5, 3_000);
        add(m, "elemental_resistance", true, 1, 15_000);
        add(m, "oppression", false, 5, 0);
        // Unique modifiers: sanitize always forces these to disallowed.
        add(m, "anti_magic", false, 1, 0);
        add(m, "anti_skill", false, 1, 0);
        add(m, "dominion", false, 1, 0);
        add(m, "domain", false, 1, 0);
        add(m, "arroganz", false, 10, 0);
        add(m, "battlefield", false, 1, 0);
        add(m, "veil", false, 1, 0);
        add(m, "embracing_drain", false, 1, 0);
        add(m, "enrage", false, 1, 0);
        add(m, "deep_sleep", false, 1, 0);
        add(m, "nuclear_bomb", false, 1, 0);
        add(m, "last_chance", false, 1, 0);
        add(m, "indestructible_wall", false, 1, 0);
        add(m, "takeover", false, 1, 0);
        add(m, "reflector", false, 1, 0);
        add(m, "acceleration", false, 1, 0);
        add(m, "family_bond", false, 1, 0);
        add(m, "full_counter", false, 1, 0);
        return m;
    }

    private static void add(Map<String, Modifier> m, String id, boolean allowed, int maxLevel, long milliUnitsPerSecond) {
        m.put(id, new Modifier(allowed, maxLevel, milliUnitsPerSecond));
    }

    /**
     * "chained" is accepted here but is neither shipped nor listed in any tier. It can only come
     * from a hand-edited shapes list.
     */
    private static final java.util.Set<String> SHAPE_ALLOWLIST =
        java.util.Set.of("sphere", "striped", "hexagon", "chained", "leon", "cube");

    /** Resolve a requested shape to a valid one (falls back to the first unlocked shape). */
    public String clampShape(@Nullable String requested) {
        String wanted = requested == null ? "" : requested.trim().toLowerCase(java.util.Locale.ROOT);
        // Requests are trimmed and lowercased to match the list, which sanitize has lowercased
        // too.
        return shapes.contains(wanted) ? wanted : (shapes.isEmpty() ? "sphere" : shapes.get(0));
    }

    /** Whether the shape is unlocked at or below this level. */
    public boolean shapeAllowed(int level, @Nullable String shape) {
        // The shape must already be in the global list as given. Unlike clampShape, no trimming or
        // lowercasing is done here.
        if (shape == null || !shapes.contains(shape)) return false;
        Tier requestedTier = tiers.get(Integer.toString(Math.max(0, level)));
        // Only the row for exactly this level counts, and only when its list is empty. With the
        // defaults, level 4 allows every shape in shapes, including "chained" if it has been
        // listed. A level above the highest row gets only the union below.
        if (level >= topTier && requestedTier != null && requestedTier.shapes != null && requestedTier.shapes.isEmpty()) return true;
        for (int current = 0; current <= Math.max(0, level); current++) {
            Tier registered = tiers.get(Integer.toString(current));
            if (registered != null && registered.shapes != null && registered.shapes.contains(shape)) return true;
        }
        return false;
    }

    public int shapeTier(String shape) {
        for (int level = 0; level <= topTier; level++) if (shapeAllowed(level, shape)) return level;
        // Returns -1 when the shape is not listed or is never unlocked up to topTier.
        return -1;
    }

    public String clampShape(@Nullable String requested, int level) {
        String resolved = clampShape(requested);
        if (shapeAllowed(level, resolved)) return resolved;
        for (String shape : shapes) if (shapeAllowed(level, shape)) return shape;
        // If no listed shape is allowed at this level, the unallowed resolved shape is still
        // returned.
        return resolved;
    }

    /** Clamps to [minRadius, largestTierRadius()], using defaultRadius for a non-finite request. */
    public double clampRadius(double requestedRadius) {
        double fallback = finite(defaultRadius) ? defaultRadius : 8.0;
        double requested = finite(requestedRadius) ? requestedRadius : fallback;
        // The ceiling is the largest radius across all rows, not the radius of a given level. If
        // minRadius exceeds it, minRadius wins. With defaults the range is 4 to 96.
        return Math.max(minRadius, Math.min(largestTierRadius(), requested));
    }

    public double largestTierRadius() {
        double largest = minRadius;
        // Starts at minRadius, so the result is never below it.
        if (tiers != null) for (Tier tier : tiers.values()) if (tier != null && tier.maxRadius > largest) largest = tier.maxRadius;
        return largest;
    }

    /** Coverage units for the configured accounting mode; volume is the sphere-volume charge. */
    public long coverageCount(double requestedRadius) {
        double radius = clampRadius(requestedRadius);
        double raw = switch (coverageMode) {
            case COVERAGE_VOLUME -> Math.PI * 4.0 / 3.0 * radius * radius * radius;
            case COVERAGE_FOOTPRINT -> Math.PI * radius * radius;
            case COVERAGE_SHELL -> Math.PI * 4.0 * radius * radius;
            default -> Math.PI * 4.0 * radius * radius;
        };
        // With the default shell mode, radius 8 gives 4π × 64 ≈ 804.25, which is charged as 805.
        // The result is at least 1, and a huge or non-finite value saturates at 10^15.
        return finite(raw) && raw < 1.0e15 ? Math.max(1L, (long) Math.ceil(raw)) : 1_000_000_000_000_000L;
    }

    public long activationTicks(double radius) {
        // With defaults, 1.875 s per block at radius 8 gives 15 s, which is 300 ticks. The cap of
        // 1800 s is 36000 ticks. Even zero seconds still returns 1 tick.
        double seconds = Math.min(Math.max(0.0, maxActivationSeconds), clampRadius(radius) * activationSecondsPerRadius);
        double ticks = seconds * 20.0;
        return finite(ticks) && ticks < Long.MAX_VALUE ? Math.max(1L, (long) Math.ceil(ticks)) : Long.MAX_VALUE;
    }

    // ---- Upkeep maths ----

    /** Base upkeep plus the per-radius share. */
    public long baseFuelForRadius(int radius) {
        // With defaults at radius 8: base 20000 × 0.75 = 15000, plus 1500 × 0.75 × 8 = 9000,
        // giving 24000 milli-units (24 units) per second.
        long proportional = saturatingMultiply(effectiveFuelPerRadius(), Math.max(0, radius));
        return saturatingAdd(effectiveBaseFuel(), proportional);
    }

    public long effectiveBaseFuel() {
        return scaleFuel(baseFuelMilliUnitsPerSecond, baseFuelMultiplier);
    }

    public long effectiveFuelPerRadius() {
        return scaleFuel(fuelMilliUnitsPerSecondPerRadius, baseFuelMultiplier);
    }

    public long effectiveModifierFuel(Modifier modifier) {
        return modifier == null ? 0L : scaleFuel(modifier.fuelMilliUnitsPerSecondPerLevel, modifierFuelMultiplier);
    }

    private static long scaleFuel(long value, double multiplier) {
        // A negative value counts as 0. A NaN or infinite multiplier counts as 1.0, while a
        // negative one counts as 0.
        double scaled = Math.max(0L, value) * (Double.isFinite(multiplier) ? Math.max(0.0, multiplier) : 1.0);
        return scaled >= Long.MAX_VALUE ? Long.MAX_VALUE : Math.round(scaled);
    }

    /** The barrier's total fuel burn in milli-units per second, modifiers included. */
    public long fuelMilliUnitsPerSecond(int radius, Map<String, Integer> state) {
        return fuelMilliUnitsPerSecond(radius, state, 1.0);
    }

    public long fuelMilliUnitsPerSecond(int radius, Map<String, Integer> state, double baseMultiplier) {
        // baseMultiplier scales only base and radius upkeep. Modifier costs are added afterwards
        // without it.
        long total = scaleFuel(baseFuelForRadius(radius), baseMultiplier);
        if (state != null) for (var entry : state.entrySet()) {
            Modifier modifier = modifiers.get(entry.getKey());
            // Unknown, disallowed or null-level modifiers cost nothing. Listing one in a tier does
            // not make it chargeable, as with reflect_projectiles.
            if (modifier == null || !modifier.allowed || entry.getValue() == null) continue;
            // The level is clamped to 0..maxLevel. For example, containment at level 1 adds 7500 ×
            // 0.85 = 6375.
            int level = Math.max(0, Math.min(modifier.maxLevel, entry.getValue()));
            total = saturatingAdd(total, saturatingMultiply(effectiveModifierFuel(modifier), level));
        }
        return total;
    }

    private static long saturatingMultiply(long value, int multiplier) {
        // Callers pass non-negative values, which the saturation checks here and in saturatingAdd
        // rely on.
        if (value == 0L || multiplier <= 0) return 0L;
        return value > Long.MAX_VALUE / multiplier ? Long.MAX_VALUE : value * multiplier;
    }

    private static long saturatingAdd(long left, long right) {
        return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
    }

    // ---- Sanitising: malformed values fall back or are clamped ----

    private void sanitize() {
        minRadius = positiveFinite(minRadius, 4.0, 2.0, 1024.0);
        // Kept at or above minRadius but not capped by tier radius; clampRadius applies that cap.
        defaultRadius = finite(defaultRadius) ? Math.max(minRadius, defaultRadius) : minRadius;
        coverageMode = coverageMode == null ? COVERAGE_SHELL : coverageMode.trim().toLowerCase(Locale.ROOT);
        if (!Set.of(COVERAGE_SHELL, COVERAGE_VOLUME, COVERAGE_FOOTPRINT).contains(coverageMode)) coverageMode = COVERAGE_SHELL;
        // Non-positive or NaN core fuel multipliers go back to neutral.
        if (cores != null) for (Core core : cores.values()) if (core != null && !(core.fuelMultiplier > 0.0)) core.fuelMultiplier = 1.0;
        activationSecondsPerRadius = nonNegativeFinite(activationSecondsPerRadius, 45.0 / 24.0, 3_600.0);
        maxActivationSeconds = nonNegativeFinite(maxActivationSeconds, 1800.0, 86_400.0);
        integritySmallRadius = positiveFinite(integritySmallRadius, 4.0, 1.0, 1024.0);
        // The large radius is floored at the already-clamped small radius, so integritySmallRadius
        // must be sanitised first. The two points can coincide, which gives integrityExponent() 0.
        integrityLargeRadius = positiveFinite(integrityLargeRadius, 64.0, integritySmallRadius, 1024.0);
        integrityAtSmallRadius = positiveFinite(integrityAtSmallRadius, 56_250.0, 1.0, Double.MAX_VALUE);
        // Health at the large radius is capped at health at the small radius, so health never
        // rises with radius. For example, 18750 at radius 64 against 56250 at radius 4 stays as it
        // is.
        integrityAtLargeRadius = positiveFinite(integrityAtLargeRadius, 18_750.0, 1.0, integrityAtSmallRadius);
        baseFuelMultiplier = nonNegativeFinite(baseFuelMultiplier, 0.75, 100.0);
        modifierFuelMultiplier = nonNegativeFinite(modifierFuelMultiplier, 0.85, 100.0);
        // Clamped to 1..64 layers. layerCarryPercent is kept within 0..10.
        layers = Math.max(1, Math.min(64, layers));
        layerCarryPercent = nonNegativeFinite(layerCarryPercent, 0.30, 10.0);
        downtimeSecondsAfterCollapse = nonNegativeFinite(downtimeSecondsAfterCollapse, 300.0, 604_800.0);
        repairAfterUndamagedSeconds = nonNegativeFinite(repairAfterUndamagedSeconds, 120.0, 604_800.0);
        repairPercentPerSecond = nonNegativeFinite(repairPercentPerSecond, 0.5, 100.0);
        // Never below 1, so repair never lowers upkeep. A non-finite value falls back to 1.25.
        repairFuelMultiplier = finite(repairFuelMultiplier) ? Math.max(1.0, Math.min(100.0, repairFuelMultiplier)) : 1.25;

        // Shipped shapes not yet offered are added once, then only recognised shapes are kept.
        if (shapes == null) shapes = new ArrayList<>();
        if (offeredShapes == null) offeredShapes = new ArrayList<>(List.of("sphere", "striped", "hexagon"));
        // A shipped shape is added to shapes only when it is first recorded in offeredShapes.
        // Removing it from shapes later is therefore kept. A null offeredShapes resets to three
        // entries, so "leon" and "cube" are offered again.
        for (String shipped : List.of("sphere", "striped", "hexagon", "leon", "cube")) {
            if (!offeredShapes.contains(shipped)) {
                offeredShapes.add(shipped);
                if (!shapes.contains(shipped)) shapes.add(shipped);
            }
        }
        // Nulls are removed before the lowercasing below, so replaceAll never sees null. The check
        // lowercases too, so "Cube " survives and becomes "cube".
        shapes.removeIf(shape -> shape == null || !SHAPE_ALLOWLIST.contains(shape.trim().toLowerCase(Locale.ROOT)));
        shapes.replaceAll(shape -> shape.trim().toLowerCase(Locale.ROOT));
        // shapes is never empty after this, so clampShape's "sphere" fallback only matters for an
        // unsanitised instance.
        if (shapes.isEmpty()) shapes.add("sphere");

        baseFuelMilliUnitsPerSecond = Math.max(0, baseFuelMilliUnitsPerSecond);
        fuelMilliUnitsPerSecondPerRadius = Math.max(0, fuelMilliUnitsPerSecondPerRadius);
        // At least 1000 milli-units, which is one unit.
        fuelCapacityMilliUnits = Math.max(1_000, fuelCapacityMilliUnits);
        // Refilled both before and after filtering, so a file whose entries are all invalid gets
        // every default back.
        if (fuels == null || fuels.isEmpty()) fuels = defaultFuels();
        // Keys are dropped when class_2960.method_12829 gives null for them, as are values that
        // are null or not positive.
        fuels.entrySet().removeIf(entry -> entry.getKey() == null || class_2960.method_12829(entry.getKey()) == null || entry.getValue() == null || entry.getValue() <= 0);
        if (fuels.isEmpty()) fuels = defaultFuels();
        if (cores == null) cores = new LinkedHashMap<>();
        cores.entrySet().removeIf(entry -> entry.getKey() == null || class_2960.method_12829(entry.getKey()) == null || entry.getValue() == null);
        // Shipped cores missing from the file are restored, but existing entries are never
        // overwritten.
        for (var shippedCore : defaultCores().entrySet()) cores.putIfAbsent(shippedCore.getKey(), shippedCore.getValue());
        for (Core core : cores.values()) {
            core.integrityMultiplier = positiveFinite(core.integrityMultiplier, 1.0, 0.01, 1_000.0);
            core.magiculeRegenMultiplier = positiveFinite(core.magiculeRegenMultiplier, 1.0, 0.01, 1_000.0);
        }

        wallDamageFactor = nonNegativeFinite(wallDamageFactor, 1.0, 1_000.0);
        projectileWallDamage = nonNegativeFinite(projectileWallDamage, 4.0, 1_000_000.0);
        explosionDamageFactor = nonNegativeFinite(explosionDamageFactor, 25.0, 1_000_000.0);
        wallPushStrength = nonNegativeFinite(wallPushStrength, 0.65, 100.0);
        if (wallImpactSound == null) wallImpactSound = "";
        integrityRegenPerSecond = nonNegativeFinite(integrityRegenPerSecond, 5.0, Double.MAX_VALUE);
        if (filterTargets == null || filterTargets.isEmpty()) filterTargets = new ArrayList<>(List.of("all_mobs", "players"));
        else {
            filterTargets.removeIf(value -> value == null || value.isBlank());
            if (filterTargets.isEmpty()) filterTargets.addAll(List.of("all_mobs", "players"));
        }
        if (projectileShieldDestroyEntities == null) projectileShieldDestroyEntities = new ArrayList<>();
        else {
            projectileShieldDestroyEntities.removeIf(id -> id == null || id.isBlank() || class_2960.method_12829(id.trim()) == null);
            projectileShieldDestroyEntities.replaceAll(String::trim);
        }
        gridColor = validColor(gridColor) ? gridColor.toUpperCase(Locale.ROOT) : "#55DFFF";
        if (glassColors == null) glassColors = new ArrayList<>();
        glassColors.removeIf(color -> !validColor(color));
        glassColors.replaceAll(color -> color.toUpperCase(Locale.ROOT));
        // Falls back to the grid colour, which the line above has already validated.
        if (glassColors.isEmpty()) glassColors.add(gridColor);
        glassAlpha = (float) clampFinite(glassAlpha, 0.28, 0.0, 1.0);
        lineOpacity = (float) clampFinite(lineOpacity, 0.9, 0.0, 1.0);
        glassColorCycleSeconds = positiveFinite(glassColorCycleSeconds, 3.0, 0.05, 3_600.0);

        // Shipped tier rows missing from the file are merged back from defaults.
        topTier = Math.max(1, Math.min(64, topTier));
        tierHealthAtBottom = positiveFinite(tierHealthAtBottom, 0.65, 0.01, 1_000.0);
        tierHealthAtTop = positiveFinite(tierHealthAtTop, 0.975, 0.01, 1_000.0);
        tierUpkeepAtBottom = positiveFinite(tierUpkeepAtBottom, 1.5, 0.01, 1_000.0);
        tierUpkeepAtTop = positiveFinite(tierUpkeepAtTop, 1.1, 0.01, 1_000.0);
        tierCurve = positiveFinite(tierCurve, 1.0, 0.05, 20.0);
        if (tiers == null || tiers.isEmpty()) tiers = defaultTiers();
        // putIfAbsent also fills keys whose value is null, so row "0" always exists after
        // sanitize.
        for (var entry : defaultTiers().entrySet()) tiers.putIfAbsent(entry.getKey(), entry.getValue());
        for (Tier tier : tiers.values()) {
            if (tier == null) continue;
            // A multiplier of 0 is kept so the tier falls back to the curve.
            tier.maxRadius = positiveFinite(tier.maxRadius, 16.0, 2.0, 1_024.0);
            // A non-zero value is clamped to at least 0.01, so a negative integrity multiplier
            // becomes 0.01, not the curve. A negative fuel multiplier below becomes 0, which does
            // select the curve.
            if (tier.integrityMultiplier != 0.0) tier.integrityMultiplier = positiveFinite(tier.integrityMultiplier, 1.0, 0.01, 1_000.0);
            if (tier.fuelMultiplier != 0.0) tier.fuelMultiplier = nonNegativeFinite(tier.fuelMultiplier, 1.0, 100.0);
            // Each tier carries at most two cores.
            tier.coreSlots = Math.max(0, Math.min(2, tier.coreSlots));
            if (tier.modifiers == null) tier.modifiers = new ArrayList<>();
        }

        // Rows without a shapes list take the shipped row's list, or none for unknown rows.
        Map<String, Tier> shippedTiers = defaultTiers();
        for (var entry : tiers.entrySet()) {
            Tier tier = entry.getValue();
            // Rows built by the private Tier constructor always have a list, so shipped.shapes is
            // never null. A row read from the file without the key keeps the no-arg constructor's
            // null and lands here.
            if (tier != null && tier.shapes == null) {
                Tier shipped = shippedTiers.get(entry.getKey());
                tier.shapes = shipped != null ? new ArrayList<>(shipped.shapes) : new ArrayList<>();
            }
        }
        for (Tier tier : tiers.values()) {
            if (tier == null) continue;
            // Nulls go first, because the trim below would fail on them.
            tier.shapes.removeIf(Objects::isNull);
            tier.shapes.replaceAll(shape -> shape.trim().toLowerCase(Locale.ROOT));
        }
        // Null rows are skipped by the loops above and dropped only here.
        tiers.values().removeIf(Objects::isNull);

        Map<String, Modifier> shippedModifiers = defaultModifiers();
        if (modifiers == null) modifiers = new LinkedHashMap<>();
        // Entries added by hand with unknown ids are kept. Only null or blank keys and null values
        // go.
        modifiers.entrySet().removeIf(entry -> entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null);
        for (var entry : shippedModifiers.entrySet()) {
            // Missing entries take the shipped default.
            if (modifiers.get(entry.getKey()) == null) modifiers.put(entry.getKey(), entry.getValue());
        }
        for (var modifier : modifiers.values()) {
            if (modifier == null) continue;
            // Levels are 1..64, so the int level in saturatingMultiply stays small.
            modifier.maxLevel = Math.max(1, Math.min(64, modifier.maxLevel));
            modifier.fuelMilliUnitsPerSecondPerLevel = Math.max(0, modifier.fuelMilliUnitsPerSecondPerLevel);
        }
        // This list also includes "oppression". Whatever the file says, these end up disallowed.
        for (String uniqueTrick : List.of("anti_magic", "anti_skill", "dominion", "domain", "arroganz", "battlefield", "veil", "oppression", "embracing_drain", "enrage", "deep_sleep", "nuclear_bomb", "last_chance", "indestructible_wall", "takeover", "reflector", "acceleration", "family_bond", "full_counter")) {
            Modifier trick = modifiers.get(uniqueTrick);
            // unique modifiers can never be enabled from the file
            if (trick != null) trick.allowed = false;
        }
    }

    private static boolean validColor(@Nullable String value) {
        // The whole string must be # followed by exactly six hex digits; shorthand or alpha forms
        // are rejected.
        return value != null && value.matches("#[0-9a-fA-F]{6}");
    }
    private static boolean finite(double value) { return Double.isFinite(value); }
    private static double positiveFinite(double value, double fallback, double min, double max) {
        return clampFinite(value, fallback, min, max);
    }
    private static double nonNegativeFinite(double value, double fallback, double max) {
        return clampFinite(value, fallback, 0.0, max);
    }
    private static double clampFinite(double value, double fallback, double min, double max) {
        double safe = finite(value) ? value : fallback;
        return Math.max(min, Math.min(max, safe));
    }

    // ---- IO ----

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** The loaded config; {@link #get()} loads it on first use. */
    private static volatile AnchorBarriersConfig instance;

    public static AnchorBarriersConfig get() {
        AnchorBarriersConfig loaded = instance;
        // Not rechecked inside a lock. load() is synchronized, so concurrent first callers each
        // run it in turn, and each one re-reads and rewrites the file.
        return loaded != null ? loaded : load();
    }

    /**
     * One-shot rebalance of older files. Keyed on the rebalanced and rescaled flags, so
     * later edits to this file are never overwritten.
     */
    private void rebalanceOnce() {
        // Runs at most once per file. Both flags are set below, and load() writes them back. A
        // file that has neither flag takes the first branch only, never both.
        if (rebalanced && rescaled) return;
        if (!rebalanced) {
            // For example, 56250 becomes 70312.5 and 18750 becomes 23437.5. Both points scale
            // together, so integrityExponent() is unchanged. Activation 1.875 s per block becomes
            // 0.75, and downtime 300 s becomes 150.
            integrityAtSmallRadius *= 1.25;
            integrityAtLargeRadius *= 1.25;
            activationSecondsPerRadius /= 2.5;
            downtimeSecondsAfterCollapse /= 2.0;
        } else {
            // Reached only by a file that is already rebalanced but not rescaled. The values here
            // are still raw and unsanitised, so NaN or negative numbers pass through and are fixed
            // by sanitize later.
            integrityAtSmallRadius *= 0.625;
            integrityAtLargeRadius *= 0.625;
        }
        rebalanced = true;
        rescaled = true;
        DravoVik.LOGGER.info("[DravoVik] anchor_barriers.json: barrier health is now {} at radius {}, build time {}s per block of radius, downtime {}s.",
            integrityAtSmallRadius, integritySmallRadius, activationSecondsPerRadius, downtimeSecondsAfterCollapse);
    }

    public static synchronized AnchorBarriersConfig load() {
        Path path = Platforms.get().modConfigDir().resolve("anchor_barriers.json");

        AnchorBarriersConfig config = new AnchorBarriersConfig();
        if (Files.exists(path)) {
            try {
                // Gson returns null for an empty file. In that case config keeps the defaults,
                // which are then written over the file.
                AnchorBarriersConfig loaded = GSON.fromJson(Files.readString(path), AnchorBarriersConfig.class);
                if (loaded != null) {
                    config = loaded;
                    // rebalance before upgrading the version
                    config.rebalanceOnce();
                    config.configVersion = com.dravovik.config.ConfigVersioning
                        .upgrade(path, config, new AnchorBarriersConfig(), config.configVersion);
                }
            } catch (Exception e) {
                // unreadable file: use defaults and leave the file untouched
                DravoVik.LOGGER.error("[DravoVik] Could not parse {} - using defaults (file left untouched): {}", path, e.getMessage());
                // Whatever config holds is sanitised and returned without writing, so the
                // unreadable file stays exactly as it was.
                config.sanitize();
                instance = config;
                return config;
            }
        }
        // A fresh default config, or one read from a file, is marked as already rebalanced and
        // rescaled. Once written, it never takes the one-shot rebalance.
        config.rebalanced = true;
        config.rescaled = true;
        config.sanitize();

        try {
            Files.createDirectories(path.getParent());
            // The file is rewritten on every successful load. Clamped values and merged defaults
            // therefore show up in anchor_barriers.json.
            Files.writeString(path, GSON.toJson(config));
        } catch (IOException ex) {
            DravoVik.LOGGER.error("[DravoVik] Could not write {}: {}", path, ex.getMessage());
        }
        instance = config;
        return config;
    }
}
