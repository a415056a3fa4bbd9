// Stand-in for Tensura's Skill: a skill of a type (common, extra, unique...), tagged by that type.
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.data.TensuraSkillTags;

import net.minecraft.class_6862;

public class Skill extends TensuraSkill {
    private final SkillType type;

    public Skill(SkillType type) {
        this.type = type;
    }

    public SkillType getType() {
        return type;
    }

    @Override
    public boolean is(class_6862<ManasSkill> tag) {
        return super.is(tag) || type.tag() != null && type.tag().equals(tag);
    }

    public enum SkillType {
        COMMON, EXTRA, INTRINSIC, RESISTANCE, UNIQUE, ULTIMATE;

        class_6862<ManasSkill> tag() {
            return switch (this) {
                case COMMON -> TensuraSkillTags.COMMON_SKILLS;
                case EXTRA -> TensuraSkillTags.EXTRA_SKILLS;
                case UNIQUE -> TensuraSkillTags.UNIQUE_SKILLS;
                case ULTIMATE -> TensuraSkillTags.ULTIMATE_SKILLS;
                default -> null;
            };
        }
    }
}
