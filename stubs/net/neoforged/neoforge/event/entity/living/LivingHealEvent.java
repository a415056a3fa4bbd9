// Stand-in for NeoForge's heal event: the amount listeners may change, or cancel the heal.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.class_1309;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingHealEvent extends Event implements ICancellableEvent {
    private final class_1309 entity;
    private float amount;

    public LivingHealEvent(class_1309 entity, float amount) {
        this.entity = entity;
        this.amount = amount;
    }

    public class_1309 getEntity() {
        return entity;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }
}
