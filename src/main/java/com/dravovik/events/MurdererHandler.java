package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * The data-driven {@code murderer} uniques. A murderer-type field switches off matching toggled
 * skills of the entities inside it, sparing the owner, allies, creative players and anyone the
 * field's filters ({@link BarrierFilters}) don't target:
 *
 * <ul>
 *   <li><b>Necrosis</b> ({@code murdererMode: "necrosis"}): regeneration skills (except infinite
 *       regeneration) are switched off; the field can also stop death.</li>
 *   <li>Any other mode: resistance and nullification skills are switched off for entities whose EP
 *       is at or below {@code casterEP × (1 + margin)}, with a separate margin for each.</li>
 * </ul>
 *
 * Switched-off skills are remembered so they can be restored later.
 */
public final class MurdererHandler {

    private MurdererHandler() {
    }

    /** entity → the skill ids we toggled off, so they can be restored. */
    private static final Map<UUID, Set<class_2960>> SUPPRESSED = new ConcurrentHashMap<>();

    private static final String INFINITE_REGEN = "infinite_regeneration";

    // --- field rule ---

    public static void onPulse(class_3218 level, Barrier barrier, BarriersConfig.BarrierType type,
                               List<class_1309> inside) {
        // A murderer field with a missing or blank mode does nothing.
        if (!type.murderer || type.murdererMode == null || type.murdererMode.isBlank()) return;
        CustomBarriersConfig.Uniques.Murderer config = CustomBarriersConfig.get().uniques.murderer;
        // The match is exact and case-sensitive. Any other mode takes the EP branch.
        boolean necrosis = "necrosis".equals(type.murdererMode);

        // With no owner, or an offline owner, casterEp is 0, so only victims with EP of 0 or less
        // pass the EP gates.
        double casterEp = barrier.owner == null ? 0.0 : ownerEp(level, barrier);
        for (class_1309 victim : inside) {
            if (barrier.isOwner(victim.method_5667())) continue;                 // the caster's own field
            if (BarrierManager.isAlly(barrier.owner, victim.method_5667())) continue;
            if (victim instanceof class_1657 p && (p.method_7337() || p.method_31549().field_7480)) continue;
            if (!BarrierFilters.matches(barrier, type, victim)) continue;    // the field's filters

            if (necrosis) {
                // Necrosis: only the "regeneration" family, not infinite_regeneration.
                suppress(victim, id -> id.method_12832().contains("regeneration") && !id.method_12832().contains(INFINITE_REGEN));
                continue;
            }

            // Resistance and nullification skills, both gated on the EP margin.
            double theirs = BarrierFilters.epOf(victim);
            // Negative margins clamp to 0. With casterEp 1000 and margin 0.2, victims with EP up
            // to 1200 lose resistance skills.
            if (theirs <= casterEp * (1.0 + Math.max(0.0, config.resistanceEpMargin))) {
                suppress(victim, id -> id.method_12832().contains("resistance"));
            }
            // This check is independent of the one above, so a victim may lose one family and keep
            // the other.
            if (theirs <= casterEp * (1.0 + Math.max(0.0, config.nullificationEpMargin))) {
                suppress(victim, id -> id.method_12832().contains("nullification"));
            }
        }
    }

    // --- preventions (hot-path) ---

    /** Is the entity inside a {@code murderer: necrosis} field that targets it? Stops at the
     *  first such field. */
    public static boolean necrosisAffects(class_1309 entity) {
        return necrosis(entity, false);
    }

    /** Like {@link #necrosisAffects} but for the death-prevention check, which also needs the
     *  owner's EP to be high enough. */
    public static boolean necrosisStopsDeath(class_1309 entity) {
        return necrosis(entity, true);
    }

