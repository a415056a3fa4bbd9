// Stand-in for Architectury's EntityEvent: death, spawn check and entity join hooks.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;

public interface EntityEvent {
    Event<LivingDeath> LIVING_DEATH = EventFactory.createEventResult();
    Event<LivingCheckSpawn> LIVING_CHECK_SPAWN = EventFactory.createEventResult();
    Event<Add> ADD = EventFactory.createEventResult();

    interface LivingDeath {
        EventResult die(class_1309 entity, class_1282 source);
    }

    interface LivingCheckSpawn {
        // The spawn reason and spawner are not read by the mod.
        EventResult canSpawn(class_1309 entity, class_1937 level, double x, double y, double z, Object type, Object spawner);
    }

    interface Add {
        EventResult add(class_1297 entity, class_1937 level);
    }
}
