// Stand-in for Tensura's Skill: a skill of a type (common, extra, unique...), tagged by that type.
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.data.TensuraSkillTags;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.class_1309;
import net.minecraft.class_6862;

public class Skill extends TensuraSkill {
    /** canBeToggled as a mixin replaces it in a skill class (Game adds the mod's); without one, the skill's own. */
    public static final Map<Class<? extends Skill>, BiPredicate<ManasSkillInstance, class_1309>> CAN_BE_TOGGLED = new HashMap<>();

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

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, class_1309 entity) {
        BiPredicate<ManasSkillInstance, class_1309> replaced = CAN_BE_TOGGLED.get(getClass());
        return replaced != null ? replaced.test(instance, entity) : super.canBeToggled(instance, entity);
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
