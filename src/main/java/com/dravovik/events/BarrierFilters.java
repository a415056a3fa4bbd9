package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;

import java.util.List;

import net.minecraft.class_1309;

import org.jetbrains.annotations.Nullable;

/**
 * Barrier filter evaluation: the single decider for "does this barrier affect/target this entity".
 */
public final class BarrierFilters {
    private BarrierFilters() {}

    /** Selectable target categories a filter can reference. */
    public static final List<String> TARGET_CATEGORIES = List.of("players", "hostile_mobs", "neutral_mobs", "passive_mobs");
    /** Default target categories. */
    public static final List<String> DEFAULT_TARGETS = List.of("hostile_mobs", "neutral_mobs", "passive_mobs", "players");

    /** Preset EP alert thresholds (values kept as text in the list). */
    public static final List<String> ALERT_EP_THRESHOLDS =
            List.of("0", "1000", "10000", "100000", "1000000", "10000000", "100000000");

    /** The stored alert EP threshold (first entry), clamped to >= 0; 0 when absent or unparsable. */
    public static double alertThreshold(@Nullable List<String> stored) {
        // A null or empty list means no threshold. Only the first entry is read. Values below zero
        // clamp to 0, so "-5" reads as 0, which the label shows as "Any EP".
        if (stored == null || stored.isEmpty()) return 0.0;
        try {
            return Math.max(0.0, Double.parseDouble(stored.get(0).trim()));
        } catch (NumberFormatException ignored) {
            return 0.0;
        }
    }

    /** Human-readable label for an alert threshold value. */
    public static String alertThresholdLabel(String value) {
        double ep;
        try {
            ep = Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return "Any EP";
        }
        // Zero and negative values both mean no threshold. "1000000" formats with grouping as
        // "1,000,000 EP+"; the grouping separator follows the default locale.
        if (ep <= 0) return "Any EP";
        return String.format("%,.0f EP+", ep);
    }

    /** Whether the entity passes all of the type's filters, with owner exclusion. */
    public static boolean matches(Barrier barrier, BarriersConfig.BarrierType type, class_1309 entity) {
        // Uses the type's general filter.targets and is not physical, so spiritual entities are
        // not turned away by the astralBind check.
        return matchesInternal(barrier, type, entity, true, null, false);
    }

    /** Filter check for containment, using the type's {@code containmentTargets} when set. */
    public static boolean matchesContainment(Barrier barrier, BarriersConfig.BarrierType type, class_1309 entity) {
        // Types that seal their own side include the owner.
        boolean ownerExclusion = !type.sealsOwnSide;
        // Physical check, so spiritual entities pass only when the type has astralBind.
        return matchesInternal(barrier, type, entity, ownerExclusion, nullIfEmpty(type.containmentTargets), true);
    }

    /** Filter check for blocking entry, using {@code blockEntryTargets} when set. Owner exclusion is off
     *  when the type seals entry for its own side. */
    public static boolean matchesBlockEntry(Barrier barrier, BarriersConfig.BarrierType type, class_1309 entity) {
        // Also physical, so the astralBind rule applies to entry blocking as well.
        return matchesInternal(barrier, type, entity, !type.sealsEntryForOwnSide,
                nullIfEmpty(type.blockEntryTargets), true);
    }

    /** Filter check for the envy pull, using {@code envyTargets} when set. */
    public static boolean matchesEnvy(Barrier barrier, BarriersConfig.BarrierType type, class_1309 entity) {
        return matchesInternal(barrier, type, entity, true, nullIfEmpty(type.envyTargets), true);
    }

    /** Filter check for the traveler, using {@code travelerTargets} when set. */
    public static boolean matchesTraveler(Barrier barrier, BarriersConfig.BarrierType type, class_1309 entity) {
        return matchesInternal(barrier, type, entity, true, nullIfEmpty(type.travelerTargets), true);
    }

    @Nullable
    private static List<String> nullIfEmpty(@Nullable List<String> targets) {
        // An empty override falls back to filter.targets. Passing an empty list on would leave the
        // category loop unmatched and reject every entity.
        return targets == null || targets.isEmpty() ? null : targets;
    }

