// Stand-in for NeoForge's incoming damage event: the amount listeners may change, or cancel the hit.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Holds only a plain amount that setAmount overwrites, unlike NeoForge, whose event wraps a
 * DamageContainer.
 */
public class LivingIncomingDamageEvent extends Event implements ICancellableEvent {
    private final class_1309 entity;
    private final class_1282 source;
    private float amount;

    public LivingIncomingDamageEvent(class_1309 entity, class_1282 source, float amount) {
        this.entity = entity;
        this.source = source;
        this.amount = amount;
    }

    public class_1309 getEntity() {
        return entity;
    }

    public class_1282 getSource() {
        return source;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }
}
