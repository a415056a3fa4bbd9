// Stand-in for FTB Essentials' TeleportImmediateEvent: fired before a teleport; an interrupting listener vetoes it.
package dev.ftb.mods.ftbessentials.api.event;

import dev.architectury.event.CompoundEventResult;
import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.ftb.mods.ftbessentials.api.TeleportDestination;
import net.minecraft.class_3222;

@FunctionalInterface
public interface TeleportImmediateEvent {
    Event<TeleportImmediateEvent> TELEPORT = EventFactory.createCompoundEventResult();

    CompoundEventResult<TeleportDestination.Outcome> teleport(class_3222 player, TeleportDestination destination);
}
