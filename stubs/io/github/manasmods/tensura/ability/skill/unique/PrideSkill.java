// Stand-in for Tensura's Pride: a unique skill that keeps copied skills as its sub-abilities.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;

public class PrideSkill extends Skill implements ISubAbilityModeHolder {
    public PrideSkill() {
        super(SkillType.UNIQUE);
    }
}
