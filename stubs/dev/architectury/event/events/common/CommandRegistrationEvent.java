// Stand-in for Architectury's CommandRegistrationEvent: listeners add commands to the server dispatcher.
package dev.architectury.event.events.common;

import com.mojang.brigadier.CommandDispatcher;
import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.class_2168;

public interface CommandRegistrationEvent {
    Event<CommandRegistrationEvent> EVENT = EventFactory.createLoop();

    // The build context and selection are not read by the mod; the host passes what it has.
    void register(CommandDispatcher<class_2168> dispatcher, Object registry, Object selection);
}
