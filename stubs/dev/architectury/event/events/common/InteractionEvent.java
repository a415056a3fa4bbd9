// Stand-in for Architectury's InteractionEvent: right-click on a block; interrupting cancels the use.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2350;

public interface InteractionEvent {
    Event<RightClickBlock> RIGHT_CLICK_BLOCK = EventFactory.createEventResult();

    interface RightClickBlock {
        EventResult click(class_1657 player, class_1268 hand, class_2338 pos, class_2350 face);
    }
}
