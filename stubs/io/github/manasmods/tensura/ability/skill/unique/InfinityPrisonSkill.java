// Stand-in for Tensura's Infinity Prison: a unique skill that cannot be toggled (the mod's mixin makes it so).
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.class_1309;

public class InfinityPrisonSkill extends Skill {
    public InfinityPrisonSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, class_1309 entity) {
        return false;
    }
}
