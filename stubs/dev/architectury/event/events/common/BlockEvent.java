// Stand-in for Architectury's BlockEvent: block break by a player; interrupting cancels the break.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3222;

public interface BlockEvent {
    Event<Break> BREAK = EventFactory.createEventResult();

    interface Break {
        // xp is the dropped experience holder; the mod does not read it.
        EventResult breakBlock(class_1937 level, class_2338 pos, class_2680 state, class_3222 player, Object xp);
    }
}
