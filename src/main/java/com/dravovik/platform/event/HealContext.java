package com.dravovik.platform.event;

import net.minecraft.class_1309;

/**
 * Loader-neutral view of an entity about to heal. {@link #amount()} is mutable so subscribers
 * can reduce the heal; {@link #cancel()} withholds it entirely.
 */
public final class HealContext {
    /**
     * Keeps its own flag next to the mutable amount, like DamageContext. cancel() is one-way.
     */
    private final class_1309 entity;
    private float amount;
    private boolean cancelled;

    public HealContext(class_1309 entity, float amount) {
        this.entity = entity;
        this.amount = amount;
    }

    public class_1309 entity() { return entity; }
    public float amount() { return amount; }
    /**
     * Stored as given; the adapters write it back only when it differs from the original.
     */
    public void setAmount(float amount) { this.amount = amount; }

    public boolean cancelled() { return cancelled; }
    public void cancel() { this.cancelled = true; }
}
