// Stand-in for Tensura's SkillUtils: skill checks and the presence sense / concealment rule.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1324;
import net.minecraft.class_6880;

/**
 * Skill lookups through SkillAPI storage, plus an invisibility rule: any registered hook may
 * cancel it first, otherwise a living viewer sees through when its presence sense exceeds the
 * target's concealment.
 */
public final class SkillUtils {
    /** Run first in shouldCancelInvisibility (where a mixin injects); true cancels the invisibility. */
    public static final List<BiPredicate<class_1309, class_1297>> CANCEL_INVISIBILITY_HOOKS = new ArrayList<>();

    private SkillUtils() {
    }

    public static boolean hasSkill(class_1297 entity, ManasSkill skill) {
        return entity instanceof class_1309 living && SkillAPI.getSkillsFrom(living).getSkill(skill).isPresent();
    }

    public static boolean isSkillMastered(class_1309 entity, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).map(i -> i.isMastered(entity)).orElse(false);
    }

    /** A viewer whose presence sense beats the target's concealment sees through its invisibility. */
    public static boolean shouldCancelInvisibility(class_1309 target, class_1297 viewer) {
        for (BiPredicate<class_1309, class_1297> hook : List.copyOf(CANCEL_INVISIBILITY_HOOKS)) {
            if (hook.test(target, viewer)) return true;
        }
        if (!(viewer instanceof class_1309 living)) return false;
        return value(living, TensuraAttributes.PRESENCE_SENSE) > value(target, TensuraAttributes.PRESENCE_CONCEALMENT);
    }

    private static double value(class_1309 entity, class_6880<class_1320> attribute) {
        class_1324 instance = attribute == null ? null : entity.method_5996(attribute);
        return instance == null ? 0.0 : instance.method_6194();
    }
}
