// Stand-in for Tensura's skill events: griefing by a skill and skill plunder.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;

public interface TensuraSkillEvents {
    Event<SkillGrief> SKILL_GRIEF_PRE = EventFactory.createEventResult();
    Event<SkillPlunder> SKILL_PLUNDER = EventFactory.createEventResult();

    @FunctionalInterface
    interface SkillGrief {
        EventResult grief(ManasSkillInstance skill, class_1937 level, class_1297 caster, double x, double y, double z);
    }

    @FunctionalInterface
    interface SkillPlunder {
        EventResult plunder(class_1309 target, class_1309 attacker, boolean stealing, Changeable<ManasSkill> skill);
    }
}
