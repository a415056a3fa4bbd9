/*
 * Holds the dying entity and its damage source. The only mutable state is the cancel flag.
 */
package com.dravovik.platform.event;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

/**
 * Loader-neutral view of an imminent death. A cancel saves the entity.
 */
public final class DeathContext {
    private final class_1309 victim;
    private final class_1282 source;
    /**
     * Kept here instead of inheriting Cancellable. cancel() only ever sets it to true, and nothing
     * resets it.
     */
    private boolean cancelled;

    public DeathContext(class_1309 victim, class_1282 source) {
        this.victim = victim;
        this.source = source;
    }

    public class_1309 victim() { return victim; }
    public class_1282 source() { return source; }
    public boolean cancelled() { return cancelled; }
    public void cancel() { this.cancelled = true; }
}
