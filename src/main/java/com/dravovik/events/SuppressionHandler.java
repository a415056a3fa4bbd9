/*
 * Applies the suppression effects of barriers to the living entities inside them. A sweep runs
 * every CHECK_TICKS server ticks. It groups operational, non-fading barriers by dimension and, per
 * entity, folds their regeneration reductions and boosts into a single modifier per attribute. It
 * also drains energy, rolls oppression, and toggles off nullification skills, with drain and
 * oppression paced by per-barrier timestamps. SUPPRESSED and DISABLED_SKILLS remember whom the
 * sweep touched so that later sweeps can undo the changes once an entity is no longer covered.
 * Healing reduction and the necrosis death hook are event-driven and are computed fresh on each
 * event.
 */
package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.platform.event.DeathContext;
import com.dravovik.platform.event.HealContext;
import com.dravovik.util.BarrierPerf;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Barrier suppression runtime:
 *  - magicule/aura regeneration reduction (or boost) while standing inside (attribute modifier);
 *  - healing reduction (cancels a fraction of incoming healing);
 *  - skill nullification (toggles off a target's toggled skills whose id contains "nullification"
 *    while inside);
 *  - magicule/aura drain over time via {@link EnergyHelper};
 *  - periodic oppression rolls.
 * All instances are refreshed from the live barrier set by a periodic sweep and restored on removal,
 * so effects switch off cleanly when a barrier is destroyed, unbound or expires.
 */
public final class SuppressionHandler {
    /**
     * The sweep cadence also quantises the drain and oppression intervals, because their due
     * checks run only on sweep ticks.
     */
    private static final int CHECK_TICKS = 10; // 0.5s sweep

    /**
     * Fixed modifier ids let a later sweep find, replace or remove the one modifier this code owns
     * on each attribute.
     */
    private static final class_2960 MAGICULE_MOD_ID = class_2960.method_60655("dravovik", "magicule_regen_suppression");
    private static final class_2960 AURA_MOD_ID = class_2960.method_60655("dravovik", "aura_regen_suppression");

    /** Who is currently suppressed. The entity is re-resolved by UUID when its modifiers are removed. */
    private static final Set<UUID> SUPPRESSED = new HashSet<>();
    /** Target -> the nullification skill ids we turned off (re-enabled on exit). */
    private static final Map<UUID, Set<class_2960>> DISABLED_SKILLS = new HashMap<>();
    /** Barrier id -> last drain application time (game time), for the drain interval. */
    private static final Map<Integer, Long> DRAIN_TIMES = new HashMap<>();
    /** Barrier id -> last oppression roll time (game time), for the oppression interval. */
    private static final Map<Integer, Long> OPPRESSION_TIMES = new HashMap<>();
    /**
     * Resolved through the registry at application time, so a missing effect simply skips
     * oppression.
     */
    private static final class_2960 OPPRESSION = class_2960.method_60655("tensura", "oppression");

    private static int tickCounter = 0;

    private SuppressionHandler() {}

    /**
     * Only forgets the tracking state; it changes no entity.
     */
    public static void reset() {
        SUPPRESSED.clear();
        DISABLED_SKILLS.clear();
        DRAIN_TIMES.clear();
        OPPRESSION_TIMES.clear();
    }

    /**
     * Re-enables skills on every tracked entity still loaded in some level, then clears all
     * tracking; entities that cannot be found lose their record.
     */
    public static void restoreAll(MinecraftServer server) {
        for (UUID id : new ArrayList<>(DISABLED_SKILLS.keySet())) {
            class_1309 entity = resolve(server, id);
            if (entity != null) restoreSkills(entity);
        }
        reset();
    }

    // --- Periodic sweep: regeneration reduction + magicule/aura drain + skill nullification ---

    public static void onServerTick(MinecraftServer server) {
        long perfT0 = BarrierPerf.begin();
        // try/finally records the timing even when the sweep throws.
        try {
            perfTimedTick(server);
        } finally {
            BarrierPerf.end("suppression", perfT0);
        }
    }