    private static boolean necrosis(class_1309 entity, boolean forDeathPrevention) {
        if (!(entity.method_37908() instanceof class_3218 level)) return false;
        // Barriers are checked in the order BarrierManager.at returns them; the first one that
        // qualifies decides.
        for (Barrier barrier : BarrierManager.at(level, entity.method_19538())) {
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null || !type.murderer || !"necrosis".equals(type.murdererMode)) continue;
            if (barrier.isOwner(entity.method_5667()) || BarrierManager.isAlly(barrier.owner, entity.method_5667())) continue;
            if (!BarrierFilters.matches(barrier, type, entity)) continue;
            if (!forDeathPrevention) return true;
            // Death prevention: the owner's EP must reach the victim's EP times the configured multiplier.
            double needed = Math.max(0.0,
                    CustomBarriersConfig.get().uniques.murderer.deathPreventionEpMultiplier);
            // The greater of the live EP and the stored barrier.ownerEp is used, so an offline
            // owner still counts with the stored value.
            double ours = Math.max(barrier.owner == null ? 0.0 : ownerEp(level, barrier), barrier.ownerEp);
            // With a multiplier of 2 and victim EP 500, the owner needs at least 1000. A
            // multiplier of 0 always passes.
            if (ours >= BarrierFilters.epOf(entity) * needed) return true;
        }
        return false;
    }

    /** Multiplier kept for infinite regeneration inside a necrosis field (reduction capped at 95%). */
    public static double infiniteRegenFactor() {
        // The 0.95 cap keeps at least 5%. A reduction of 0.6 gives a factor of 0.4, and negative
        // reductions give 1.0.
        return 1.0 - Math.max(0.0, Math.min(0.95, CustomBarriersConfig.get().uniques.murderer.infiniteRegenReduction));
    }

    /** The owner's EP if they are online, otherwise 0. */
    private static double ownerEp(class_3218 level, Barrier barrier) {
        // Looks the owner up by UUID in the server's player list; an owner who isn't online
        // contributes 0.
        class_3222 owner = level.method_8503().method_3760().method_14602(barrier.owner);
        return owner == null ? 0.0 : BarrierFilters.epOf(owner);
    }

    // --- suppress / restore ---

    /** Toggles off the entity's toggled skills whose id matches, remembering them. */
    private static void suppress(class_1309 victim, Predicate<class_2960> matches) {
        SkillStorage storage = SkillAPI.getSkillsFrom(victim);
        // The loop runs over a snapshot, so updateSkill calls made during it can't change which
        // instances are visited.
        for (ManasSkillInstance instance : List.copyOf(storage.getLearnedSkills())) {
            // Skills that are already off are never recorded, so restore won't turn on skills the
            // entity switched off itself.
            if (!instance.isToggled()) continue;
            class_2960 id = instance.getSkillId();
            if (id == null || !matches.test(id)) continue;
            instance.setToggled(false);
            instance.onToggleOff(victim);
            instance.markDirty();
            storage.updateSkill(instance, true);
            // Ids are kept in a set per entity UUID, so suppressing the same skill on later pulses
            // adds no duplicates.
            SUPPRESSED.computeIfAbsent(victim.method_5667(), k -> new HashSet<>()).add(id);
        }
    }

    /** Re-toggles everything we turned off for this entity. */
    public static void restore(class_1309 entity) {
        // The entry is removed before re-toggling, so a second restore call does nothing.
        Set<class_2960> taken = SUPPRESSED.remove(entity.method_5667());
        if (taken == null || taken.isEmpty()) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (class_2960 id : taken) {
            // Ids the entity no longer has are skipped.
            storage.getSkill(id).ifPresent(instance -> {
                instance.setToggled(true);
                instance.onToggleOn(entity);
                instance.markDirty();
                storage.updateSkill(instance, true);
            });
        }
    }

    /**
     * Stays true from the first suppression until restore or reset removes the entry.
     */
    public static boolean isSuppressed(UUID entity) {
        return SUPPRESSED.containsKey(entity);
    }

    /** Forgets every remembered suppression. */
    public static void reset() {
        // Skills are not toggled back on; they stay off.
        SUPPRESSED.clear();
    }
}
