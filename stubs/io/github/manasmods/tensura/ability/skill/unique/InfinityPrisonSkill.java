// Stand-in for Tensura's Infinity Prison: a unique skill that cannot be toggled (the mod's mixin makes it so).
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;

public class InfinityPrisonSkill extends Skill {
    public InfinityPrisonSkill() {
        super(SkillType.UNIQUE);
    }
}
