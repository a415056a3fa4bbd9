// Stand-in for Tensura's sub-ability holder: a skill that keeps other skills' modes as its own sub-abilities.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1309;

public interface ISubAbilityModeHolder {
    /** Sub-abilities per holder instance. */
    Map<ManasSkillInstance, List<AbilitySlot>> SUB_SLOTS = Collections.synchronizedMap(new WeakHashMap<>());

    static List<AbilitySlot> getSubSlots(ManasSkillInstance holder) {
        return SUB_SLOTS.computeIfAbsent(holder, h -> new ArrayList<>());
    }

    /** Adds the skill's mode as a sub-ability; false when it is already held. */
    default boolean learnSubSkill(ManasSkillInstance holder, class_1309 entity, ManasSkill skill, int mode, double mastery) {
        List<AbilitySlot> slots = getSubSlots(holder);
        for (AbilitySlot slot : slots) {
            if (slot.getSkill() == skill && slot.getMode() == mode) return false;
        }
        slots.add(new AbilitySlot(skill, mode));
        holder.markDirty();
        return true;
    }
}
