// Stand-in for Architectury's ClientTickEvent: client tick start and end.
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.class_310;

public interface ClientTickEvent {
    Event<Client> CLIENT_POST = EventFactory.createLoop();

    interface Client {
        void tick(class_310 client);
    }
}
