// Stand-in for Tensura's Lust skill: its config section.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;

public class LustSkill extends Skill {
    public static final UniqueSkillConfig.Lust CONFIG = ConfigRegistry.getConfig(UniqueSkillConfig.class).Lust;

    public LustSkill() {
        super(SkillType.UNIQUE);
    }
}
