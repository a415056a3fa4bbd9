/*
 * Runs the server side of custom barrier designs: it computes a player's point budget and skill
 * perks, checks and clamps saved designs, turns a design into a barrier type definition, and casts
 * or dispels it. A save runs sanitize, then validate, and only then stores the design in one of
 * three slots. A cast validates again and calls buildType, then runs the zone, anchor, placement
 * and own-unique overlap checks before it places a cube, a pyramid, a channelled magic circle or a
 * plain barrier. The slot state (saved designs and active barrier ids) comes from
 * BarrierManager.customSlots; this code changes it in place and then calls markDirty. The admin
 * flag counts only when hasAdminBarrier passes, and then it lifts the skill gates, point budget,
 * costs and cooldown.
 */
package com.dravovik.events;

import com.mojang.authlib.GameProfile;
import com.dravovik.anchor.BarrierAnchorBlockEntity;
import com.dravovik.anchor.BarrierAnchorMenu;
import com.dravovik.config.AnchorBarriersConfig;
import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierData;
import com.dravovik.data.BarrierManager;
import com.dravovik.data.BarrierZone;
import com.dravovik.data.CustomPreset;
import com.dravovik.network.AllyListPayload;
import com.dravovik.network.ClearPreviewPayload;
import com.dravovik.network.OpenBarrierEditorPayload;
import com.dravovik.platform.Net;
import com.dravovik.skill.BarrierArtsSkill;
import com.dravovik.skill.BarrierSkills;
import com.dravovik.skill.PresetModes;
import com.dravovik.util.BarrierAttributes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The free-draw barrier ("custom" type). Each of the three presets is a whole
 * design (shape + size + glass colors + optional modifiers); casting a preset
 * places that design.
 *
 * Sizes are sanitized against the config limits at save time.
 */
public final class CustomBarrierService {

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private CustomBarrierService() {
    }

    /**
     * The type name passed to denyReason and to every createCustom, createCustomCube and
     * createCustomPyramid call, so all designs share one barrier type name.
     */
    public static final String TYPE_NAME = "custom";

    /** The point budget the editor shows in Admin Barrier mode. */
    public static final int ADMIN_POINTS = 9999;

    /** Skill id of Barrier Master. */
    public static final String BARRIER_MASTER = "dravovik:barrier_master";

    /** The modifier whose target list holds an EP alert threshold. */
    public static final String ALERT_THRESHOLD_MODIFIER = "alert_owner";

    /** The modifier that stacks extra layers on a barrier. */
    public static final String MULTILAYER_MODIFIER = "multilayer";

    /** The Murderer unique modifier. */
    public static final String MURDERER_MODIFIER = "murderer";

    /**
     * The points a player holds for custom barriers: a flat base grant, plus what
     * each named skill in the config is worth where the player holds it, plus
     * mastery bonus points.
     */
    public static int totalPoints(class_3222 player) {
        // Example: basePoints 10 and skillPoints {a: 5, b: 8}, with the player holding only a,
        // gives 10 + 5 = 15, plus any mastery bonus from skillPerks. A negative base counts as 0.
        CustomBarriersConfig config = CustomBarriersConfig.get();
        int total = Math.max(0, config.basePoints);

        for (var entry : config.skillPoints.entrySet()) {
            // Entries with a null, zero or negative value are skipped before the skill lookup, so
            // they can never lower the total.
            if (entry.getValue() != null && entry.getValue() > 0
                    && BarrierFilters.hasAnySkill(player, List.of(entry.getKey()))) {
                total += entry.getValue();
            }
        }
        // This calls skillPerks only for bonusPoints, so the mastery bonus stacks on top of the
        // per-skill grants above.
        total += skillPerks(player).bonusPoints();
        return total;
    }

    /** The skill-earned perks: health, cost, cooldown and bonus points. */
    public record SkillPerks(double healthBonus, double costReduction, double cooldownMultiplier, int bonusPoints) {
    }

    /** Reads the skill bonuses against a player. Cooldowns take the strongest reduction only. */
    public static SkillPerks skillPerks(class_3222 player) {
        // The cooldown multiplier starts at 1.0 and only ever moves down through Math.min. A
        // configured multiplier above 1 therefore never lengthens cooldowns, and a player with no
        // listed skill keeps 1.0.
        CustomBarriersConfig config = CustomBarriersConfig.get();
        double cooldownMultiplier = 1.0D;
        int bonusPoints = 0;
        for (var entry : config.skillBonuses.entrySet()) {
            CustomBarriersConfig.SkillBonus bonus = entry.getValue();
            // Skills the player doesn't hold are skipped before the mastery lookup, so the helper
            // is only queried for held skills.
            if (bonus == null || !BarrierFilters.hasAnySkill(player, List.of(entry.getKey()))) continue;
            boolean mastered = isMastered(player, entry.getKey());
            // Example: held skills with multipliers 0.8 and 0.6 give 0.6, not 0.48. A negative
            // multiplier is raised to 0, which removes the cooldown entirely.
            cooldownMultiplier = Math.min(cooldownMultiplier, Math.max(0.0D, bonus.cooldownMultiplier));
            if (mastered) bonusPoints += Math.max(0, bonus.masteredBonusPoints);
        }
        // The attributes are factors around 1.0. A boost of 1.25 gives a 0.25 health bonus, and a
        // cost factor of 0.7 gives a 0.3 cost reduction. The reduction is capped at 0.9, so at
        // least 10% of magicule cost always remains.
        double health = BarrierAttributes.boost(player) - 1.0D;
        double cost = 1.0D - BarrierAttributes.cost(player);
        return new SkillPerks(Math.max(0.0D, health), Math.min(0.9D, Math.max(0.0D, cost)), cooldownMultiplier, bonusPoints);
    }

    /** Whether the Barrier Master skill is held and enabled by config. */
    public static boolean hasBarrierMaster(@Nullable class_3222 player) {
        // This is null-safe and reads the config switch before the skill lookup, so a disabled
        // Barrier Master reports false even for players who hold the skill.
        return player != null && CustomBarriersConfig.get().barrierMaster.enabled
                && BarrierFilters.hasAnySkill(player, List.of(BARRIER_MASTER));
    }

