// Stand-in for NeoForge's death event: cancelling it keeps the entity alive.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Extends Event directly, unlike NeoForge's LivingDeathEvent, which extends LivingEvent.
 */
public class LivingDeathEvent extends Event implements ICancellableEvent {
    private final class_1309 entity;
    private final class_1282 source;

    public LivingDeathEvent(class_1309 entity, class_1282 source) {
        this.entity = entity;
        this.source = source;
    }

    public class_1309 getEntity() {
        return entity;
    }

    public class_1282 getSource() {
        return source;
    }
}
