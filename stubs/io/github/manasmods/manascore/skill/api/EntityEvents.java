// Stand-in for ManasCore's EntityEvents: the effect-added event, fired whenever a living entity gains an effect.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;

import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1309;

public interface EntityEvents {
    Event<LivingEffectAdded> LIVING_EFFECT_ADDED = Hooks.effectAdded(EventFactory.createEventResult());

    @FunctionalInterface
    interface LivingEffectAdded {
        EventResult addEffect(class_1309 entity, class_1297 source, Changeable<class_1293> effect);
    }

    /** Wires the event into the game's addEffect, as ManasCore's mixin does. */
    final class Hooks {
        private Hooks() {
        }

        static Event<LivingEffectAdded> effectAdded(Event<LivingEffectAdded> event) {
            class_1309.EFFECT_HOOKS.add((entity, instance, source) -> {
                Changeable<class_1293> effect = Changeable.of(instance);
                return event.invoker().addEffect(entity, source, effect).isFalse() ? null : effect.get();
            });
            return event;
        }
    }
}
