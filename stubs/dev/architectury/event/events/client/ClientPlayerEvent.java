// Stand-in for Architectury's ClientPlayerEvent: the local player leaving a world.
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.class_746;

public interface ClientPlayerEvent {
    Event<ClientPlayerQuit> CLIENT_PLAYER_QUIT = EventFactory.createLoop();

    interface ClientPlayerQuit {
        void quit(class_746 player);
    }
}