    /** All filters except the owner, subordinate, ally and allowed-list exclusions. */
    public static boolean matchesIgnoringOwner(Barrier barrier, BarriersConfig.BarrierType type, class_1309 entity) {
        // Owner, subordinates, allies and the allowed list are judged on category, alignment, race
        // and EP alone. Anti-Skill, body part, scenery, creative/spectator and bypass exclusions
        // still apply.
        return matchesInternal(barrier, type, entity, false, null, false);
    }

    /**
     * Whether {@code entity} is affected by the effects of {@code barrier}; the owner is included
     * only when {@link BarriersConfig.BarrierType#effectsAffectOwner} is on.
     */
    public static boolean affectedByEffects(Barrier barrier, BarriersConfig.BarrierType type, class_1309 entity) {
        // The fallback admits only the owner. The owner's subordinates and allies are still
        // rejected by matches() and stay unaffected.
        if (matches(barrier, type, entity)) return true;
        return type.effectsAffectOwner && barrier.isOwner(entity.method_5667())
                && matchesIgnoringOwner(barrier, type, entity);
    }

    /** Anti-Skill's registry id. */
    private static final net.minecraft.class_2960 ANTI_SKILL =
            net.minecraft.class_2960.method_60655("tensura", "anti_skill");

    /**
     * Whether active Anti-Skill makes {@code entity} immune to this barrier type, per config
     * (unique barriers have their own setting).
     */
    public static boolean antiSkillImmuneTo(BarriersConfig.BarrierType type, class_1309 entity) {
        // Config is read only once Anti-Skill is found active.
        if (!hasAntiSkillActive(entity)) return false;
        BarriersConfig config = BarriersConfig.get();
        return type.hasUniqueModifier
                ? config.antiSkillImmuneToUniqueBarriers : config.antiSkillImmuneToBarriers;
    }

