// Stand-in for Tensura's TensuraSkill: energy costs, acquiring and slot checks shared by Tensura abilities.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilityPreset;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_3419;

public class TensuraSkill extends ManasSkill {
    public static final class_3419 ABILITY_SOUND = class_3419.field_15248;
    public static final BaseConfig BASE_CONFIG = new BaseConfig();

    @Override
    public ManasSkillInstance createDefaultInstance() {
        return new TensuraSkillInstance(this);
    }

    /** An instance still being learned: no mastery yet. */
    public ManasSkillInstance createLearningInstance(class_1309 entity) {
        return createDefaultInstance();
    }

    public double getMagiculeCost(class_1309 entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    public double getAuraCost(class_1309 entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    /** Whether a player with this much EP may acquire the skill. */
    public boolean checkAcquiringRequirement(class_1657 player, double ep) {
        return true;
    }

    public boolean canBeSlotted(ManasSkillInstance instance, class_1309 entity, int slot) {
        return true;
    }

    /** Whether the skill sits in a slot of the entity's selected ability preset. */
    public boolean isInSlot(class_1309 entity, ManasSkillInstance instance) {
        IAbility abilities = TensuraStorages.getAbilityFrom(entity);
        if (abilities == null || abilities.getPresets().isEmpty()) return false;
        AbilityPreset preset = abilities.getPresets().get(Math.floorMod(abilities.getSelectedPreset(), abilities.getPresets().size()));
        for (AbilitySlot slot : preset.getAbilities()) {
            if (!slot.isEmpty() && slot.getSkill() == this) return true;
        }
        return false;
    }

    public static final class BaseConfig {
        public final LearningConfig Learning = new LearningConfig();
    }

    public static final class LearningConfig {
        /** Seconds of cooldown after a failed learning attempt. */
        public int learningFailCooldown = 30;
    }
}
