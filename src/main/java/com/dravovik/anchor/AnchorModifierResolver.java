/*
 * Turns anchor-menu modifier levels and target choices into checked values, then writes them onto
 * a barrier definition. resolve and selectableIds read the anchor config and the shared
 * custom-barrier config and apply the same gates: the id is in SUPPORTED, allowed on the anchor,
 * permitted by the tier, enabled and not unique in the shared config. sanitizeTargets and
 * targetsFor clean and default the per-modifier target lists. applyModifiers then expects a
 * selection that is already within the caps and rejects anything else. Admin anchors skip the
 * allowed flag, the tier gate and the anchor-side level cap, but never the shared-side checks.
 */
package com.dravovik.anchor;

import com.dravovik.config.AnchorBarriersConfig;
import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.events.BarrierFilters;
import com.dravovik.events.CustomBarrierService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** Resolves anchor-menu checkbox selections into a server-validated barrier request. */
public final class AnchorModifierResolver {

    private AnchorModifierResolver() {
    }

    /** Modifiers an anchored barrier can bake. */
    private static final Set<String> SUPPORTED = Set.of(
            "containment", "block_entry", "projectile_shield", "reflect_projectiles", "protect_blocks",
            "sound_isolation", "astral_bind", "multilayer", "alert_owner", "suppress_spawns", "spatial_lock",
            "magicule_regen_down", "aura_regen_down", "regen_down", "disable_nullifications",
            "magicule_drain", "aura_drain", "magic_jamming", "distortion_field",
            "clash", "thorns", "elemental_resistance", "structural_integrity");

    /**
     * Result of resolve: the accepted id-to-level map plus an error message, where an empty
     * message means success.
     */
    public record Resolution(Map<String, Integer> modifiers, String error) {
        public Resolution {
            // Null becomes an empty map; otherwise the entries are copied into a LinkedHashMap to
            // keep their order and wrapped read-only, so later changes to the caller's map never
            // reach the Resolution.
            modifiers = modifiers == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(modifiers));
            error = error == null ? "" : error;
        }