    private static void perfTimedTick(MinecraftServer server) {
        // Pre-increment, so the sweep runs on the 10th, 20th and every further tenth call.
        if (++tickCounter % CHECK_TICKS != 0) return;

        Map<String, List<Barrier>> fields = new HashMap<>();
        for (Barrier barrier : BarrierManager.all()) {
            if (!BarrierManager.isOperational(barrier) || BarrierManager.isFading(barrier)) continue;
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null) continue;
            // Barrier types with no suppression feature are left out entirely.
            if (type.magiculeRegenReduction <= 0 && type.auraRegenReduction <= 0
                    && type.magiculeRegenBoost <= 0 && type.auraRegenBoost <= 0
                    && !type.disableNullifications && type.magiculeDrainPercent <= 0
                    && type.auraDrainPercent <= 0 && type.oppressionChance <= 0) continue;
            // The key is matched against the level's registry id string when the levels are
            // walked, so barrier.dimension must use that same form.
            fields.computeIfAbsent(barrier.dimension, d -> new ArrayList<>()).add(barrier);
        }

        // Continues when nothing is active but something was applied earlier, so the cleanup at
        // the end still runs.
        if (fields.isEmpty() && SUPPRESSED.isEmpty() && DISABLED_SKILLS.isEmpty()) return;

        // Aggregate the strongest reduction affecting each target and apply once per entity.
        Map<UUID, class_1309> seen = new HashMap<>();
        // Slots 0 and 1 take the strongest reduction across overlapping barriers; slots 2 and 3
        // sum the boosts.
        Map<UUID, double[]> reductions = new HashMap<>(); // id -> [magiculeReduction, auraReduction, magiculeBoost, auraBoost]
        Set<UUID> disableNull = new HashSet<>();
        for (class_3218 level : server.method_3738()) {
            List<Barrier> inDim = fields.get(level.method_27983().method_29177().toString());
            if (inDim == null) continue;
            for (Barrier barrier : inDim) {
                BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
                if (type == null) continue;
                List<class_1309> inside = new ArrayList<>();
                for (class_1309 e : BarrierPulseHandler.entitiesNear(level, barrier)) {
                    // entitiesNear is only a coarse pre-filter; the exact containment test happens
                    // here, and entities for which method_7325 is true are skipped.
                    if (e.method_7325() || !barrier.contains(e.method_19538())) continue;
                    inside.add(e);
                }
                // Drain due this sweep? (per-barrier drain interval)
                long now = level.method_8510();
                // The interval is floored at 20 ticks. Because checks fall on sweep ticks, a
                // 25-tick interval in practice drains every 30 ticks.
                long interval = Math.max(20L, (long) (type.drainIntervalSeconds * 20));
                boolean drainDue = (type.magiculeDrainPercent > 0 || type.auraDrainPercent > 0)
                        && now - DRAIN_TIMES.getOrDefault(barrier.id, 0L) >= interval;
                // The timestamp advances even when no one inside is drained.
                if (drainDue) DRAIN_TIMES.put(barrier.id, now);
                // Oppression roll cadence (per-barrier oppression interval).
                long oppInterval = Math.max(20L, (long) (type.oppressionIntervalSeconds * 20));
                boolean oppressionDue = type.oppressionChance > 0
                        && now - OPPRESSION_TIMES.getOrDefault(barrier.id, 0L) >= oppInterval;
                if (oppressionDue) OPPRESSION_TIMES.put(barrier.id, now);
                for (class_1309 entity : inside) {
                    // Immune entities are not even added to seen, so they keep no modifier from
                    // this barrier.
                    if (BarrierFilters.antiSkillImmuneTo(type, entity)) continue; // immune entities ignore anti-skill effects
                    boolean owner = barrier.isOwner(entity.method_5667());
                    // The owner's reductions are scaled by casterSuppressionFactor, clamped at 0;
                    // the owner is never drained or oppressed.
                    double factor = owner ? Math.max(0, type.casterSuppressionFactor) : 1.0;
                    seen.put(entity.method_5667(), entity);
                    if (type.magiculeRegenReduction > 0 || type.auraRegenReduction > 0) {
                        double[] agg = reductions.computeIfAbsent(entity.method_5667(), k -> new double[4]);
                        // Taking the maximum keeps overlapping barriers from stacking reductions.
                        agg[0] = Math.max(agg[0], type.magiculeRegenReduction * factor);
                        agg[1] = Math.max(agg[1], type.auraRegenReduction * factor);
                    }
                    // Regeneration boost for entities the barrier does not target: subtracted from the
                    // reduction, so a negative total raises regeneration.
                    if ((type.magiculeRegenBoost > 0 || type.auraRegenBoost > 0)
                            && !BarrierFilters.matches(barrier, type, entity)) {
                        double[] agg = reductions.computeIfAbsent(entity.method_5667(), k -> new double[4]);
                        agg[2] += type.magiculeRegenBoost;
                        agg[3] += type.auraRegenBoost;
                    }
                    if (type.disableNullifications) disableNull.add(entity.method_5667());
                    // Only filter-matched non-owners are drained, and players with method_7337 or
                    // the field_7480 ability flag set are exempt.
                    if (drainDue && !owner && !(entity instanceof class_1657 p && (p.method_7337() || p.method_31549().field_7480))
                            && BarrierFilters.matches(barrier, type, entity)) {
                        drain(entity, type.magiculeDrainPercent, type.auraDrainPercent);
                    }
                    // Oppression: chance-based roll on targeted non-owners each oppression interval.
                    if (oppressionDue && !owner && BarrierFilters.matches(barrier, type, entity)
                            && level.method_8409().method_43058() < type.oppressionChance) {
                        // Seconds are converted to ticks here; applyOppression floors the duration
                        // at 20 ticks.
                        applyOppression(entity, (int) (type.oppressionDurationSeconds * 20));
                    }
                }
            }
        }

