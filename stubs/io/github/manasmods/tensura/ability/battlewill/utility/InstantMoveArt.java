// Stand-in for Tensura's Instant Move art: a battlewill blink a few blocks along the look, by a raw teleport.
package io.github.manasmods.tensura.ability.battlewill.utility;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.data.TensuraSkillTags;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_6862;

public class InstantMoveArt extends TensuraSkill {
    /** Run before the blink's teleport (where a mixin injects); true ends onPressed there. */
    public static final List<BiPredicate<class_1309, class_243>> BLINK_GUARDS = new ArrayList<>();

    @Override
    public boolean is(class_6862<ManasSkill> tag) {
        return super.is(tag) || TensuraSkillTags.BATTLEWILL.equals(tag);
    }

    /** Blinks up to 8 blocks (12 mastered) along the horizontal look. */
    @Override
    public void onPressed(ManasSkillInstance instance, class_1309 entity, int keyNumber, int mode) {
        double distance = instance.isMastered(entity) ? 12.0 : 8.0;
        class_243 source = entity.method_19538();
        class_243 look = entity.method_5828(1.0F);
        class_243 flat = new class_243(look.field_1352, 0.0, look.field_1350);
        if (flat.method_1027() < 1.0E-6) return;
        class_243 offsetToTarget = flat.method_1029().method_1021(distance);
        class_243 destination = source.method_1019(offsetToTarget);
        for (BiPredicate<class_1309, class_243> guard : List.copyOf(BLINK_GUARDS)) {
            if (guard.test(entity, destination)) return;
        }
        entity.method_5859(destination.field_1352, destination.field_1351, destination.field_1350);
        addMasteryPoint(instance, entity);
    }
}