        public boolean valid() {
            return error.isEmpty();
        }
    }

    /**
     * Both short overloads resolve as if for the top tier (level 4), so the tier gate never
     * removes anything; this one also treats the anchor as non-admin.
     */
    public static Resolution resolve(@Nullable Map<String, Integer> requested) {
        return resolve(requested, false, AnchorTier.highest().level());
    }

    public static Resolution resolve(@Nullable Map<String, Integer> requested, boolean adminAnchor) {
        return resolve(requested, adminAnchor, AnchorTier.highest().level());
    }

    public static Resolution resolve(
            @Nullable Map<String, Integer> requested,
            boolean adminAnchor,
            int tier) {
        AnchorBarriersConfig config = AnchorBarriersConfig.get();
        CustomBarriersConfig common = CustomBarriersConfig.get();
        Map<String, Integer> selected = new LinkedHashMap<>();

        // A null or empty request is a successful empty selection, not an error.
        if (requested == null || requested.isEmpty()) return success(selected);
        // Walks the anchor config's keys rather than the request, so the result keeps the config's
        // order and ids that exist only in the request are never copied over.
        for (String id : config.modifiers.keySet()) {
            Integer level = requested.get(id);
            // Levels of zero or below count as not chosen; the second loop skips them too, so they
            // never cause an error.
            if (level == null || level <= 0) continue;
            AnchorBarriersConfig.Modifier anchor = config.modifiers.get(id);
            CustomBarriersConfig.Modifier shared = common.modifiers.get(id);
            if (anchor == null || !SUPPORTED.contains(id)) continue;
            if (!adminAnchor && !anchor.allowed) continue;
            if (!adminAnchor && !tierAllows(config, tier, id)) continue;
            if (shared == null || !shared.enabled || shared.unique) continue;
            // The cap is lifted to at least 1 on each side. Example: anchor maxLevel 3 and shared
            // maxLevel 5 give a non-admin cap of min(3, 5) = 3 and an admin cap of 5; a shared
            // maxLevel of 0 still gives a cap of 1.
            int maximum = adminAnchor
                    ? Math.max(1, shared.maxLevel)
                    : Math.min(Math.max(1, anchor.maxLevel), Math.max(1, shared.maxLevel));
            // Requests above the cap are lowered to it rather than rejected, so thorns=7 under a
            // cap of 3 is stored as 3.
            selected.put(id, Math.min(maximum, level));
        }

        // Any positive request that the first loop did not keep fails here, including ids that
        // exist but were dropped as disallowed, tier-locked, disabled or unique. All of these are
        // reported as unknown.
        for (String id : requested.keySet()) {
            Integer level = requested.get(id);
            if (level == null || level <= 0 || selected.containsKey(id)) continue;
            // Stops at the first rejected id and returns the selection gathered so far together
            // with the error.
            return failure(selected, "Unknown barrier modifier '" + id + "'.");
        }
        return success(selected);
    }

    /**
     * Modifiers that accept a target list; sanitizeTargets discards lists for every other id.
     */
    public static final java.util.Set<String> TARGETABLE = java.util.Set.of(
            "containment", "block_entry", "alert_owner", "elemental_resistance");

    public static Map<String, java.util.List<String>> sanitizeTargets(
            @Nullable Map<String, java.util.List<String>> requested) {
        Map<String, java.util.List<String>> clean = new LinkedHashMap<>();
        if (requested == null) return clean;
        for (Map.Entry<String, java.util.List<String>> e : requested.entrySet()) {
            // Entries whose list is null or whose id is not targetable are dropped without an
            // error.
            if (!TARGETABLE.contains(e.getKey()) || e.getValue() == null) continue;
            boolean isElement = "elemental_resistance".equals(e.getKey());
            boolean isAlert = "alert_owner".equals(e.getKey());
            // Each id is checked against its own list of accepted values: element options for
            // elemental_resistance, alert thresholds for alert_owner, and target categories for
            // containment and block_entry.
            java.util.List<String> vocab = isElement ? CustomBarrierService.elementOptions()
                    : isAlert ? BarrierFilters.ALERT_EP_THRESHOLDS : BarrierFilters.TARGET_CATEGORIES;
            java.util.List<String> kept = new java.util.ArrayList<>();
            // Values outside the accepted list and repeats are skipped. For example, alert_owner
            // given [bad, A, B], where A and B are valid thresholds, keeps only [A].
            for (String c : e.getValue()) {
                if (vocab.contains(c) && !kept.contains(c)) {
                    kept.add(c);
                    // Elements and alert thresholds are single-choice.
                    if (isElement || isAlert) break;
                }
            }
            // An id is left out entirely when none of its values survive, so targetsFor will fall
            // back to the default for it.
            if (!kept.isEmpty()) clean.put(e.getKey(), kept);
        }
        return clean;
    }

    /** The targets to apply for a modifier, falling back to the protect-everything default. */
    public static java.util.List<String> targetsFor(@Nullable Map<String, java.util.List<String>> targets, String id) {
        java.util.List<String> chosen = targets == null ? null : targets.get(id);
        // Returns the stored list itself, not a copy; applyModifiers copies it before assigning it
        // to a barrier.
        return (chosen == null || chosen.isEmpty()) ? BarrierFilters.DEFAULT_TARGETS : chosen;
    }

    public static boolean tierAllows(AnchorBarriersConfig config, int tier, String id) {
        // A tier passes if the config lets it use every modifier, or if the id is in the set the
        // config gives for modifiersUpTo(tier).
        return config.tierAllowsEverything(tier) || config.modifiersUpTo(tier).contains(id);
    }

    /** The modifiers the anchor menu should display for a survival anchor (shared-allowed + implemented). */
    public static List<String> selectableIds() {
        return selectableIds(false, AnchorTier.highest().level());
    }

    /**
     * Uses the same gates as resolve's first loop but ignores levels, so the ids listed for a menu
     * match what resolve will accept for the same admin flag and tier.
     */
    public static List<String> selectableIds(boolean adminAnchor, int tier) {
        List<String> ids = new ArrayList<>();
        AnchorBarriersConfig config = AnchorBarriersConfig.get();
        CustomBarriersConfig common = CustomBarriersConfig.get();
        for (Map.Entry<String, AnchorBarriersConfig.Modifier> entry : config.modifiers.entrySet()) {
            AnchorBarriersConfig.Modifier anchor = entry.getValue();
            CustomBarriersConfig.Modifier shared = common.modifiers.get(entry.getKey());
            if (anchor == null || !SUPPORTED.contains(entry.getKey())) continue;
            if (!adminAnchor && !anchor.allowed) continue;
            if (!adminAnchor && !tierAllows(config, tier, entry.getKey())) continue;
            if (shared == null || !shared.enabled || shared.unique) continue;
            ids.add(entry.getKey());
        }
        return ids;
    }

    /** Per-modifier level cap = min(anchor cap, shared cap), so the menu slider can't exceed what will apply. */
    public static int levelCap(String id) {
        return levelCap(id, false);
    }

    /**
     * Returns 0 when the id is missing from either config. It does not check SUPPORTED, the
     * allowed flag, the tier or the enabled flag, so callers should pair it with ids taken from
     * selectableIds.
     */
    public static int levelCap(String id, boolean adminAnchor) {
        AnchorBarriersConfig.Modifier anchor = AnchorBarriersConfig.get().modifiers.get(id);
        CustomBarriersConfig.Modifier shared = CustomBarriersConfig.get().modifiers.get(id);
        if (anchor == null || shared == null) return 0;
        return adminAnchor
                ? Math.max(1, shared.maxLevel)
                : Math.min(Math.max(1, anchor.maxLevel), Math.max(1, shared.maxLevel));
    }

    private static Resolution success(Map<String, Integer> modifiers) {
        return new Resolution(modifiers, "");
    }

    private static Resolution failure(Map<String, Integer> modifiers, String error) {
        return new Resolution(modifiers, error);
    }

    /** Bakes the selected modifiers onto a base barrier using the shared-config caps and wiring. */
    public static void applyModifiers(BarriersConfig.BarrierType barrier, Map<String, Integer> selected) {
        applyModifiers(barrier, selected, null, false);
    }

    /** Bakes the selected modifiers onto a base barrier using the shared-config caps and wiring. */
    public static void applyModifiers(BarriersConfig.BarrierType barrier,
                                      Map<String, Integer> selected,
                                      @Nullable Map<String, java.util.List<String>> targets, boolean adminAnchor) {
        // A null barrier or an empty or null selection leaves the barrier unchanged.
        if (barrier == null || selected == null || selected.isEmpty()) return;
        AnchorBarriersConfig config = AnchorBarriersConfig.get();
        CustomBarriersConfig common = CustomBarriersConfig.get();
        CustomBarriersConfig.Baseline baseline = common.baseline;

        for (Map.Entry<String, Integer> selectedEntry : selected.entrySet()) {
            String id = selectedEntry.getKey();
            Integer requested = selectedEntry.getValue();
            AnchorBarriersConfig.Modifier anchor = config.modifiers.get(id);
            CustomBarriersConfig.Modifier shared = common.modifiers.get(id);
            // Throws instead of clamping, so selections must already be within the caps. As in
            // resolve, admin anchors bypass the anchor allowed flag and anchor maxLevel.
            if (!SUPPORTED.contains(id) || anchor == null || !adminAnchor && !anchor.allowed || shared == null
                    || shared.unique || requested == null || requested < 1
                    || !adminAnchor && requested > Math.max(1, anchor.maxLevel) || requested > Math.max(1, shared.maxLevel)) {
                // Entries are applied in the selection's order, so when this throws, the modifiers
                // handled earlier have already been written to the barrier. Passing resolve's
                // output for the same admin flag always stays within these caps.
                throw new IllegalArgumentException("Invalid anchor modifier selection: " + id + "=" + requested);
            }
            int level = requested;
            switch (id) {
                case "containment" -> {
                    barrier.containment = true;
                    barrier.blockMeleeCrossWall = true;
                    barrier.sealOwnerAcrossWall = true;
                    // containment and block_entry both switch on the cross-wall melee block and
                    // owner seal. Each also stores its own copy of its target list, or of the
                    // default targets.
                    barrier.containmentTargets = new java.util.ArrayList<>(targetsFor(targets, "containment"));
                }
                case "block_entry" -> {
                    barrier.blockEntry = true;
                    barrier.blockMeleeCrossWall = true;
                    barrier.sealOwnerAcrossWall = true;
                    barrier.blockEntryTargets = new java.util.ArrayList<>(targetsFor(targets, "block_entry"));
                }
                case "projectile_shield" -> {
                    barrier.blockProjectiles = true;
                    barrier.blockRangedCrossWall = true;
                    // Both projectile modifiers replace destroyForeignEntities with a fresh copy
                    // of the config list, so selecting both leaves one list and the barrier never
                    // shares the config's list.
                    barrier.destroyForeignEntities = new java.util.ArrayList<>(config.projectileShieldDestroyEntities);
                }
                case "reflect_projectiles" -> {
                    barrier.blockProjectiles = true;
                    barrier.reflectProjectiles = true;
                    barrier.blockRangedCrossWall = true;
                    barrier.destroyForeignEntities = new java.util.ArrayList<>(config.projectileShieldDestroyEntities);
                }
                case "protect_blocks" -> barrier.protectBlocks = true;
                // Kept within 0..10 here and within 0..5 for structural_integrity, whatever the
                // configured caps allow.
                case "thorns" -> barrier.thornsLevel = Math.max(0, Math.min(10, level));
                case "structural_integrity" -> barrier.structuralIntegrityLevel = Math.max(0, Math.min(5, level));
                case "elemental_resistance" -> {
                    java.util.List<String> chosen = targets == null ? java.util.List.of()
                            : targets.getOrDefault("elemental_resistance", java.util.List.of());
                    // Only the first chosen element is used; with no choice, an empty string is
                    // stored.
                    barrier.elementResistance = chosen.isEmpty() ? "" : chosen.get(0);
                }
                case "sound_isolation" -> barrier.soundIsolation = true;
                case "astral_bind" -> barrier.astralBind = true;
                // Adds to the existing layer count, counting a zero or negative count as 1.
                // Example: layers 0 with level 2 gives 3, and layers 2 with level 2 gives 4.
                case "multilayer" -> barrier.layers = Math.max(1, barrier.layers) + level;
                case "alert_owner" -> {
                    barrier.alertOwner = true;
                    // The threshold comes from the alert_owner target list, which is null when no
                    // targets were supplied for it.
                    barrier.alertOwnerMinEP = BarrierFilters.alertThreshold(
                            targets == null ? null : targets.get("alert_owner"));
                }
                case "suppress_spawns" -> barrier.suppressHostileSpawns = true;
                case "spatial_lock" -> {
                    barrier.spatialLock = true;
                    // Creates the effects list if it is missing and adds the blockade effect only
                    // once, so applying this modifier twice causes no duplicate.
                    if (barrier.effects == null) barrier.effects = new java.util.ArrayList<>();
                    if (!barrier.effects.contains("tensura:spatial_blockade")) {
                        barrier.effects.add("tensura:spatial_blockade");
                    }
                }
                case "magicule_regen_down" -> {
                    // Level times the per-level value, capped at 0.95. Example: 0.2 per level at
                    // level 5 gives 1.0, which is stored as 0.95. The two regen-reduction
                    // modifiers and regen_down all write the same caster suppression factor.
                    barrier.magiculeRegenReduction = Math.min(0.95, baseline.regenReductionPerLevel * level);
                    barrier.casterSuppressionFactor = baseline.casterSuppressionFactor;
                }
                case "aura_regen_down" -> {
                    barrier.auraRegenReduction = Math.min(0.95, baseline.regenReductionPerLevel * level);
                    barrier.casterSuppressionFactor = baseline.casterSuppressionFactor;
                }
                case "regen_down" -> {
                    barrier.healingReduction = Math.min(0.95, baseline.healReductionPerLevel * level);
                    barrier.casterSuppressionFactor = baseline.casterSuppressionFactor;
                    barrier.regenDownLevel = level;
                    CustomBarriersConfig.Modifier rd = common.modifiers.get("regen_down");
                    // The stored maximum comes from the shared config lifted to at least 1; if
                    // there is no shared entry, the applied level is used.
                    barrier.regenDownMaxLevel = rd != null ? Math.max(1, rd.maxLevel) : level;
                }
                case "disable_nullifications" -> barrier.disableNullifications = true;
                case "magicule_drain" -> {
                    // Unlike the reductions, drain percent is not capped: level times the
                    // per-level value. Both drains write the same interval field.
                    barrier.magiculeDrainPercent = baseline.drainPercentPerLevel * level;
                    barrier.drainIntervalSeconds = baseline.drainIntervalSeconds;
                }
                case "aura_drain" -> {
                    barrier.auraDrainPercent = baseline.drainPercentPerLevel * level;
                    barrier.drainIntervalSeconds = baseline.drainIntervalSeconds;
                }
                case "oppression" -> {
                    barrier.oppressionChance = CustomBarriersConfig.get().uniques.oppression.chancePerLevel * level;
                    barrier.oppressionIntervalSeconds = CustomBarriersConfig.get().uniques.oppression.intervalSeconds;
                    barrier.oppressionDurationSeconds = CustomBarriersConfig.get().uniques.oppression.durationSeconds;
                }
                case "magicule_regen_boost" -> barrier.magiculeRegenBoost = config.regenBoostPerLevel * level;
                case "aura_regen_boost" -> barrier.auraRegenBoost = config.regenBoostPerLevel * level;
                case "magic_jamming" -> barrier.magicDamageReduction = Math.min(0.95, baseline.magicJammingPerLevel * level);
                case "distortion_field" -> barrier.distortionField = true;
                case "clash" -> barrier.clashLevel = level;
                // Any id reaching here without a case makes the call fail instead of being
                // silently ignored.
                default -> throw new IllegalArgumentException("Unsupported anchor modifier: " + id);
            }
        }
    }
}