        // Apply the aggregated modifiers, then drop them from entities no longer affected.
        for (Map.Entry<UUID, double[]> entry : reductions.entrySet()) {
            class_1309 entity = seen.get(entry.getKey());
            // The net value is reduction minus boost. A reduction of 0.5 with a boost of 0.2 nets
            // 0.3, which becomes a modifier of -0.3.
            applyRegenModifiers(entity, entry.getValue()[0] - entry.getValue()[2], entry.getValue()[1] - entry.getValue()[3]);
            SUPPRESSED.add(entry.getKey());
        }
        // Entries that received nothing this sweep have both modifiers removed when the entity can
        // be found.
        SUPPRESSED.removeIf(id -> {
            if (reductions.containsKey(id)) return false;
            class_1309 target = resolve(server, id);
            if (target != null) {
                removeModifier(target, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MAGICULE_MOD_ID);
                removeModifier(target, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, AURA_MOD_ID);
            }
            return true;
        });

        // Skill nullification: turn off enabled "*nullification" skills while in a nullification barrier.
        for (UUID id : disableNull) disableSkills(seen.get(id));
        DISABLED_SKILLS.keySet().removeIf(id -> {
            if (disableNull.contains(id)) return false;
            class_1309 target = resolve(server, id);
            if (target == null) return false; // hold until they return, so we can restore
            restoreSkills(target);
            return true;
        });
    }

    // --- Healing reduction: cancel a fraction of every healing event inside a barrier ---

    public static void onLivingHeal(HealContext event) {
        class_1309 entity = event.entity();
        // Only server-side events with positive amounts are reduced.
        if (entity.method_37908().method_8608() || event.amount() <= 0) return;
        if (!(entity.method_37908() instanceof class_3218 level)) return;

        double reduction = 0;
        for (Barrier barrier : BarrierManager.at(level, entity.method_19538())) {
            if (BarrierManager.isFading(barrier)) continue;
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null || type.healingReduction <= 0) continue;
            if (BarrierFilters.antiSkillImmuneTo(type, entity)) continue;
            double factor = barrier.isOwner(entity.method_5667()) ? Math.max(0, type.casterSuppressionFactor) : 1.0;
            // As with regeneration, the strongest scaled reduction wins instead of stacking.
            reduction = Math.max(reduction, type.healingReduction * factor);
        }

        // Black Necrosis limits healing to the infinite-regeneration factor.
        if (MurdererHandler.necrosisAffects(entity)) {
            // With an infiniteRegenFactor of 0.25, the reduction is at least 0.75.
            reduction = Math.max(reduction, 1.0 - MurdererHandler.infiniteRegenFactor());
        }
        if (reduction <= 0) return;

        // An amount of 8 with a reduction of 0.75 leaves 2; a reduction of 1 or more leaves 0, and
        // the event is cancelled instead.
        float remaining = (float) (event.amount() * (1.0 - Math.min(1.0, reduction)));
        if (remaining <= 0) event.cancel();
        else event.setAmount(remaining);
    }

    public static void onLivingDeath(DeathContext event) {
        class_1309 entity = event.victim();
        if (entity.method_37908().method_8608() || !(entity.method_37908() instanceof class_3218)) return;
        // Instant regeneration is removed only when the necrosis check says this death must not be
        // prevented.
        if (!MurdererHandler.necrosisStopsDeath(entity)) return;
        // Black Necrosis: strip instant regeneration from the dying entity.
        entity.method_6016(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION));
    }

    // --- Regeneration modifier application ---

    private static void applyRegenModifiers(class_1309 entity, double magicule, double aura) {
        // A net of exactly 0 removes the modifier rather than keeping a zero-valued one; otherwise
        // the net value is negated.
        if (magicule != 0) applyModifier(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MAGICULE_MOD_ID, -magicule);
        else removeModifier(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MAGICULE_MOD_ID);
        if (aura != 0) applyModifier(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, AURA_MOD_ID, -aura);
        else removeModifier(entity, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, AURA_MOD_ID);
    }

    private static void applyModifier(class_1309 entity, class_6880<class_1320> attribute, class_2960 id, double amount) {
        class_1324 instance = entity.method_5996(attribute);
        if (instance == null) return;
        class_1322 existing = instance.method_6199(id);
        // Exact equality skips the remove-and-add cycle when the sweep reproduces the same value.
        if (existing != null && existing.comp_2449() == amount) return; // already up to date -> no attribute churn
        // The old modifier is removed first, so exactly one modifier with this id exists.
        if (existing != null) instance.method_6200(id);
        instance.method_26835(new class_1322(id, amount, class_1322.class_1323.field_6331));
    }

    private static void removeModifier(class_1309 entity, class_6880<class_1320> attribute, class_2960 id) {
        class_1324 instance = entity.method_5996(attribute);
        if (instance != null && instance.method_6199(id) != null) instance.method_6200(id);
    }

    // --- Skill nullification ---

    private static void disableSkills(class_1309 entity) {
        if (entity == null) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // Iterates over a snapshot, so updateSkill calls within the loop do not alter the
        // collection being walked.
        for (ManasSkillInstance instance : List.copyOf(storage.getLearnedSkills())) {
            if (!instance.isToggled()) continue;
            class_2960 id = instance.getSkillId();
            // Matches on the id's path substring; skills with a null id are ignored.
            if (id == null || !id.method_12832().contains("nullification")) continue;
            instance.setToggled(false);
            instance.onToggleOff(entity);
            instance.markDirty();
            storage.updateSkill(instance, true);
            // Recording the id is what lets restoreSkills re-enable exactly the skills this code
            // turned off.
            DISABLED_SKILLS.computeIfAbsent(entity.method_5667(), k -> new HashSet<>()).add(id);
        }
    }

    private static void restoreSkills(class_1309 entity) {
        // Does not remove the map entry; each caller drops it afterwards.
        Set<class_2960> ids = DISABLED_SKILLS.get(entity.method_5667());
        if (ids == null) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (class_2960 id : ids) {
            storage.getSkill(id).ifPresent(instance -> {
                // Skills the holder already re-enabled are left alone, so onToggleOn does not fire
                // twice.
                if (instance.isToggled()) return;
                instance.setToggled(true);
                instance.onToggleOn(entity);
                instance.markDirty();
                storage.updateSkill(instance, true);
            });
        }
    }

    /** Restore disabled skills when a player who holds some re-logs. */
    public static void onPlayerJoin(class_3222 player) {
        if (!DISABLED_SKILLS.containsKey(player.method_5667())) return;
        restoreSkills(player);
        // The entry is removed after restoring so the next sweep's cleanup does not restore the
        // skills again.
        DISABLED_SKILLS.remove(player.method_5667());
    }

    private static void applyOppression(class_1309 entity, int durationTicks) {
        class_6880.class_6883<class_1291> holder = class_7923.field_41174.method_55841(OPPRESSION).orElse(null);
        if (holder == null) return;
        // Amplifier 0, with the duration floored at 20 ticks.
        entity.method_6092(new class_1293(holder, Math.max(20, durationTicks), 0, false, false, true));
    }

    // --- Magicule / aura drain ---

    private static void drain(class_1309 entity, double magiculePercent, double auraPercent) {
        if (magiculePercent > 0) {
            // The loss is a percentage of the maximum, not of the current amount: a maximum of
            // 10000 at 5 percent drains 500.
            double loss = EnergyHelper.getMaxMagicule(entity) * magiculePercent / 100.0;
            EnergyHelper.drainEnergy(entity, null, loss, false,
                    EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
        }
        if (auraPercent > 0) {
            double loss = EnergyHelper.getMaxAura(entity) * auraPercent / 100.0;
            EnergyHelper.drainEnergy(entity, null, loss, false,
                    EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NONE);
        }
    }

    // --- Helpers ---

    private static class_1309 resolve(MinecraftServer server, UUID id) {
        for (class_3218 level : server.method_3738()) {
            // Returns the first living entity with this UUID across all levels, or null if none is
            // loaded.
            if (level.method_14190(id) instanceof class_1309 living) return living;
        }
        return null;
    }
}
