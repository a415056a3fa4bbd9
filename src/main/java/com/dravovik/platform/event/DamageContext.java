package com.dravovik.platform.event;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

/**
 * Loader-neutral view of an incoming-damage hit. {@link #amount()} is mutable so subscribers
 * can change the damage dealt; {@link #cancel()} stops the hit entirely.
 */
public final class DamageContext {
    /**
     * Not a Cancellable, because it carries its own flag next to the mutable amount. cancel() is
     * one-way here too.
     */
    private final class_1309 victim;
    private final class_1282 source;
    private float amount;
    private boolean cancelled;

    public DamageContext(class_1309 victim, class_1282 source, float amount) {
        this.victim = victim;
        this.source = source;
        this.amount = amount;
    }

    public class_1309 victim() { return victim; }
    public class_1282 source() { return source; }
    public float amount() { return amount; }
    /**
     * No clamping: zero, negative or NaN values are stored as given.
     */
    public void setAmount(float amount) { this.amount = amount; }

    public boolean cancelled() { return cancelled; }
    public void cancel() { this.cancelled = true; }
}