    /** Generic mastery check for any skill id. Returns false if missing or not yet mastered. */
    public static boolean isMastered(class_1657 player, String skillId) {
        // The id is trimmed before parsing. Any exception during parsing or lookup reads as "not
        // mastered", so a bad config id can't break the caller.
        try {
            Optional<ManasSkillInstance> skill = SkillAPI.getSkillsFrom(player)
                    .getSkill(class_2960.method_60654(skillId.trim()));
            return skill.isPresent() && skill.get().isMastered(player);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A modifier's effective level cap for this player - its config {@code maxLevel},
     * raised by Barrier Master once it reaches the configured threshold.
     * {@code player} may be null, in which case no Master bonus applies.
     */
    public static int maxLevelFor(CustomBarriersConfig.Modifier def, @Nullable class_3222 player) {
        // maxLevel is floored at 1 before the raise, so every modifier allows at least level 1.
        return raisedCap(Math.max(1, def.maxLevel), player);
    }

    /**
     * The integrity level cap for this player - config {@code integrity.maxLevel},
     * raised by Barrier Master the same way as modifier caps.
     */
    public static int integrityMaxLevel(@Nullable class_3222 player) {
        // The base is floored at 0. A cap of 0 stays 0, because raisedCap only raises bases at or
        // above a threshold of at least 1.
        return raisedCap(Math.max(0, CustomBarriersConfig.get().integrity.maxLevel), player);
    }

    /** Shared Barrier Master raise: base < threshold -> unchanged; base >= threshold ->
     * raised by the configured bonus. */
    private static int raisedCap(int base, @Nullable class_3222 player) {
        // Example: base 10, threshold 5, bonus 0.5 gives round(10 * 1.5) = 15. A base of 3 is
        // below the threshold and stays 3. The outer Math.max and the clamp of a negative bonus to
        // 0 keep the result from ever falling below the base.
        CustomBarriersConfig.BarrierMaster bm = CustomBarriersConfig.get().barrierMaster;
        if (hasBarrierMaster(player) && base >= Math.max(1, bm.levelCapThreshold)) {
            return Math.max(base, (int) Math.round(base * (1.0 + Math.max(0.0, bm.levelCapBonus))));
        }
        return base;
    }

    /** Whether the player has mastered Barrier Arts. */
    public static boolean isMastered(class_1657 player) {
        try {
            BarrierArtsSkill arts = (BarrierArtsSkill) BarrierSkills.BARRIER_ARTS.get();
            Optional<ManasSkillInstance> skill = SkillAPI.getSkillsFrom(player).getSkill(arts.getRegistryName());
            return skill.isPresent() && skill.get().isMastered(player);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Whether a player may use a part gated by these skills - holding ANY one of
     * them (mastered, if required) is enough. An empty list gates nothing, and
     * creative players pass every gate.
     */
    public static boolean unlockedBy(List<String> requiredSkills, boolean requireMastery, class_3222 player) {
        // The checks run in this order: an empty or null gate passes, then a creative player
        // passes, then each id is tried. A list that holds only blank ids skips the loop and
        // returns false.
        if (requiredSkills == null || requiredSkills.isEmpty()) return true;
        if (player.method_56992()) return true;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (String id : requiredSkills) {
            if (id == null || id.isBlank()) continue;
            try {
                // The first id held (and mastered, where required) returns true at once. Ids that
                // fail to parse land in the catch and are skipped.
                Optional<ManasSkillInstance> held = storage.getSkill(
                        class_2960.method_60654(id.trim()));
                if (held.isEmpty()) continue;
                if (requireMastery && !held.get().isMastered(player)) continue;
                return true;
            } catch (Exception ignored) {
                // one bad id must not lock the whole part; keep checking
            }
        }
        return false;
    }

    /** True when the skill registry really contains a resource id. */
    public static boolean skillAvailable(String id) {
        // This catches Throwable rather than Exception, so even errors raised by the registry
        // lookup count as "not available".
        if (id == null || id.isBlank()) return false;
        try {
            return SkillAPI.getSkillRegistry().contains(
                    class_2960.method_60654(id.trim()));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Whether any alternative in a gate names a real skill in this build. */
    public static boolean anyRequiredSkillAvailable(List<String> requiredSkills) {
        // An empty gate counts as available. sanitize uses this check to drop modifiers whose gate
        // names no skill that exists in the registry.
        if (requiredSkills == null || requiredSkills.isEmpty()) return true;
        for (String id : requiredSkills) if (skillAvailable(id)) return true;
        return false;
    }

    /** Whether a player may use a shape. Barrier Master can free every shape. */
    public static boolean shapeUnlocked(CustomBarriersConfig.Shape shape, class_3222 player) {
        // The freeShapes switch lets Barrier Master bypass the shape's own gate. Without it the
        // normal skill gate applies even to masters.
        CustomBarriersConfig.BarrierMaster master = CustomBarriersConfig.get().barrierMaster;
        if (master.freeShapes && hasBarrierMaster(player)) return true;
        return unlockedBy(shape.requiredSkills, shape.requireMastery, player);
    }

    /** Whether a player may stack a modifier. */
    public static boolean modifierUnlocked(CustomBarriersConfig.Modifier modifier, class_3222 player) {
        return unlockedBy(modifier.requiredSkills, modifier.requireMastery, player);
    }

    /** Modifier gate with the Barrier Master exemption applied by modifier id. */
    public static boolean modifierUnlocked(String id, CustomBarriersConfig.Modifier def, class_3222 player) {
        // The Master exemption is per modifier id: only ids in freeModifiers skip the gate, and
        // every other modifier still needs its skills.
        if (hasBarrierMaster(player) && CustomBarriersConfig.get().barrierMaster.freeModifiers.contains(id)) return true;
        return modifierUnlocked(def, player);
    }

    /** The line that says which skills unlock a locked part. */
    public static String needSkillText(List<String> requiredSkills, boolean requireMastery) {
        // Skills missing from the registry are left out of the text. Example: ["mod:barrier_arts",
        // "mod:space_magic"] with mastery gives "Requires: Barrier Arts or Space Magic
        // (mastered)", and three names come out as "A, B, or C".
        List<String> names = new ArrayList<>();
        for (String id : requiredSkills) {
            if (id == null || id.isBlank() || !skillAvailable(id)) continue;
            // Only the part after the first colon is shown, so the namespace never reaches the
            // player.
            String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
            names.add(prettyWords(path.trim()));
        }
        // No reachable gate in this build: do not invent a skill requirement.
        if (names.isEmpty()) return "";
        String joined = names.size() == 1 ? names.get(0)
                : names.size() == 2 ? names.get(0) + " or " + names.get(1)
                : String.join(", ", names.subList(0, names.size() - 1))
                + ", or " + names.get(names.size() - 1);
        return "Requires: " + joined + (requireMastery ? " (mastered)" : "");
    }

    /**
     * Underscores become spaces, each word gets an upper-case first letter, and empty pieces from
     * doubled underscores are dropped. Example: "space__magic" gives "Space Magic".
     */
    private static String prettyWords(String id) {
        StringBuilder out = new StringBuilder();
        for (String word : id.replace('_', ' ').split(" ")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * Whether this player may acquire custom barriers at all. Two independent
     * routes, EITHER one passes:
     *  • the SKILL route - {@code acquisitionSkills}, named skills that must each
     *    be held (and mastered, where the config says so);
     *  • the MAGIC route - at least {@code acquisitionMagicsMastered} of
     *    {@code acquisitionMagics} mastered.
     */
    public static boolean canAcquire(class_1657 player) {
        // The skill route is tried first. The magic route runs only when the skill route fails.
        return meetsSkillRoute(player) || meetsMagicRoute(player);
    }

    private static boolean meetsMagicRoute(class_1657 player) {
        CustomBarriersConfig config = CustomBarriersConfig.get();
        int needed = config.acquisitionMagicsMastered;
        // A required count of zero or less closes this route instead of opening it, so only the
        // skill route can pass then.
        if (needed <= 0 || config.acquisitionMagics == null) return false;
        var storage = SkillAPI.getSkillsFrom(player);
        int mastered = 0;
        for (String magic : config.acquisitionMagics) {
            // This parser returns null for a malformed id instead of throwing, so bad entries are
            // skipped without a try block.
            var id = magic == null ? null : class_2960.method_12829(magic.trim());
            if (id == null) continue;
            var skill = storage.getSkill(id);
            // Counting stops as soon as enough are mastered. Example: needed 2 with [fire, water,
            // wind], and fire and wind mastered, returns true on wind.
            if (skill.isPresent() && skill.get().isMastered(player) && ++mastered >= needed) return true;
        }
        return false;
    }

    private static boolean meetsSkillRoute(class_1657 player) {
        CustomBarriersConfig config = CustomBarriersConfig.get();
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // Every entry must pass. Any missing skill, missing required mastery or unparsable id
        // fails the whole route at once. An empty map returns true, and canAcquire then passes for
        // every player.
        for (var entry : config.acquisitionSkills.entrySet()) {
            try {
                var skill = storage.getSkill(
                        class_2960.method_60654(entry.getKey().trim()));
                if (skill.isEmpty()) return false;
                if (Boolean.TRUE.equals(entry.getValue())
                        && !skill.get().isMastered(player)) return false;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * If the design carries a unique modifier, the player's own live barrier with
     * unique modifiers that would overlap the new one in this dimension; otherwise null.
     */
    @Nullable
    private static Barrier overlappingOwnUnique(class_3222 player, CustomPreset preset,
                                                @Nullable class_238 cube) {
        CustomBarriersConfig config = CustomBarriersConfig.get();
        // A design counts as unique only if some modifier is both defined as unique and set to a
        // positive level. Non-unique designs skip the overlap search.
        boolean unique = preset.modifiers.entrySet().stream().anyMatch(entry -> {
            CustomBarriersConfig.Modifier def = config.modifiers.get(entry.getKey());
            return def != null && def.unique && entry.getValue() != null && entry.getValue() > 0;
        });
        if (!unique) return null;

        // A cube is measured from its box centre with half its space diagonal as reach. Example: a
        // 10x6x10 box gives sqrt(236) / 2 ≈ 7.68. Other shapes use the player's position and the
        // preset radius.
        class_243 center = cube != null ? cube.method_1005() : player.method_19538();
        double reach = cube != null
                ? new class_243(cube.method_17939(), cube.method_17940(), cube.method_17941())
                .method_1033() / 2.0 : preset.radius;
        String dimension = player.method_51469().method_27983().method_29177().toString();
        // The search skips barriers without unique modifiers, barriers of other owners, barriers
        // in other dimensions and fading barriers. It returns the first one whose centre distance
        // is within its own radius plus the new reach.
        for (Barrier other : BarrierManager.all()) {
            if (other.uniqueModifiers.isEmpty() || !other.isOwner(player.method_5667())
                    || !dimension.equals(other.dimension) || BarrierManager.isFading(other)) continue;
            double overlap = other.center().method_1022(center);
            if (overlap <= other.radius + reach) return other;
        }
        return null;
    }

    /** Records which unique modifiers this design commits the barrier to. */
    private static void stampUniques(Barrier barrier, CustomPreset preset) {
        CustomBarriersConfig config = CustomBarriersConfig.get();
        // The list is cleared first, so stamping a barrier twice never adds the same id twice.
        // Only positive levels of modifiers defined as unique are recorded.
        barrier.uniqueModifiers.clear();
        preset.modifiers.forEach((id, level) -> {
            if (level == null || level <= 0) return;
            CustomBarriersConfig.Modifier def = config.modifiers.get(id);
            if (def != null && def.unique) barrier.uniqueModifiers.add(id);
        });
    }

    /** A design's full integrity bank - base, integrity level, and each
     * modifier's own multiplier (per level, like magicule cost). */
    public static double designHealth(CustomPreset preset, CustomBarriersConfig config) {
        // Example: baseHealth 5000, healthBonusPerLevel 0.1 and integrity 3 give 5000 * 1.3 =
        // 6500. A modifier with multiplier 0.9 at level 2 then gives 6500 * 0.81 = 5265. An
        // unknown shape uses 7500.
        CustomBarriersConfig.Shape shapeDef = config.shapes.get(preset.shape);
        double health = shapeDef == null ? 7500 : shapeDef.baseHealth;
        health *= 1.0 + config.integrity.healthBonusPerLevel * Math.max(0, preset.integrityLevel);
        for (var entry : preset.modifiers.entrySet()) {
            CustomBarriersConfig.Modifier def = config.modifiers.get(entry.getKey());
            if (def != null && def.healthMultiplier != 1.0) {
                // The multiplier is floored at 0.01 so it can't zero out or flip the sign of the
                // health, and negative levels count as 0.
                health *= Math.pow(Math.max(0.01, def.healthMultiplier), Math.max(0, entry.getValue()));
            }
        }
        return health;
    }

    /** Per-modifier magicule cost multiplier of a design (per level, default x1.0). */
    public static double costMultiplier(CustomPreset preset, CustomBarriersConfig config) {
        // This multiplies per level like designHealth. Example: a 1.2 multiplier at level 3 gives
        // 1.728, and a second modifier at 0.5, level 1 brings it to 0.864.
        double mult = 1.0;
        for (var entry : preset.modifiers.entrySet()) {
            CustomBarriersConfig.Modifier def = config.modifiers.get(entry.getKey());
            if (def != null && def.magiculeCostMultiplier != 1.0) {
                mult *= Math.pow(Math.max(0.01, def.magiculeCostMultiplier), Math.max(0, entry.getValue()));
            }
        }
        return mult;
    }

    // ---- validation ---------------------------------------------------------

    /** Null if the design is allowed; otherwise a player-facing reason. */
    @Nullable
    public static String validate(CustomPreset preset, class_3222 player) {
        // Outside admin mode, every gate and the point budget apply.
        return validate(preset, player, false);
    }

    /**
     * Admin mode skips the skill gates, admin-only checks and the point budget, and
     * may ignore disabled modifiers or allow several uniques when the config says so.
     */
    @Nullable
    public static String validate(CustomPreset preset, class_3222 player, boolean trustedAdmin) {
        // The checks run in a fixed order and the first failure is the message returned. A null
        // return means every check passed.
        CustomBarriersConfig config = CustomBarriersConfig.get();
        if (!config.enabled && !trustedAdmin) return "Custom barriers are disabled on this server.";
        CustomBarriersConfig.Shape shapeDef = config.shapes.get(preset.shape);
        if (shapeDef == null) return "Unknown barrier shape '" + preset.shape + "'.";
        if (!trustedAdmin && !shapeUnlocked(shapeDef, player)) {
            return needSkillText(shapeDef.requiredSkills, shapeDef.requireMastery)
                    + " for the " + BarrierManager.prettyName(preset.shape) + " shape.";
        }
        // The cap includes any Barrier Master raise, so a design can be valid for one player and
        // rejected for another.
        int integrityCap = integrityMaxLevel(player);
        if (preset.integrityLevel < 0 || preset.integrityLevel > integrityCap) {
            return "Integrity must be level 0-" + integrityCap;
        }
        // A design must carry one to three colors. buildType reads colors[0] without a length
        // check and relies on this rule.
        if (preset.colors.length < 1 || preset.colors.length > 3) return "Pick 1-3 colors.";
        String firstUnique = null;
        for (var entry : preset.modifiers.entrySet()) {
            CustomBarriersConfig.Modifier def = config.modifiers.get(entry.getKey());
            if (def == null) return "Unknown modifier '" + BarrierManager.prettyName(entry.getKey()) + "'.";
            if (!def.enabled && !(trustedAdmin && config.admin.ignoreDisabledModifiers)) {
                return "Modifier '" + BarrierManager.prettyName(entry.getKey()) + "' is disabled on this server.";
            }
            // Multilayer is rejected on cubes, and buildType also ignores it for cubes.
            if (preset.isCube() && MULTILAYER_MODIFIER.equals(entry.getKey())) {
                return "A cube barrier can't be layered.";
            }
            if (!trustedAdmin && def.isAdminOnly(entry.getKey())) {
                return "'" + BarrierManager.prettyName(entry.getKey()) + "' is only available to Admin Barrier.";
            }
            if (!trustedAdmin && !modifierUnlocked(entry.getKey(), def, player)) {
                return needSkillText(def.requiredSkills, def.requireMastery)
                        + " for '" + BarrierManager.prettyName(entry.getKey()) + "'.";
            }
            int levelCap = maxLevelFor(def, player);
            // Levels must run from 1 to the player's cap. savePreset runs sanitize first, which
            // strips null and non-positive levels before this check.
            if (entry.getValue() < 1 || entry.getValue() > levelCap) {
                return "Modifier '" + BarrierManager.prettyName(entry.getKey())
                        + "' only goes to level " + levelCap;
            }
            // firstUnique remembers the first unique modifier, so the second one produces a
            // message naming both. Admins may skip this when allowMultipleUniques is set.
            if (def.unique && !(trustedAdmin && config.admin.allowMultipleUniques)) {
                if (firstUnique != null) {
                    return "Only one unique modifier per barrier: '"
                            + BarrierManager.prettyName(firstUnique) + "' and '"
                            + BarrierManager.prettyName(entry.getKey()) + "' can't share a design.";
                }
                firstUnique = entry.getKey();
            }
        }
        // Admin mode returns here, before the point budget, which is why its editor budget is only
        // a display number.
        if (trustedAdmin) return null;

        int spent = preset.spentPoints(config);
        int total = totalPoints(player);
        if (spent > total) {
            return String.format("That design needs %d points - you have %d.", spent, total);
        }
        return null;
    }

    // ---- sizing -------------------------------------------------------------

    /** The per-face cube extent allowed for a radius cap, limited by the config's cube ceiling. */
    public static int cubeReach(double radiusCap) {
        // The ceiling is floored at 1. Example: a radius cap of 25 halves to 12, and a configured
        // ceiling of 10 then gives a reach of 10.
        int ceiling = Math.max(1, CustomBarriersConfig.get().baseline.maxCubeExtent);
        return Math.min(ceiling, halfReach(radiusCap));
    }

    /** Half of a radius cap, rounded down to whole blocks. */
    public static int halfReach(double radiusCap) {
        // Negative caps count as 0. Example: 7.9 gives floor(3.95) = 3.
        return Math.max(0, (int) Math.floor(Math.max(0.0, radiusCap) / 2.0));
    }

    private static boolean hasModifier(CustomPreset preset, String id) {
        // A null or non-positive level counts as absent, matching how stampUniques and
        // overlappingOwnUnique read levels.
        Integer level = preset.modifiers.get(id);
        return level != null && level > 0;
    }

    /** Clamps size, cube extents and colors to what this server's custom-barrier
     * config allows, and drops modifiers the config (or no skill in the build) has
     * switched off. Admin mode uses the admin size limits and keeps disabled,
     * admin-only and skill-less modifiers. */
    public static void sanitize(CustomPreset preset) {
        sanitize(preset, false);
    }

    /** The radius ceiling for a design, widened by Enlarge and Berserk. */
    public static double maxRadiusFor(CustomPreset preset, boolean trustedAdmin) {
        CustomBarriersConfig config = CustomBarriersConfig.get();
        // Example: baseline 20 with Enlarge x1.5 and Berserk x2 gives 60. Multipliers below 1 are
        // ignored, so a modifier never shrinks the ceiling.
        double max = trustedAdmin ? config.admin.maxRadius : config.baseline.maxRadius;
        if (hasModifier(preset, "enlarge")) {
            max *= Math.max(1.0, config.uniques.enlarge.maxRadiusMultiplier);
        }
        if (hasModifier(preset, "berserk")) {
            max *= Math.max(1.0, config.uniques.berserk.maxRadiusMultiplier);
        }
        return max;
    }

    public static void sanitize(CustomPreset preset, boolean trustedAdmin) {
        CustomBarriersConfig config = CustomBarriersConfig.get();
        // The minimum is never below 2, and the maximum is raised to the minimum if it is
        // configured lower. Example: min 4 and max 30 clamp a radius of 50 to 30 and a radius of 1
        // to 4. A max of 3 with a min of 4 gives 4.
        double minRadius = Math.max(2.0, trustedAdmin ? config.admin.minRadius : config.baseline.minRadius);
        double maxRadius = maxRadiusFor(preset, trustedAdmin);
        preset.radius = Math.max(minRadius, Math.min(preset.radius, Math.max(minRadius, maxRadius)));
        // A missing or wrongly sized extents array is replaced. The default [8,8,8,8,0,8] reaches
        // 8 blocks in every direction except 0 below the player, going by the face order in
        // cubeBounds.
        if (preset.extents == null || preset.extents.length != 6) {
            preset.extents = new int[]{8, 8, 8, 8, 0, 8};
        }
        // The same radius ceiling defines the selectable cube envelope.
        int reach = cubeReach(maxRadius);
        for (int i = 0; i < 6; i++) {
            preset.extents[i] = Math.max(0, Math.min(reach, preset.extents[i]));
        }
        for (int i = 0; i < preset.colors.length; i++) {
            // Only the low 24 RGB bits are kept, so any alpha byte the client sent is dropped.
            preset.colors[i] &= 0xFFFFFF;
        }
        preset.integrityLevel = Math.max(0, preset.integrityLevel);
        // Null and non-positive levels are removed first, so the key filter below only sees real
        // levels.
        preset.modifiers.values().removeIf(level -> level == null || level <= 0);
        // Unknown ids are dropped even in admin mode. Outside admin mode, disabled, admin-only and
        // skill-less modifiers are dropped too.
        preset.modifiers.keySet().removeIf(id -> {
            CustomBarriersConfig.Modifier def = config.modifiers.get(id);
            if (def == null) return true;   // removed or renamed in a config edit
            if (trustedAdmin) return false;
            if (!def.enabled) return true;  // switched off server-wide
            return def.isAdminOnly(id) // an operator's exclusive modifier
                    || !anyRequiredSkillAvailable(def.requiredSkills); // gated behind an absent skill
        });
        // Target lists survive only for the modifiers that read them. Each list is then filtered
        // to that modifier's own allowed values.
        preset.modifierTargets.keySet().removeIf(id -> !TARGETABLE_MODIFIERS.contains(id));
        preset.modifierTargets.forEach((id, list) -> {
            List<String> allowed = ALERT_THRESHOLD_MODIFIER.equals(id) ? BarrierFilters.ALERT_EP_THRESHOLDS
                    : MURDERER_MODIFIER.equals(id) ? MURDERER_MODES
                    : ELEMENT_MODIFIER.equals(id) ? elementOptions() : BarrierFilters.TARGET_CATEGORIES;
            list.removeIf(value -> !allowed.contains(value));
            // These modifiers are single-choice: keep only the first entry.
            if ((ALERT_THRESHOLD_MODIFIER.equals(id) || MURDERER_MODIFIER.equals(id)
                    || ELEMENT_MODIFIER.equals(id)) && list.size() > 1) {
                list.subList(1, list.size()).clear();
            }
        });
        // Lists emptied by the filtering are removed, so targetsFor later sees no entry at all
        // rather than an empty list.
        preset.modifierTargets.values().removeIf(List::isEmpty);
    }

    /** The Murderer's two modes, as stored in its target list. */
    public static final List<String> MURDERER_MODES = List.of("necrosis", "remove");

    /**
     * Its target list holds the chosen element. sanitize limits the list to elementOptions and
     * keeps one entry.
     */
    public static final String ELEMENT_MODIFIER = "elemental_resistance";

    public static List<String> elementOptions() {
        // The options are the keys of the elemental damage types in the general barrier config,
        // taken as an unmodifiable copy on each call.
        return List.copyOf(BarriersConfig.get().elementalDamageTypes.keySet());
    }

    public static List<String> resistedElements(class_3222 player) {
        return elementOptions();
    }

    /** Which modifiers honor a per-modifier target list. */
    public static final Set<String> TARGETABLE_MODIFIERS = Set.of(
            "containment", "block_entry",
            ALERT_THRESHOLD_MODIFIER, "envy", "traveler", MURDERER_MODIFIER, ELEMENT_MODIFIER);

    /** cast() result when the cast was rejected. */
    public static final int CAST_NONE = -1;
    /** cast() result when an active preset was dispelled. */
    public static final int CAST_DISPELLED = 0;

    // ---- type build ---------------------------------------------------------

    public static BarriersConfig.BarrierType buildType(CustomPreset preset, @Nullable class_3222 player) {
        // Builds the type outside admin mode, with the normal costs and cooldown.
        return buildType(preset, player, false);
    }

    /** Turns a design into a barrier type definition on top of the config baseline,
     * so the regular barrier code can place it. */
    public static BarriersConfig.BarrierType buildType(CustomPreset preset, @Nullable class_3222 player,
                                                       boolean trustedAdmin) {
        // The type starts fresh on each call, so nothing leaks from one design to the next. Every
        // field not set here keeps the BarrierType default.
        CustomBarriersConfig config = CustomBarriersConfig.get();
        CustomBarriersConfig.Baseline base = config.baseline;
        BarriersConfig.BarrierType type = new BarriersConfig.BarrierType();
        type.shape = preset.shape;
        if ("pyramid".equals(preset.shape)) {
            // The pyramid height is twice the radius with a floor of 8. Example: radius 3 gives 8
            // and radius 10 gives 20.
            type.triangleHeight = Math.max(8.0, preset.radius * 2.0);
        }
        type.gridColor = hex(preset.colors[0]);
        type.glassColors = new ArrayList<>();
        // With a single color the glass list stays empty and only the grid color carries it. With
        // two or three colors every color, the first one included, goes into the glass list.
        if (preset.colors.length > 1) {
            for (int color : preset.colors) type.glassColors.add(hex(color));
        }
        if (!preset.particles) {
            type.particle = "";
            type.particleCount = 0;
        }
        // The type's radius is the config reference radius, not the design's. The design radius is
        // passed separately to createCustom at cast time.
        type.radius = base.referenceRadius;
        type.maxRadius = base.maxRadius;
        type.radiusPerMagicule = base.radiusPerMagicule;
        type.integritySizeExponent = base.integritySizeExponent;
        type.upkeepSizeExponent = base.upkeepSizeExponent;
        type.castCooldownSeconds = base.castCooldownSeconds;
        type.maxPerPlayer = 0;
        type.integrityDrainPerEP = base.integrityDrainPerEP;
        type.contactDrainPerEntity = base.contactDrainPerEntity;
        type.escapeDrainMultiplier = base.escapeDrainMultiplier;
        type.integrityRegenPerSecond = base.integrityRegenPerSecond;
        type.wallDamageFactor = base.wallDamageFactor;
        type.projectileWallDamage = base.projectileWallDamage;
        type.explosionDamageFactor = base.explosionDamageFactor;
        type.repairPercentPerSecond = base.repairPercentPerSecond;
        type.repairMagiculePerIntegrity = base.repairMagiculePerIntegrity;
        type.repairDamageLockoutSeconds = base.repairDamageLockoutSeconds;
        type.filter.targets = new ArrayList<>(base.filterTargets);
        type.filter.excludeOwner = true;
        type.filter.excludeOwnerSubordinates = base.excludeOwnerSubordinates;
        type.effectsAffectOwner = true;
        // An opacity of 0 means "use the default alpha". Any positive value is clamped between the
        // config minimum and maximum.
        type.glassAlpha = preset.opacity > 0.0F
                ? Math.max(base.minGlassAlpha, Math.min(base.maxGlassAlpha, preset.opacity)) : base.glassAlpha;
        // Grid lines can only be hidden on cubes. Other shapes always get the baseline line
        // opacity.
        type.lineOpacity = !preset.gridLines && preset.isCube() ? 0.0F : base.lineOpacity;
        type.glassColorCycleSeconds = base.colorCycleSeconds;
        type.glassShell = true;
        type.glassRipple = true;
        type.meleeHittable = true;
        type.astralBind = false;
        type.maxIntegrity = designHealth(preset, config);

        double costMult = costMultiplier(preset, config);
        CustomBarriersConfig.Shape shapeDef = config.shapes.get(preset.shape);
        double baseCastCost = shapeDef != null && shapeDef.magiculeCastCost > 0.0
                ? shapeDef.magiculeCastCost : base.magiculeCastCost;
        // Cast cost scales with size relative to the reference radius.
        double sizeRadius = preset.isCube() ? preset.cubeBalanceRadius() : preset.radius;
        // Example: base cost 100, costMult 1.728, reference radius 10, design radius 20 and
        // exponent 1.5 give 100 * 1.728 * 2^1.5 ≈ 488.8. Both radii are floored at 2, so tiny
        // sizes never drive the cost toward zero.
        double castSize = Math.pow(Math.max(2.0, sizeRadius) / Math.max(2.0, base.referenceRadius),
                base.castSizeExponent);
        type.magiculeCastCost = baseCastCost * costMult * castSize;
        type.magiculeUpkeepPerSecond = base.magiculeUpkeepPerSecond * costMult;
        // Admin casts cost nothing and have no cooldown. Infinite health sets maxIntegrity to 0,
        // which showStats reports as indestructible.
        if (trustedAdmin) {
            type.magiculeCastCost = 0.0;
            type.magiculeUpkeepPerSecond = 0.0;
            type.castCooldownSeconds = 0.0;
            if (preset.infiniteHealth) type.maxIntegrity = 0.0;
        }

        if (preset.modifiers.containsKey("berserker") && player != null) {
            CustomBarriersConfig.Uniques.Berserker cfg = config.uniques.berserker;
            double ep = BarrierFilters.epOf(player);
            // Each configured EP threshold the player meets adds one step. Example: EP 50000 with
            // thresholds [10000, 40000, 100000] meets 2, and a 0.25 bonus gives x1.5. A positive
            // cap then limits the result, and the skill health bonus below is applied after this
            // cap.
            int met = 0;
            for (Double threshold : cfg.thresholds) {
                if (threshold != null && ep >= threshold) met++;
            }
            type.maxIntegrity *= 1.0 + met * Math.max(0.0, cfg.bonusPerThreshold);
            if (cfg.maxIntegrity > 0.0) {
                type.maxIntegrity = Math.min(type.maxIntegrity, cfg.maxIntegrity);
            }
        }
        if (player != null) {
            SkillPerks perks = skillPerks(player);
            type.maxIntegrity *= 1.0 + perks.healthBonus();
            // The cost reduction scales cast cost and upkeep alike. Example: a 0.3 reduction keeps
            // 70% of both.
            double keep = 1.0 - perks.costReduction();
            type.magiculeCastCost *= keep;
            type.magiculeUpkeepPerSecond *= keep;
        }

        for (var entry : preset.modifiers.entrySet()) {
            // Levels below 1 are read as 1 by the switch below.
            int level = Math.max(1, entry.getValue());
            CustomBarriersConfig.Modifier modDef = config.modifiers.get(entry.getKey());
            if (modDef != null && modDef.unique) type.hasUniqueModifier = true;
            if (modDef != null && modDef.trapsOwnerWithContainment) type.sealsOwnSide = true;
            switch (entry.getKey()) {
                case "containment" -> {
                    type.containment = true;
                    type.blockMeleeCrossWall = true;
                    type.sealOwnerAcrossWall = true;
                    type.containmentTargets = new ArrayList<>(preset.targetsFor("containment"));
                }
                case "block_entry" -> {
                    type.blockEntry = true;
                    type.blockMeleeCrossWall = true;
                    type.sealOwnerAcrossWall = true;
                    type.blockEntryTargets = new ArrayList<>(preset.targetsFor("block_entry"));
                }
                case "projectile_shield" -> {
                    type.blockProjectiles = true;
                    type.blockRangedCrossWall = true;
                    type.destroyForeignEntities = new ArrayList<>(base.projectileShieldDestroyEntities);
                }
                case "reflect_projectiles" -> {
                    type.blockProjectiles = true;
                    type.reflectProjectiles = true;
                    type.blockRangedCrossWall = true;
                    type.destroyForeignEntities = new ArrayList<>(base.projectileShieldDestroyEntities);
                }
                case "protect_blocks" -> type.protectBlocks = true;
                case "sound_isolation" -> type.soundIsolation = true;
                case "astral_bind" -> type.astralBind = true;
                case "multilayer" -> {
                    // Layers are only set for non-cube shapes. Level 2 gives 3 layers in all, each
                    // carrying the configured share over to the next.
                    if (!preset.isCube()) {
                        type.layers = 1 + level;
                        type.layerCarryPercent = Math.max(0.0, base.multilayerCarryPercent);
                    }
                }
                case "battlefield" -> type.battlefield = true;
                case "veil" -> type.veil = true;
                case "clash" -> type.clashLevel = level;
                case "alert_owner" -> {
                    type.alertOwner = true;
                    type.alertOwnerMinEP = BarrierFilters.alertThreshold(preset.modifierTargets.get("alert_owner"));
                }
                case "suppress_spawns" -> type.suppressHostileSpawns = true;
                case "spatial_lock" -> {
                    type.spatialLock = true;
                    type.effects.add("tensura:spatial_blockade");
                }
                case "anti_magic" -> type.effects.add("tensura:anti_magic");
                case "anti_skill" -> {
                    type.effectsAffectOwner = true;
                    type.effects.add("tensura:anti_skill");
                }
                case "magicule_regen_down" -> {
                    // Reductions grow per level but are capped at 0.95. Example: 0.2 per level at
                    // level 6 would be 1.2 and is held at 0.95.
                    type.magiculeRegenReduction = Math.min(0.95, base.regenReductionPerLevel * level);
                    type.casterSuppressionFactor = base.casterSuppressionFactor;
                }
                case "aura_regen_down" -> {
                    type.auraRegenReduction = Math.min(0.95, base.regenReductionPerLevel * level);
                    type.casterSuppressionFactor = base.casterSuppressionFactor;
                }
                case "regen_down" -> {
                    type.healingReduction = Math.min(0.95, base.healReductionPerLevel * level);
                    type.casterSuppressionFactor = base.casterSuppressionFactor;
                    type.regenDownLevel = level;
                    // The configured maxLevel is stored beside the level, floored at 1, or the
                    // level itself when the definition is missing.
                    type.regenDownMaxLevel = modDef != null ? Math.max(1, modDef.maxLevel) : level;
                }
                case "disable_nullifications" -> type.disableNullifications = true;
                case "magicule_drain" -> {
                    type.magiculeDrainPercent = base.drainPercentPerLevel * level;
                    type.drainIntervalSeconds = base.drainIntervalSeconds;
                }
                case "aura_drain" -> {
                    type.auraDrainPercent = base.drainPercentPerLevel * level;
                    type.drainIntervalSeconds = base.drainIntervalSeconds;
                }
                case "oppression" -> {
                    type.oppressionChance = CustomBarriersConfig.get().uniques.oppression.chancePerLevel * level;
                    type.oppressionIntervalSeconds = CustomBarriersConfig.get().uniques.oppression.intervalSeconds;
                    type.oppressionDurationSeconds = CustomBarriersConfig.get().uniques.oppression.durationSeconds;
                }
                case "magic_jamming" -> type.magicDamageReduction = Math.min(0.95, base.magicJammingPerLevel * level);
                case "distortion_field" -> type.distortionField = true;
                case "dominion" -> type.dominion = true;
                case "domain" -> type.domain = true;
                // Level-scaled modifiers such as this one and clash store the raw level. How it
                // scales is up to the barrier code that reads the field.
                case "arroganz" -> type.arroganzLevel = level;
                case "embracing_drain" -> type.embracingDrain = true;
                case "enrage" -> type.enrage = true;
                case "deep_sleep" -> type.deepSleep = true;
                case "nuclear_bomb" -> type.nuclearBomb = true;
                case "last_chance" -> type.lastChance = true;
                case "indestructible_wall" -> type.indestructibleWall = true;
                case "takeover" -> type.takeover = true;
                case "reflector" -> type.reflector = true;
                case "acceleration" -> type.acceleration = true;
                case "family_bond" -> type.familyBond = true;
                case "full_counter" -> type.fullCounter = true;
                case "survivor" -> {
                    type.survivor = true;
                    // The configured damage reduction is clamped to 0–0.95 and stored as the share
                    // of damage that still gets through. Example: 0.4 gives a factor of 0.6.
                    type.incomingDamageFactor = 1.0
                            - Math.max(0.0, Math.min(0.95, CustomBarriersConfig.get().uniques.survivor.damageReduction));
                }
                case "envy" -> {
                    type.envy = true;
                    type.envyTargets = new ArrayList<>(preset.targetsFor("envy"));
                }
                case "traveler" -> {
                    type.traveler = true;
                    type.travelerTargets = new ArrayList<>(preset.targetsFor("traveler"));
                }
                case "berserker" -> type.berserker = true;
                case "pride" -> type.pride = true;
                case "enlarge" -> {
                    CustomBarriersConfig.Uniques.Enlarge cfg = CustomBarriersConfig.get().uniques.enlarge;
                    type.enlarge = true;
                    // This multiplies maxRadius just as maxRadiusFor does, so the size sanitize
                    // allowed and the size the placed barrier may reach agree.
                    type.maxRadius *= Math.max(1.0, cfg.maxRadiusMultiplier);
                    type.sizePenaltyReduction = Math.max(0.0, Math.min(1.0, cfg.sizePenaltyReduction));
                }
                case "royal_beast" -> type.royalBeast = true;
                case "berserk" -> {
                    type.berserk = true;
                    type.maxRadius *= Math.max(1.0, CustomBarriersConfig.get().uniques.berserk.maxRadiusMultiplier);
                }
                case "non_violence" -> type.nonViolence = true;
                // Thorns is clamped to 0–10 and structural integrity to 0–5, whatever level the
                // config allows.
                case "thorns" -> type.thornsLevel = Math.max(0, Math.min(10, level));
                case "structural_integrity" -> type.structuralIntegrityLevel = Math.max(0, Math.min(5, level));
                case "elemental_resistance" -> {
                    List<String> chosen = preset.targetsFor("elemental_resistance");
                    // Only the first chosen target is used, matching the single-choice trim in
                    // sanitize. An empty list gives "".
                    type.elementResistance = chosen.isEmpty() ? "" : chosen.get(0);
                }
                case "soul_consume" -> type.soulConsume = true;
                case "murderer" -> {
                    type.murderer = true;
                    List<String> chosen = preset.targetsFor("murderer");
                    type.murdererMode = chosen.isEmpty() ? "" : chosen.get(0);
                }
                // Modifier ids without a case add nothing beyond the unique and owner-sealing
                // flags set above the switch.
                default -> { }
            }
        }
        return type;
    }

    private static String hex(int rgb) {
        // Formats as a six-digit upper-case hex string. Example: 0x3FA2FF gives "#3FA2FF". Any
        // bits above 24 are masked off first.
        return String.format("#%06X", rgb & 0xFFFFFF);
    }

    public static boolean hasActive(class_3222 player, int slot) {
        // Only slots 0–2 exist. A slot counts as active when its recorded id is positive and
        // BarrierManager still knows that barrier.
        if (slot < 0 || slot > 2) return false;
        BarrierData.CustomSlots slots = BarrierManager.customSlots(player.method_5667());
        if (slots == null) return false;
        int id = slots.activeIds[slot];
        return id > 0 && BarrierManager.byId(id) != null;
    }

    /** Cooldown seconds a cast of this preset applies, from its spent points and skill perks. */
    public static int cooldownSeconds(class_3222 player, int slot) {
        if (slot < 0 || slot > 2) return 0;
        BarrierData.CustomSlots slots = BarrierManager.customSlots(player.method_5667());
        if (slots == null) return 0;
        CustomBarriersConfig config = CustomBarriersConfig.get();
        int spent = slots.designs[slot].spentPoints(config);
        // Example: 12 spent points at 2.5 s per point give 30 s, and a 0.6 perk multiplier gives
        // 18. Subtracting 1e-9 before the ceiling keeps floating-point noise just above a whole
        // number from rounding up a full second.
        double duration = spent * Math.max(0.0, config.cooldownSecondsPerPoint);
        return (int) Math.ceil(duration * skillPerks(player).cooldownMultiplier() - 1.0e-9);
    }

    public static int cast(class_3222 player, int slot) {
        // Casts outside admin mode.
        return cast(player, slot, false);
    }

    /**
     * Cast a preset (0-2) or dispel it if it's active. A magic-circle type begins
     * a channel; every other shape places right away through BarrierManager, with
     * a type def built from the preset. Returns the cooldown seconds to apply,
     * 0 after a dispel, or -1 on rejection. {@code trustedAdmin} only takes effect
     * for players who pass {@link #hasAdminBarrier}.
     */
    public static int cast(class_3222 player, int slot, boolean trustedAdmin) {
        if (slot < 0 || slot > 2) return -1;
        // The admin flag alone is not enough. A request for admin mode from a player without Admin
        // Barrier permission is refused outright rather than run as a normal cast.
        boolean adminEdge = trustedAdmin && hasAdminBarrier(player);
        if (trustedAdmin && !adminEdge) {
            actionbar(player, "Admin Barrier requires operator permission.", class_124.field_1061);
            return -1;
        }
        CustomBarriersConfig config = CustomBarriersConfig.get();
        if (!config.enabled && !adminEdge) {
            actionbar(player, "Custom barriers are disabled on this server.", class_124.field_1061);
            return -1;
        }

        // The slots are looked up with the same admin flag that openEditor, savePreset and
        // showStats pass, so a cast reads the presets the editor saved.
        BarrierData.CustomSlots slots = BarrierManager.customSlots(player.method_5667(), adminEdge);
        if (slots == null) return -1;

        // An active preset is dispelled instead of cast.
        int activeId = slots.activeIds[slot];
        Barrier active = activeId > 0 ? BarrierManager.byId(activeId) : null;
        // Casting an active slot dispels that barrier, clears the slot and returns 0, so no
        // cooldown is applied and the next cast places it again.
        if (active != null) {
            BarrierManager.dispel(active);
            slots.activeIds[slot] = 0;
            BarrierManager.markDirty();
            actionbar(player, "Barrier dispelled.", class_124.field_1075);
            return 0;
        }

        CustomPreset preset = slots.designs[slot];
        // A slot that was never saved has nothing to cast.
        if (!preset.designed) {
            actionbar(player, "Preset " + (slot + 1) + " has no design yet", class_124.field_1080);
            return -1;
        }
        // Outside admin mode a design without modifiers counts as empty.
        if (!adminEdge && !preset.hasModifiers()) {
            actionbar(player, "Preset " + (slot + 1) + " is empty", class_124.field_1080);
            return -1;
        }
        // The design is checked again at cast time because config limits, skills and the point
        // budget can differ from when it was saved.
        String invalid = validate(preset, player, adminEdge);
        if (invalid != null) {
            actionbar(player, invalid, class_124.field_1061);
            return -1;
        }

        // Build the type first so the cube is sized by the same allowed radius the cast uses.
        BarriersConfig.BarrierType typeDef = buildType(preset, player, adminEdge);
        typeDef.castCooldownSeconds = 0.0;  // one authority: the preset cooldown below, not the magic-circle gate
        // The cube is clamped to half the radius the placement code allows this type and player,
        // limited by the cube ceiling.
        class_238 cube = preset.isCube()
                ? cubeBounds(player, preset, cubeReach(BarrierManager.allowedRadius(typeDef, player))) : null;

        // No-barrier zones block the cast unless admin mode is configured to ignore them.
        if (!adminEdge || !config.admin.ignoreNoBarrierZones) {
            // A cube is tested from its box centre with half its diagonal. Any other shape is
            // tested from the player's position with the preset radius.
            BarrierZone blockingZone = cube != null
                    ? BarrierManager.zoneBlocking(player.method_51469(), cube.method_1005(),
                    new class_243(cube.method_17939(), cube.method_17940(), cube.method_17941()).method_1033() / 2.0)
                    : BarrierManager.zoneBlocking(player.method_51469(), player.method_19538(), preset.radius);
            if (blockingZone != null) {
                actionbar(player, "Barriers are not allowed here (zone '" + blockingZone.name + "').", class_124.field_1061);
                return -1;
            }
        }

        // && binds tighter than ||, so this reads: admin mode with ignoreAnchorFields, OR the
        // anchor config's admin bypass for a player with permission level 2 or in creative mode.
        boolean trustedToPlace = adminEdge && config.admin.ignoreAnchorFields
                || AnchorBarriersConfig.get().adminsBypassAnchorRules
                && (player.method_5687(2) || player.method_56992());

        // The barrier can't reach into an anchor barrier.
        class_243 reachCenter = cube != null ? cube.method_1005() : player.method_19538();
        double reachRadius = cube != null
                ? new class_243(cube.method_17939(), cube.method_17940(), cube.method_17941()).method_1033() / 2.0
                : preset.radius;
        if (!trustedToPlace
                && BarrierManager.overlapsAnchorBarrier(player.method_51469(), reachCenter, reachRadius)) {
            actionbar(player, "You can't create a barrier that reaches into an anchor barrier", class_124.field_1061);
            return -1;
        }

        // The same placement checks a regular barrier cast goes through.
        String denied = BarrierManager.denyReason(TYPE_NAME, typeDef, player);
        if (denied != null) {
            actionbar(player, denied, class_124.field_1080);
            return -1;
        }
        // A magic-circle channel already in flight owns the caster.
        if (CastService.isCasting(player.method_5667())) return -1;

        // Unique modifiers may not overlap another of the player's own unique barriers.
        Barrier stacked = overlappingOwnUnique(player, preset, cube);
        if (stacked != null) {
            // The message names the blocking barrier's first stamped unique modifier.
            actionbar(player, "Your " + BarrierManager.prettyName(
                            stacked.uniqueModifiers.isEmpty() ? "unique" : stacked.uniqueModifiers.get(0))
                    + " barrier already covers this.", class_124.field_1061);
            return -1;
        }

        // The cooldown is computed before placement. The client preview is cleared even if
        // creation then fails.
        int cooldown = adminEdge ? 0 : cooldownSeconds(player, slot);
        // Clear the client's build preview.
        Net.toPlayer(player, ClearPreviewPayload.INSTANCE);

        if (cube != null) {
            // The two corners of the box are passed as its minimum and maximum points.
            Barrier created = BarrierManager.createCustomCube(player.method_51469(),
                    new class_243(cube.field_1323, cube.field_1322, cube.field_1321),
                    new class_243(cube.field_1320, cube.field_1325, cube.field_1324),
                    TYPE_NAME, typeDef, player);
            if (created == null) {
                actionbar(player, "The barrier failed to be created", class_124.field_1061);
                return -1;
            }
            stampUniques(created, preset);
            slots.activeIds[slot] = created.id;
            BarrierManager.markDirty();
            BarrierManager.playFormation(player.method_51469(), created);
            return cooldown;
        }
        if ("pyramid".equals(preset.shape)) {
            // Corners come from the caster and up to two nearby allies.
            List<class_243> corners = pyramidCorners(player, preset.radius);
            if (!trustedToPlace) {
                for (class_243 corner : corners) {
                    if (BarrierManager.overlapsAnchorBarrier(player.method_51469(), corner, 0.0)) return -1;
                }
            }
            Barrier pyramid = BarrierManager.createCustomPyramid(
                    player.method_51469(), corners, TYPE_NAME, typeDef, player);
            if (pyramid == null) {
                return -1;
            }
            stampUniques(pyramid, preset);
            slots.activeIds[slot] = pyramid.id;
            BarrierManager.markDirty();
            BarrierManager.playFormation(player.method_51469(), pyramid);
            return cooldown;
        }
        // A magic-circle cast begins a channel and returns the cooldown right away. The barrier is
        // only created, stamped and recorded in the slot inside the callback when the channel
        // finishes.
        if (typeDef.magicCircle) {
            double castRadius = preset.radius;
            class_243 center = player.method_19538();
            int castSlot = slot;
            boolean exempt = trustedToPlace;
            // The anchor check runs again once the channel finishes.
            CastService.begin(player, center, castRadius, typeDef, () -> {
                if (!exempt && BarrierManager.overlapsAnchorBarrier(player.method_51469(), center, castRadius)) {
                    actionbar(player, "An anchor covers this spot", class_124.field_1061);
                    return null;
                }
                Barrier created = BarrierManager.createCustom(player.method_51469(), center,
                        TYPE_NAME, typeDef, castRadius, player);
                if (created != null) {
                    stampUniques(created, preset);
                    slots.activeIds[castSlot] = created.id;
                    BarrierManager.markDirty();
                }
                return created;
            });
        } else {
            // Plain shapes are placed at once around the player with the preset radius.
            Barrier created = BarrierManager.createCustom(player.method_51469(),
                    player.method_19538(), TYPE_NAME, typeDef, preset.radius, player);
            if (created == null) {
                actionbar(player, "The barrier can't be created", class_124.field_1061);
                return -1;
            }
            stampUniques(created, preset);
            slots.activeIds[slot] = created.id;
            BarrierManager.markDirty();
            BarrierManager.playFormation(player.method_51469(), created);
        }
        return cooldown;
    }

    // ---- cube geometry ------------------------------------------------------

    /**
     * The world-space box a cube cast from {@code player} would occupy - extents
     * counted off the player's block per face and clamped to {@code maxReach}.
     */
    public static class_238 cubeBounds(class_3222 player, CustomPreset preset, double maxReach) {
        // Face order: extents 0 and 1 extend toward -z and +z, 2 and 3 toward -x and +x, and 4 and
        // 5 down and up. Example: a player at block (10,64,10) with [8,8,8,8,0,8] gets x 2–19, y
        // 64–73 and z 2–19.
        class_2338 at = player.method_24515();
        // Cube extents count in whole blocks.
        int reach = (int) Math.floor(Math.max(0.0, maxReach));
        int[] e = new int[6];
        for (int i = 0; i < 6; i++) {
            e[i] = Math.max(0, Math.min(reach, preset.extents[i]));
        }
        // The maximum sides add 1 so that the player's own block sits inside the box even when
        // every extent is 0.
        return new class_238(
                at.method_10263() - e[2], at.method_10264() - e[4], at.method_10260() - e[0],
                at.method_10263() + 1 + e[3], at.method_10264() + 1 + e[5], at.method_10260() + 1 + e[1]);
    }

    // ---- pyramid corners ----------------------------------------------------

    /** The caster plus up to two of the nearest online allies in the same world and range. */
    private static List<class_3222> pyramidParticipants(class_3222 caster) {
        List<class_3222> participants = new ArrayList<>();
        participants.add(caster);
        if (caster.method_5682() == null) return participants;
        // The ally range is the baseline max radius, but never under 8 blocks. Allies must be
        // online, in the same world and within range.
        double range = Math.max(8.0, CustomBarriersConfig.get().baseline.maxRadius);
        List<class_3222> nearby = new ArrayList<>();
        for (UUID id : BarrierManager.allies(caster.method_5667()).keySet()) {
            class_3222 ally = caster.method_5682().method_3760().method_14602(id);
            if (ally != null && ally != caster && ally.method_37908() == caster.method_37908()
                    && ally.method_5739(caster) <= range) nearby.add(ally);
        }
        // Allies are sorted by distance to the caster. At most two are added, so the list never
        // holds more than three players.
        nearby.sort(Comparator.comparingDouble(caster::method_5739));
        for (int i = 0; i < nearby.size() && participants.size() < 3; i++) participants.add(nearby.get(i));
        return participants;
    }

    /** Three participants give the corners directly; two form an equilateral triangle
     * with a third computed corner; otherwise a triangle is laid around the caster. */
    private static List<class_243> pyramidCorners(class_3222 caster, double radius) {
        List<class_3222> parts = pyramidParticipants(caster);
        List<class_243> pos = new ArrayList<>();
        for (class_3222 p : parts) pos.add(p.method_19538());
        if (pos.size() >= 3) return List.of(pos.get(0), pos.get(1), pos.get(2));
        // With two players, the third corner sits on the perpendicular through the edge midpoint,
        // at the height of an equilateral triangle (len * √3 / 2). Example: a=(0,64,0) and
        // b=(6,64,0) give c≈(3,64,5.196). Edges shorter than 1 block fall back to a triangle
        // around the caster.
        if (pos.size() == 2) {
            class_243 a = pos.get(0), b = pos.get(1);
            class_243 edge = b.method_1020(a);
            double len = Math.hypot(edge.field_1352, edge.field_1350);
            if (len >= 1.0) {
                class_243 mid = a.method_1019(b).method_1021(0.5);
                class_243 perp = new class_243(-edge.field_1350, 0.0, edge.field_1352).method_1029();
                class_243 c = new class_243(mid.field_1352 + perp.field_1352 * len * Math.sqrt(3.0) / 2.0,
                        mid.field_1351,
                        mid.field_1350 + perp.field_1350 * len * Math.sqrt(3.0) / 2.0);
                return List.of(a, b, c);
            }
        }
        return equilateralAround(caster.method_19538(), Math.max(2.0, radius));
    }

    private static List<class_243> equilateralAround(class_243 center, double radius) {
        List<class_243> corners = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // The corners sit at 90, 210 and 330 degrees. The first one lies straight along +z at
            // the given radius, and all three share the centre's height.
            double angle = Math.toRadians(90 + i * 120);
            corners.add(new class_243(center.field_1352 + Math.cos(angle) * radius, center.field_1351,
                    center.field_1350 + Math.sin(angle) * radius));
        }
        return corners;
    }

    /** Puts every preset mode of Barrier Arts on the same cooldown. */
    public static void applySharedCooldown(class_3222 player, int seconds) {
        // Zero or negative seconds do nothing, so admin casts and dispels leave the cooldowns
        // untouched.
        if (seconds <= 0) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        try {
            var skill = storage.getSkill(((BarrierArtsSkill) BarrierSkills.BARRIER_ARTS.get()).getRegistryName());
            if (skill.isEmpty()) return;
            ManasSkillInstance live = skill.get();
            // The same cooldown is written to every preset mode position, and updateSkill then
            // stores the changed instance. Lookup or cast failures are swallowed.
            for (int mode : PresetModes.presetPositions(live)) {
                live.setCoolDown(seconds, mode);
            }
            storage.updateSkill(live, true);
        } catch (Exception ignored) {
        }
    }

    // ---- commands (server side of the editor's buttons) ---------------------

    /** Open the editor: the three saved designs plus the point budget, then the ally list. */
    public static void openEditor(class_3222 player) {
        // Opens the editor outside admin mode.
        openEditor(player, false);
    }

    public static void openEditor(class_3222 player, boolean trustedAdmin) {
        boolean adminEdge = trustedAdmin && hasAdminBarrier(player);
        if (trustedAdmin && !adminEdge) {
            actionbar(player, "Admin Barrier requires operator permission", class_124.field_1061);
            return;
        }
        CustomBarriersConfig config = CustomBarriersConfig.get();
        if (!config.enabled && !adminEdge) {
            actionbar(player, "Custom barriers are disabled on this server", class_124.field_1061);
            return;
        }
        BarrierData.CustomSlots slots = BarrierManager.customSlots(player.method_5667(), adminEdge);
        if (slots == null) return;
        // Admins see the fixed ADMIN_POINTS budget. Everyone else sees totalPoints. The ally list
        // snapshot is sent right after the editor payload.
        Net.toPlayer(player,
                OpenBarrierEditorPayload.build(player, slots, adminEdge ? ADMIN_POINTS : totalPoints(player), adminEdge));
        Net.toPlayer(player, AllyListPayload.snapshot(player));
    }

    /**
     * The ally list actions: 0 adds a player by name (online or known to the profile
     * cache), 1 adds a player by id, 2 removes one. While the player has an anchor
     * menu open that they may configure, the anchor's list is edited instead.
     */
    public static void handleAllyAction(class_3222 player, int action, String name, UUID target) {
        MinecraftServer server = player.method_5682();
        if (server == null) return;
        switch (action) {
            case 0 -> {
                if (name == null || name.isBlank()) return;
                String typed = name.trim();
                UUID id = null;
                String resolvedName = typed;
                // A player who is online wins over the profile cache. Either way the stored name
                // is the resolved one, not the typed text.
                class_3222 online = server.method_3760().method_14566(typed);
                if (online != null) {
                    id = online.method_5667();
                    resolvedName = online.method_5477().getString();
                } else if (server.method_3793() != null) {
                    GameProfile profile = server.method_3793().method_14515(typed).orElse(null);
                    if (profile != null) {
                        id = profile.getId();
                        resolvedName = profile.getName();
                    }
                }
                // Unknown names and the player's own name are rejected with the same message.
                if (id == null || id.equals(player.method_5667())) {
                    actionbar(player, "No known player named '" + typed + "'", class_124.field_1061);
                    return;
                }
                // allowOnOpenAnchor returns true when it edited an open anchor, and in that case
                // the player's own ally list is left as it is.
                if (!allowOnOpenAnchor(player, id, resolvedName)) BarrierManager.addAlly(player.method_5667(), id, resolvedName);
            }
            case 1 -> {
                if (target == null || target.equals(player.method_5667())) return;
                class_3222 online = server.method_3760().method_14602(target);
                // An ally added by id while offline is stored with an empty name.
                String who = online != null ? online.method_5477().getString() : "";
                if (!allowOnOpenAnchor(player, target, who)) BarrierManager.addAlly(player.method_5667(), target, who);
            }
            case 2 -> {
                if (target != null && !disallowOnOpenAnchor(player, target)) BarrierManager.removeAlly(player.method_5667(), target);
            }
            default -> { }
        }
    }

    @Nullable
    private static BarrierAnchorBlockEntity openAnchor(class_3222 player) {
        // Anchor editing applies only while the player's open menu is a BarrierAnchorMenu.
        return player.field_7512 instanceof BarrierAnchorMenu menu
                ? menu.anchor() : null;
    }

    private static boolean allowOnOpenAnchor(class_3222 player, UUID id, String name) {
        var anchor = openAnchor(player);
        // Players who can't configure the open anchor fall through to editing their own ally list.
        if (anchor == null || !anchor.canConfigure(player)) return false;
        anchor.allow(id, name);
        return true;
    }

    private static boolean disallowOnOpenAnchor(class_3222 player, UUID id) {
        var anchor = openAnchor(player);
        if (anchor == null || !anchor.canConfigure(player)) return false;
        anchor.disallow(id);
        return true;
    }

    /** Save one preset's design. Sanitized and validated first, so nothing invalid is
     * ever stored. */
    public static void savePreset(class_3222 player, int slot, CustomPreset design) {
        savePreset(player, slot, design, false);
    }

    public static void savePreset(class_3222 player, int slot, CustomPreset design, boolean trustedAdmin) {
        if (slot < 0 || slot > 2) return;
        boolean adminEdge = trustedAdmin && hasAdminBarrier(player);
        BarrierData.CustomSlots slots = BarrierManager.customSlots(player.method_5667(), adminEdge);
        if (slots == null) return;
        // The design is clamped before it is checked, so out-of-range sizes are fixed rather than
        // rejected. A rejected design is not stored, and the slot keeps its previous design.
        sanitize(design, adminEdge);
        // The designed flag is what cast uses to tell a saved slot from an empty one.
        design.designed = true;  // this is the commit - the design now exists
        String invalid = validate(design, player, adminEdge);
        if (invalid != null) {
            actionbar(player, "Design rejected: " + invalid, class_124.field_1061);
            return;
        }
        slots.designs[slot] = design;
        BarrierManager.markDirty();
        // Refresh the skill's preset modes.
        PresetModes.refresh(player, adminEdge);
        // Outside admin mode, saving a design without modifiers reports "cleared", since cast then
        // treats the slot as empty.
        boolean nowEmpty = !adminEdge && !design.hasModifiers();
        actionbar(player, (adminEdge ? "Admin preset " : "Preset ") + (slot + 1)
                        + (nowEmpty ? " cleared." : " saved."),
                class_124.field_1075);
    }

    public static boolean hasAdminBarrier(class_3222 player) {
        CustomBarriersConfig.AdminBarrier admin = CustomBarriersConfig.get().admin;
        // Null-safe. The configured permission level is floored at 0.
        return player != null && admin.enabled && player.method_5687(Math.max(0, admin.permissionLevel));
    }

    /** "Stats" - health, layers, size and upkeep of an active preset at a glance. */
    public static void showStats(class_3222 player, int slot) {
        showStats(player, slot, false);
    }

    public static void showStats(class_3222 player, int slot, boolean adminPreset) {
        BarrierData.CustomSlots slots = BarrierManager.customSlots(player.method_5667(),
                adminPreset && hasAdminBarrier(player));
        if (slots == null) return;
        int id = slots.activeIds[slot];
        Barrier barrier = id > 0 ? BarrierManager.byId(id) : null;
        // A barrier with a positive dispelTick is being dispelled and is reported as inactive.
        if (barrier == null || barrier.dispelTick > 0) {
            actionbar(player, "Preset " + (slot + 1) + " is not active.", class_124.field_1080);
            return;
        }
        BarriersConfig.BarrierType typeDef = BarrierManager.typeDef(barrier);
        double upkeep = typeDef == null ? 0.0 : BarrierManager.upkeepPerSecond(typeDef, barrier);
        StringBuilder builder = new StringBuilder(String.format("Preset %d - ", slot + 1));
        // A max integrity of 0 is shown as indestructible, which is how buildType marks admin
        // infinite health. Example line: "Preset 1 - HP 4,500/6,500 (layer 2/3) | size 12 | 3.5
        // MP/s".
        if (barrier.maxIntegrity > 0.0) {
            builder.append(String.format("HP %,.0f/%,.0f",
                    BarrierManager.roundHealth(Math.max(0.0, barrier.integrity)), barrier.maxIntegrity));
            if (barrier.layerCount > 1) {
                builder.append(String.format(" (layer %d/%d)",
                        barrier.layersRemaining, barrier.layerCount));
            }
        } else {
            builder.append("indestructible");
        }
        builder.append(String.format(" | size %.0f", barrier.radius));
        if (upkeep > 0.0) {
            builder.append(String.format(" | %,.1f MP/s", upkeep));
        }
        actionbar(player, builder.toString(), class_124.field_1075);
    }

    private static void actionbar(class_3222 player, String text, class_124 color) {
        // Passing true sends the colored text to the action bar instead of the chat.
        player.method_7353(class_2561.method_43470(text).method_27692(color), true);
    }
}
