package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.util.BarrierPerf;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Dominion</b>.
 *
 * On a slow tick, for every operational dominion barrier and the entities within it, compared by EP against the owner:
 *   - entities at or below {@code allyEpRatio} of the owner's EP become <em>allies</em>, marked neutral to the owner and the
 *     owner to them,
 *   - virtue skills the entity has are borrowed by the owner (skills the owner already knows are never taken over),
 *   - angelic ultimates the entity carries are locked unless its EP reaches {@code angelicResistEpRatio} of the owner's,
 *     and are borrowed by the owner if its EP is at or below {@code angelicCopyEpRatio} of the owner's.
 * Everything is re-evaluated each pass and reversed when it no longer applies:
 *   - borrowed skills are forgotten once no longer intended, when the owner logs out, or on {@link #restoreAll},
 *   - locks are lifted on the next pass,
 *   - the neutrality marks it added are removed on both sides.
 *
 * <b>Rule</b> — Only barrier types with dominion = true.
 */
public final class DominionHandler {
    private DominionHandler() {}

    /**
     * The pass runs on every 10th server tick; the tick count itself is never reset.
     */
    private static final int CHECK_TICKS = 10;
    private static int tickCounter = 0;

    /** owner -> the skill ids we granted that they did not already know. */
    private static final Map<UUID, Set<class_2960>> BORROWED = new ConcurrentHashMap<>();
    /** target -> the skill ids locked this pass (re-evaluated every pass, so a removed barrier unlocks on the next check). */
    private static final Map<UUID, Set<class_2960>> LOCKED = new ConcurrentHashMap<>();
    /** owner -> the entities marked neutral this pass. */
    private static final Map<UUID, Set<UUID>> ALLIES = new ConcurrentHashMap<>();
    /** (holder, target) neutrality marks we added that the holder did not already have. */
    private static final Set<List<UUID>> MARKED = ConcurrentHashMap.newKeySet();

    /** Clear all tracking without touching any entity. */
    public static void reset() {
        BORROWED.clear();
        LOCKED.clear();
        ALLIES.clear();
        MARKED.clear();
    }

    /**
     * Reverse every borrowed skill and neutrality mark on loaded entities, then clear all tracking.
     */
    public static void restoreAll(MinecraftServer server) {
        // Iterates over a copy, so the loop works on a fixed set of entries.
        for (Map.Entry<UUID, Set<class_2960>> e : new HashMap<>(BORROWED).entrySet()) {
            class_1309 owner = resolve(server, e.getKey());
            // An owner that is not loaded keeps the borrowed skills, because reset() below drops
            // the record anyway.
            if (owner == null) continue;
            for (class_2960 skill : e.getValue()) forget(owner, skill);
        }
        for (Map.Entry<UUID, Set<UUID>> e : new HashMap<>(ALLIES).entrySet()) {
            class_1309 owner = resolve(server, e.getKey());
            // The owner may be null here. unmarkAlly still clears the ally's side if the ally is
            // loaded.
            for (UUID ally : e.getValue()) unmarkAlly(server, e.getKey(), owner, ally);
        }
        reset();
    }

    /** Logging out forgets the player's borrowed skills and removes their neutrality marks. */
    public static void onLoggingOut(class_3222 player) {
        UUID id = player.method_5667();
        // The entry is removed before forgetting, so a later pass cannot forget the same skills a
        // second time.
        Set<class_2960> borrowed = BORROWED.remove(id);
        if (borrowed != null) for (class_2960 skill : borrowed) forget(player, skill);
        // Drops the player's own locks. The next pass locks them again if they are still inside a
        // dominion that overpowers them.
        LOCKED.remove(id);
        Set<UUID> allies = ALLIES.remove(id);
        // unmarkAlly needs a server to find the ally, so this is skipped when the player has none.
        if (allies != null && player.method_5682() != null) {
            for (UUID ally : allies) unmarkAlly(player.method_5682(), id, player, ally);
        }
    }

    /** Cancel activation of a skill that is locked for this entity. */
    public static EventResult onActivateSkill(Changeable<ManasSkillInstance> skill,
                                              class_1309 entity,
                                              int keyNumber, int mode) {
        ManasSkillInstance instance = skill.get();
        if (instance == null) return EventResult.pass();
        class_2960 id = instance.getSkillId();
        Set<class_2960> locked = LOCKED.get(entity.method_5667());
        if (id != null && locked != null && locked.contains(id)) {
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    /** The slow pass: decide, per owner, who is an ally, what is locked, and what is borrowed. */
    public static void onServerTick(MinecraftServer server) {
        long perfT0 = com.dravovik.util.BarrierPerf.begin();
        try { perfTimedTick(server); } finally { com.dravovik.util.BarrierPerf.end("dominion", perfT0); }
    }

    private static void perfTimedTick(MinecraftServer server) {
        // Only every CHECK_TICKS-th call does any work. Timing still covers the calls that return
        // early.
        if (++tickCounter % CHECK_TICKS != 0) return;
        CustomBarriersConfig config = CustomBarriersConfig.get();

        // Group the operational dominion barriers by dimension.
        Map<String, java.util.List<Barrier>> byDim = new HashMap<>();
        for (Barrier barrier : BarrierManager.all()) {
            // Fading and non-operational barriers count as absent, so their effects are reversed
            // on this pass.
            if (!BarrierManager.isOperational(barrier) || BarrierManager.isFading(barrier)) continue;
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null || !type.dominion) continue;
            byDim.computeIfAbsent(barrier.dimension, d -> new ArrayList<>()).add(barrier);
        }
        // This returns early only when there is also nothing to reverse. While any tracking
        // remains, the pass continues with empty desired maps, and that undoes everything.
        if (byDim.isEmpty() && BORROWED.isEmpty() && LOCKED.isEmpty() && ALLIES.isEmpty()) return;

        // Desired state for this pass: owner -> borrowed skills, target -> locked skills, owner -> allies.
        Map<UUID, Set<class_2960>> newBorrowed = new HashMap<>();
        Map<UUID, Set<class_2960>> newLocked = new HashMap<>();
        Map<UUID, Set<UUID>> newAllies = new HashMap<>();

        CustomBarriersConfig.Baseline vConfig = config.baseline;
        for (class_3218 level : server.method_3738()) {
            // Barriers are matched to a level by comparing barrier.dimension with the string form
            // of the level's id.
            java.util.List<Barrier> inDim = byDim.get(level.method_27983().method_29177().toString());
            if (inDim == null) continue;
            for (Barrier barrier : inDim) {
                // The owner must be loaded in the barrier's own level. Otherwise the barrier adds
                // nothing this pass, and its earlier effects are reversed.
                class_1309 owner = barrier.owner == null ? null : level.method_14190(barrier.owner) instanceof class_1309 le ? le : null;
                if (owner == null) continue; // owner not loaded here
                double ownerEp = BarrierFilters.epOf(owner);
                for (class_1309 target : BarrierPulseHandler.entitiesNear(level, barrier)) {
                    // The nearby-entity list is broader than the barrier, so containment is
                    // checked here. The owner is skipped, so it never allies with itself, locks
                    // itself or borrows from itself.
                    if (!barrier.contains(target.method_19538()) || barrier.isOwner(target.method_5667())) continue;
                    double targetEp = BarrierFilters.epOf(target);
                    // Allies: targets weak enough relative to the owner.
                    if (targetEp <= CustomBarriersConfig.get().uniques.dominion.allyEpRatio * ownerEp) {
                        newAllies.computeIfAbsent(barrier.owner, k -> new java.util.HashSet<>()).add(target.method_5667());
                    }
                    SkillStorage targetSkills = SkillAPI.getSkillsFrom(target);
                    // Virtue skills the target has are borrowed by the owner.
                    for (String virtue : CustomBarriersConfig.get().uniques.dominion.virtueSkills) {
                        class_2960 id = parse(virtue);
                        if (id == null) continue;
                        // Virtues are borrowed whenever the target has them, with no EP condition.
                        if (targetSkills.getSkill(id).isPresent())
                            newBorrowed.computeIfAbsent(barrier.owner, k -> new java.util.HashSet<>()).add(id);
                    }
                    // Angelic ultimates: locked unless the target resists, borrowed if the target is weak enough.
                    for (String angelic : CustomBarriersConfig.get().uniques.dominion.angelicUltimates) {
                        class_2960 id = parse(angelic);
                        if (id == null) continue;
                        if (targetSkills.getSkill(id).isEmpty()) continue;
                        // The bound is inclusive. With angelicResistEpRatio 0.8 and an owner EP of
                        // 10000, a target with 8000 EP resists. Resisting and being copied are
                        // decided separately, so a resisting target can still be copied from.
                        boolean resists = targetEp >= CustomBarriersConfig.get().uniques.dominion.angelicResistEpRatio * ownerEp;
                        if (!resists)
                            newLocked.computeIfAbsent(target.method_5667(), k -> new java.util.HashSet<>()).add(id);
                        if (targetEp <= CustomBarriersConfig.get().uniques.dominion.angelicCopyEpRatio * ownerEp)
                            newBorrowed.computeIfAbsent(barrier.owner, k -> new java.util.HashSet<>()).add(id);
                    }
                }
            }
        }

        applyBorrowed(server, newBorrowed);
        applyLocked(server, newLocked);
        applyAllies(server, newAllies);
    }

    /* ---------- borrowing ---------- */

    /** Grant newly intended skills and forget those no longer intended. Skills the owner already knows are never granted or tracked. */
    private static void applyBorrowed(MinecraftServer server, Map<UUID, Set<class_2960>> now) {
        // Forget the granted skills that are no longer intended.
        for (Map.Entry<UUID, Set<class_2960>> e : new HashMap<>(BORROWED).entrySet()) {
            class_1309 owner = resolve(server, e.getKey());
            // Anything no longer produced by this pass is forgotten, including skills from
            // barriers that were removed.
            Set<class_2960> valid = now.getOrDefault(e.getKey(), Set.of());
            for (class_2960 skill : e.getValue()) {
                if (valid.contains(skill)) continue;
                // Skills of an owner that is not loaded stay learned and stay tracked, so they are
                // forgotten once the owner is loaded again.
                if (owner != null) forget(owner, skill);
                else now.computeIfAbsent(e.getKey(), k -> new HashSet<>()).add(skill);
            }
        }
        // Grant the skills that are intended but not yet granted.
        for (Map.Entry<UUID, Set<class_2960>> e : now.entrySet()) {
            class_1309 owner = resolve(server, e.getKey());
            if (owner == null) continue;
            Set<class_2960> had = BORROWED.getOrDefault(e.getKey(), Set.of());
            SkillStorage storage = SkillAPI.getSkillsFrom(owner);
            // Iterates over a copy because known skills are removed from e.getValue() inside the
            // loop.
            for (class_2960 skill : List.copyOf(e.getValue())) {
                // This check must come before the "already known" check. A skill granted earlier
                // is also in storage, and would otherwise be dropped from tracking and never
                // forgotten.
                if (had.contains(skill)) continue; // granted on an earlier pass
                if (storage.getSkill(skill).isPresent()) { // owner already knows it -> never track it as borrowed
                    // Removing the skill keeps it out of BORROWED, so a skill the owner learned on
                    // their own is never forgotten by this handler.
                    e.getValue().remove(skill);
                    continue;
                }
                grant(owner, skill);
            }
        }
        // Record what was actually borrowed.
        BORROWED.clear();
        // Empty sets are left out, so the all-empty check at the start of a pass can end early.
        now.forEach((k, v) -> { if (!v.isEmpty()) BORROWED.put(k, v); });
    }

    /* ---------- locking ---------- */

    /** Replace the lock set and toggle off any locked skill that is currently toggled on. */
    private static void applyLocked(MinecraftServer server, Map<UUID, Set<class_2960>> now) {
        // Rebuild first so activation checks see the new locks immediately.
        LOCKED.clear();
        // Only targets with at least one lock are kept, so a target absent from the new map can
        // activate everything again.
        now.forEach((k, v) -> { if (!v.isEmpty()) LOCKED.put(k, v); });
        for (Map.Entry<UUID, Set<class_2960>> e : now.entrySet()) {
            class_1309 target = resolve(server, e.getKey());
            if (target == null) continue;
            SkillStorage storage = SkillAPI.getSkillsFrom(target);
            for (class_2960 skill : e.getValue()) {
                // Locks also apply to skills that are already on. A skill that is toggled on is
                // switched off, its toggle-off hook runs, and the change is synced.
                storage.getSkill(skill).ifPresent(inst -> {
                    if (inst.isToggled()) {
                        inst.setToggled(false);
                        inst.onToggleOff(target);
                        inst.markDirty();
                        storage.updateSkill(inst, true);
                    }
                });
            }
        }
    }

    /* ---------- allies ---------- */

    /** Mutual neutrality between owner and allies, removed once an entity is no longer an ally. */
    private static void applyAllies(MinecraftServer server, Map<UUID, Set<UUID>> now) {
        // Ally marks that are no longer intended are removed on both sides once both are loaded.
        for (Map.Entry<UUID, Set<UUID>> e : new HashMap<>(ALLIES).entrySet()) {
            class_1309 owner = resolve(server, e.getKey());
            Set<UUID> valid = now.getOrDefault(e.getKey(), Set.of());
            for (UUID ally : e.getValue()) {
                if (valid.contains(ally)) continue;
                // While either side is not loaded, both marks stay and the pair stays tracked.
                if (owner == null || resolve(server, ally) == null) now.computeIfAbsent(e.getKey(), k -> new HashSet<>()).add(ally);
                else unmarkAlly(server, e.getKey(), owner, ally);
            }
        }
        for (Map.Entry<UUID, Set<UUID>> e : now.entrySet()) {
            class_1309 owner = resolve(server, e.getKey());
            if (owner == null) continue;
            Set<UUID> had = ALLIES.getOrDefault(e.getKey(), Set.of());
            for (UUID ally : e.getValue()) {
                // Only new allies are marked. Existing ones are not marked again on every pass.
                if (!had.contains(ally)) markAlly(server, e.getKey(), owner, ally);
            }
        }
        ALLIES.clear();
        now.forEach((k, v) -> { if (!v.isEmpty()) ALLIES.put(k, v); });
    }

    /* ---------- helpers ---------- */

    private static void grant(class_1309 owner, class_2960 skillId) {
        try {
            // Unregistered ids are skipped, and exceptions are swallowed, so one bad id cannot
            // abort the pass.
            if (!SkillAPI.getSkillRegistry().contains(skillId)) return;
            ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
            if (skill != null) SkillHelper.learnSkill(owner, skill);
        } catch (Exception ignored) {}
    }

    private static void forget(class_1309 owner, class_2960 skillId) {
        try {
            ManasSkill skill = SkillAPI.getSkillRegistry().contains(skillId)
                    ? SkillAPI.getSkillRegistry().get(skillId) : null;
            // Falls back to the id's path when the skill is not registered.
            class_2561 name = skill != null ? skill.getName() : class_2561.method_43470(skillId.method_12832());
            class_5250 message = class_2561.method_43470("You lost the borrowed skill: ")
                    .method_27692(class_124.field_1080)
                    .method_10852(name.method_27661().method_27692(class_124.field_1076));
            SkillAPI.getSkillsFrom(owner).forgetSkill(skillId, message);
        } catch (Exception ignored) {}
    }

    /** Mark owner and ally neutral to each other. */
    private static void markAlly(MinecraftServer server, UUID ownerId, @Nullable class_1309 owner, UUID allyId) {
        IExistence ownerEx = owner == null ? null : TensuraStorages.getExistenceFrom(owner);
        class_1309 ally = resolve(server, allyId);
        IExistence allyEx = ally == null ? null : TensuraStorages.getExistenceFrom(ally);
        // The mark is added only when absent, so an unchanged side is not marked dirty, and
        // only a mark added here is recorded for removal.
        if (ownerEx != null && !ownerEx.isTargetNeutral(allyId)) {
            ownerEx.addNeutralTarget(allyId);
            ownerEx.markDirty();
            MARKED.add(List.of(ownerId, allyId));
        }
        if (allyEx != null && !allyEx.isTargetNeutral(ownerId)) {
            allyEx.addNeutralTarget(ownerId);
            allyEx.markDirty();
            MARKED.add(List.of(allyId, ownerId));
        }
    }

    /** Remove the neutrality marks we added on both sides; marks that were there before stay. */
    private static void unmarkAlly(MinecraftServer server, UUID ownerId, @Nullable class_1309 owner, UUID allyId) {
        IExistence ownerEx = owner == null ? null : TensuraStorages.getExistenceFrom(owner);
        class_1309 ally = resolve(server, allyId);
        IExistence allyEx = ally == null ? null : TensuraStorages.getExistenceFrom(ally);
        if (ownerEx != null && MARKED.remove(List.of(ownerId, allyId))) {
            ownerEx.removeNeutralTarget(allyId);
            ownerEx.markDirty();
        }
        if (allyEx != null && MARKED.remove(List.of(allyId, ownerId))) {
            allyEx.removeNeutralTarget(ownerId);
            allyEx.markDirty();
        }
    }

    @Nullable
    private static class_2960 parse(String id) {
        // Null, blank and unparsable ids become null, and callers skip them. Surrounding
        // whitespace is trimmed.
        if (id == null || id.isBlank()) return null;
        try {
            return class_2960.method_60654(id.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** Resolve an owner/target UUID to a loaded living entity on any level. */
    @Nullable
    private static class_1309 resolve(MinecraftServer server, UUID id) {
        if (id == null) return null;
        for (class_3218 level : server.method_3738()) {
            // Returns the first living entity with this id, checking every level.
            if (level.method_14190(id) instanceof class_1309 living) return living;
        }
        return null;
    }
}
