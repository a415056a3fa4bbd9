package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.skill.AdminBarrierSkill;
import com.dravovik.skill.BarrierArtsSkill;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Pride barriers: when someone other than the owner casts a copyable skill inside one, the owner may learn that
 * skill — its mode included — as a sub-ability of their Pride skill, subject to a chance and a per-barrier cooldown.
 */
public final class PrideHandler {
    private PrideHandler() {}

    /**
     * Keyed by barrier id; the value is the game tick from which that barrier may copy again.
     */
    private static final Map<Integer, Long> NEXT_COPY = new ConcurrentHashMap<>();

    /** {@code ActivateSkill} fired: a skill was just cast. */
    public static EventResult onActivateSkill(Changeable<ManasSkillInstance> skillInstance, class_1309 entity, int index, int mode) {
        // Runs only in server levels.
        if (!(entity.method_37908() instanceof class_3218 level)) return EventResult.pass();
        ManasSkillInstance instance = skillInstance.get();
        if (instance == null) return EventResult.pass();
        ManasSkill cast = instance.getSkill();
        if (cast == null) return EventResult.pass();
        CustomBarriersConfig.Uniques.Pride cfg = CustomBarriersConfig.get().uniques.pride;
        for (Barrier b : BarrierManager.at(level, entity.method_19538())) {
            BarriersConfig.BarrierType bt = BarrierManager.typeDef(b);
            // The owner casting inside their own barrier never triggers a copy.
            if (bt == null || !bt.pride || b.isOwner(entity.method_5667())) continue;
            if (!copyable(cast)) continue;
            // Cooldown is per barrier; a failed chance roll starts it too.
            long now = level.method_8510();
            Long next = NEXT_COPY.get(b.id);
            if (next != null && now < next) continue;
            // The chance is clamped into 0..1, and the roll fails when it is at or above the
            // chance: 0 never copies, 1 always passes.
            if (level.method_8409().method_43058() >= Math.max(0, Math.min(1, cfg.copyChance))) {
                NEXT_COPY.put(b.id, now + (long) Math.max(1, cfg.cooldownSeconds * 20.0));
                continue;
            }
            // The owner must be online.
            class_3222 owner = b.owner == null ? null : level.method_8503().method_3760().method_14602(b.owner);
            // These skips start no cooldown, so the barrier stays ready for the next cast.
            if (owner == null || SkillUtils.hasSkill(owner, cast)) continue;
            ManasSkillInstance holder = prideOf(owner);
            if (holder == null || alreadyHeld(holder, cast, mode)) continue;
            // The cooldown starts before learning, so it holds even if learning fails or throws.
            NEXT_COPY.put(b.id, now + (long) Math.max(1, cfg.cooldownSeconds * 20.0));
            take(owner, holder, cast, mode);
        }
        return EventResult.pass();
    }

    /**
     * Only ordinary Tensura skills of the common, extra, intrinsic and resistance types are copyable; Barrier Arts
     * and Admin Barrier never are.
     */
    private static boolean copyable(ManasSkill cast) {
        if (!(cast instanceof Skill s)) return false;
        if (cast instanceof BarrierArtsSkill || cast instanceof AdminBarrierSkill) return false;
        return switch (s.getType()) {
            case COMMON, EXTRA, INTRINSIC, RESISTANCE -> true;
            default -> false;
        };
    }

    /**
     * The player's Pride instance — looked up by the pride modifier's configured {@code requiredSkills} ids, with
     * {@code tensura:pride} as the fallback. Only a skill that can hold sub-abilities counts.
     */
    private static ManasSkillInstance prideOf(class_3222 player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        // The modifier's configured required skills first, then tensura:pride as the fallback.
        List<String> ids = new ArrayList<>();
        CustomBarriersConfig.Modifier cfg = CustomBarriersConfig.get().modifiers.get("pride");
        if (cfg != null && cfg.requiredSkills != null) ids.addAll(cfg.requiredSkills);
        ids.add("tensura:pride");
        for (String id : ids) {
            // Ids that cannot be parsed are skipped.
            class_2960 rl = id == null ? null : class_2960.method_12829(id.trim());
            if (rl == null) continue;
            ManasSkillInstance inst = skills.getSkill(rl).orElse(null);
            // The first match in list order wins, so configured ids take precedence over the
            // fallback.
            if (inst != null && inst.getSkill() instanceof ISubAbilityModeHolder) return inst;
        }
        return null;
    }

    private static boolean alreadyHeld(ManasSkillInstance holder, ManasSkill cast, int mode) {
        for (AbilitySlot slot : ISubAbilityModeHolder.getSubSlots(holder)) {
            // The same skill in a different mode is not counted as held.
            if (slot.getSkill() == cast && slot.getMode() == mode) return true;
        }
        return false;
    }

    /** Teach the cast skill to the Pride holder as a sub-ability and sync the holder. */
    private static void take(class_3222 player, ManasSkillInstance holder, ManasSkill cast, int mode) {
        try {
            ISubAbilityModeHolder host = (ISubAbilityModeHolder) holder.getSkill();
            boolean learned = host.learnSubSkill(holder, player, cast, mode, 100.0);
            if (!learned) return;
            holder.markDirty();
            // The holder is synced only after a successful learn.
            SkillAPI.getSkillsFrom(player).updateSkill(holder, true);
        } catch (Exception ignored) {
            // Degrade to no copy rather than crash.
        }
    }

    /**
     * Clears one barrier's cooldown; reset() clears them all.
     */
    public static void forget(int barrierId) { NEXT_COPY.remove(barrierId); }
    public static void reset() { NEXT_COPY.clear(); }
}