    /** Whether the entity has Anti-Skill on (toggled, or active in a slot). */
    public static boolean hasAntiSkillActive(class_1309 entity) {
        // Any failure in the skill lookup counts as not active, so the entity stays targetable
        // rather than immune.
        try {
            java.util.Optional<io.github.manasmods.manascore.skill.api.ManasSkillInstance> opt =
                    io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity).getSkill(ANTI_SKILL);
            if (opt.isEmpty()) return false;
            io.github.manasmods.manascore.skill.api.ManasSkillInstance instance = opt.get();
            if (instance.isToggled()) return true;
            // An active slot skill that reports itself in-slot also counts.
            return instance.getSkill() instanceof io.github.manasmods.tensura.ability.TensuraSkill ts
                    && ts.isInSlot(entity, instance);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean matchesInternal(Barrier barrier, BarriersConfig.BarrierType type, class_1309 entity,
                                           boolean ownerExclusion, @Nullable List<String> categoryOverride,
                                           boolean physicalBarrier) {
        // Every check below can only reject. True is returned only when all enabled filters pass.
        BarriersConfig.Filter filter = type.filter;
        // Anti-Skill immunity is checked before anything else.
        if (antiSkillImmuneTo(type, entity)) return false;

        // Body parts and scenery entities are never targets.
        if (isBodyPart(entity)) return false;
        if (isScenery(entity)) return false;
        // Skip the owner themselves when owner exclusion applies.
        if (ownerExclusion && filter.excludeOwner && barrier.isOwner(entity.method_5667())) return false;

        // Never target the owner's own summons/subordinates (detected via TensuraStorages).
        if (ownerExclusion && filter.excludeOwnerSubordinates && isOwnersSubordinate(barrier, entity)) return false;

        // Never target an ally of the owner or co-owner.
        if (ownerExclusion && (BarrierManager.isAlly(barrier.owner, entity.method_5667())
                || BarrierManager.isAlly(barrier.coOwner, entity.method_5667()))) return false;
        // Never target anyone on the barrier's per-barrier allowed list.
        if (ownerExclusion && !barrier.allowed.isEmpty() && barrier.allowed.contains(entity.method_5667())) return false;

        // Creative and spectator players are never targeted.
        if (entity instanceof net.minecraft.class_1657 creator
                && (creator.method_56992() || creator.method_7325())) return false;

        // Bypass applies whatever ownerExclusion is, so it also covers the owner path.
        if (hasBypassAttribute(filter, entity)) return false;

        // Physical barriers can't touch spiritual beings unless the type has astralBind.
        if (physicalBarrier && !type.astralBind && isSpiritual(entity)) return false;

        // Entity type category: passes when any listed category matches.
        boolean categoryMatch = false;
        // Names match case-insensitively and unknown names match nothing. An empty list leaves
        // categoryMatch false and rejects everyone. The neutral and passive cases exclude hostile
        // types, so only "all_mobs" overlaps the others.
        for (String target : (categoryOverride != null ? categoryOverride : filter.targets)) {
            categoryMatch = switch (target.toLowerCase()) {
                case "players" -> entity instanceof net.minecraft.class_1657;
                case "hostile_mobs" -> entity instanceof net.minecraft.class_1569;
                case "neutral_mobs" -> entity instanceof net.minecraft.class_5354 && !(entity instanceof net.minecraft.class_1569);
                case "passive_mobs" -> entity instanceof net.minecraft.class_1308 && !(entity instanceof net.minecraft.class_1569) && !(entity instanceof net.minecraft.class_5354);
                case "all_mobs" -> entity instanceof net.minecraft.class_1308;
                default -> false;
            };
            if (categoryMatch) break;
        }
        if (!categoryMatch) return false;

        // Alignment - TensuraStorages getAlignment().
        if (!filter.alignments.isEmpty()) {
            io.github.manasmods.tensura.storage.ep.IExistence existence =
                    io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(entity);
            // Entities without existence storage compare as "default", so listing "default" admits
            // them.
            String alignment = existence == null ? "default" : existence.getAlignment().name().toLowerCase();
            if (filter.alignments.stream().noneMatch(a -> a.equalsIgnoreCase(alignment))) return false;
        }

        // Race - via the ManasCore race instance.
        if (!filter.races.isEmpty()) {
            net.minecraft.class_2960 race = raceOf(entity);
            // With a race filter set, an entity whose race cannot be resolved is rejected. The
            // full "namespace:path" id is compared case-insensitively.
            if (race == null) return false;
            String raceId = race.toString();
            if (filter.races.stream().noneMatch(r -> r.equalsIgnoreCase(raceId))) return false;
        }

        // Minimum EP - TensuraStorages getEP().
        if (filter.minEP > 0.0 && epOf(entity) < filter.minEP) return false;

        return true;
    }

    /** An entity's EP (0 when no existence storage is attached). */
    public static double epOf(class_1309 entity) {
        io.github.manasmods.tensura.storage.ep.IExistence existence =
                io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(entity);
        // No storage gives 0 EP, so any positive minEP rejects such entities.
        return existence == null ? 0.0 : existence.getEP();
    }

    /** Whether the mob already has an owner - vanilla tamed or a Tensura subordinate
     *  ({@code IExistence} permanent or temporary owner). */
    public static boolean isTamedOrAllied(class_1309 entity) {
        // The method_6139 owner check runs first and outside the try.
        if (entity instanceof net.minecraft.class_6025 t && t.method_6139() != null) return true;
        try {
            io.github.manasmods.tensura.storage.ep.IExistence existence =
                    io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(entity);
            return existence != null && (existence.getPermanentOwner() != null || existence.getTemporaryOwner() != null);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Whether the entity's type is listed in the config's scenery entities. */
    public static boolean isScenery(class_1309 entity) {
        java.util.List<String> scenery = BarriersConfig.get().sceneryEntities;
        if (scenery == null || scenery.isEmpty()) return false;
        // Matches the full registry id text exactly and case-sensitively.
        return scenery.contains(net.minecraft.class_7923.field_41177.method_10221(entity.method_5864()).toString());
    }

    /** Whether this entity is a Tensura {@code ILivingPartEntity} body part whose head is another entity. */
    public static boolean isBodyPart(class_1309 entity) {
        try {
            // A part whose head is itself counts as a standalone entity and stays targetable.
            return entity instanceof io.github.manasmods.tensura.entity.template.subclass.ILivingPartEntity part
                    && part.getHead() != null && part.getHead() != entity;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Whether this entity is in spiritual form. */
    public static boolean isSpiritual(class_1309 entity) {
        io.github.manasmods.tensura.storage.ep.IExistence existence =
                io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(entity);
        return existence != null && existence.isSpiritualForm();
    }

    /** Whether {@code entity}'s permanent or temporary owner (from {@code IExistence}) is the barrier's owner. */
    private static boolean isOwnersSubordinate(Barrier barrier, class_1309 entity) {
        // A barrier with no owner has no subordinates.
        if (barrier.owner == null) return false;
        try {
            io.github.manasmods.tensura.storage.ep.IExistence existence =
                    io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(entity);
            if (existence == null) return false;
            // Either owner matching is enough.
            return barrier.isOwner(existence.getPermanentOwner()) || barrier.isOwner(existence.getTemporaryOwner());
        } catch (Exception ignored) {
            return false;
        }
    }

    /** True when the entity has {@code bypassAttribute} at or above {@code bypassAttributeMin}. */
    private static boolean hasBypassAttribute(BarriersConfig.Filter filter, class_1309 entity) {
        // With no attribute name set, nothing bypasses. An unknown id, or an entity lacking the
        // attribute, also gives no bypass. Reaching exactly bypassAttributeMin counts.
        if (filter.bypassAttribute == null || filter.bypassAttribute.isEmpty()) return false;
        try {
            @SuppressWarnings("unchecked")
            net.minecraft.class_6880.class_6883<net.minecraft.class_1320> holder =
                    (net.minecraft.class_6880.class_6883<net.minecraft.class_1320>)
                            net.minecraft.class_7923.field_41190.method_55841(
                                    net.minecraft.class_2960.method_60654(filter.bypassAttribute)).orElse(null);
            if (holder == null) return false;
            net.minecraft.class_1324 instance = entity.method_5996(holder);
            return instance != null && instance.method_6194() >= filter.bypassAttributeMin;
        } catch (Exception ignored) {
            return false;
        }
    }

    // ----- Relationship predicates -----

    /** Whether {@code candidate} is a friend of the {@code caster}: an ally, or a subordinate the
     *  caster owns (via {@code IExistence}). */
    public static boolean isFriendOf(class_1309 caster, class_1309 candidate) {
        // Ownership is checked only through the candidate's permanent or temporary owner.
        if (BarrierManager.isAlly(caster.method_5667(), candidate.method_5667())) return true;
        try {
            io.github.manasmods.tensura.storage.ep.IExistence existence =
                    io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(candidate);
            if (existence == null) return false;
            return caster.method_5667().equals(existence.getPermanentOwner())
                    || caster.method_5667().equals(existence.getTemporaryOwner());
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Whether {@code candidate} is hostile to the {@code caster}: a non-friend hostile mob, or a
     *  mob currently targeting the caster. */
    public static boolean isHostileTo(class_1309 caster, class_1309 candidate) {
        // The caster is never hostile to itself, and friends are never hostile even when they are
        // of a hostile type or are targeting the caster.
        if (candidate == caster) return false;
        if (isFriendOf(caster, candidate)) return false;
        if (candidate instanceof net.minecraft.class_1569) return true;            // hostile mob
        // Any other mob is hostile only if it's already targeting the caster.
        return candidate instanceof net.minecraft.class_1308 mob && mob.method_5968() == caster;
    }

    /**
     * True when the entity has ANY of the given {@code namespace:skill} IDs in its ManasCore skill
     * storage. Returns false for a null or empty list.
     */
    public static boolean hasAnySkill(class_1309 entity, List<String> skillIds) {
        if (skillIds == null || skillIds.isEmpty()) return false;
        try {
            io.github.manasmods.manascore.skill.impl.SkillStorage skills =
                    io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity);
            for (String id : skillIds) {
                // Ids are trimmed and the first hit returns true. An exception on any id makes the
                // whole check false.
                if (skills.getSkill(net.minecraft.class_2960.method_60654(id.trim())).isPresent()) return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Nullable
    private static net.minecraft.class_2960 raceOf(class_1309 entity) {
        try {
            // No race, or any failure, yields null, which the race filter treats as a rejection.
            return io.github.manasmods.manascore.race.api.RaceAPI.getRaceFrom(entity).getRace()
                    .map(io.github.manasmods.manascore.race.api.ManasRaceInstance::getRace)
                    .map(r -> r.getRegistryName()).orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }
}
