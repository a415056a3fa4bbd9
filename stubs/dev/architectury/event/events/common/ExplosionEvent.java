// Stand-in for Architectury's ExplosionEvent: an explosion about to apply to blocks and entities.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import java.util.List;
import net.minecraft.class_1297;
import net.minecraft.class_1927;
import net.minecraft.class_1937;

public interface ExplosionEvent {
    Event<Detonate> DETONATE = EventFactory.createLoop();

    interface Detonate {
        void explode(class_1937 level, class_1927 explosion, List<class_1297> affectedEntities);
    }
}
