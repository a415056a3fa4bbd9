// Stand-in for ManasCore's SkillEvents: activation and toggle events, fired by the skill key path.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;

import net.minecraft.class_1309;

/**
 * Two events whose listeners can veto a skill key press or a toggle.
 */
public interface SkillEvents {
    Event<ActivateSkill> ACTIVATE_SKILL = EventFactory.createEventResult();
    Event<ToggleSkill> TOGGLE_SKILL = EventFactory.createEventResult();

    @FunctionalInterface
    interface ActivateSkill {
        EventResult activateSkill(Changeable<ManasSkillInstance> instance, class_1309 entity, int keyNumber, int mode);
    }

    @FunctionalInterface
    interface ToggleSkill {
        EventResult toggleSkill(Changeable<ManasSkillInstance> instance, class_1309 entity);
    }
}
