package com.dravovik.platform.event;

/**
 * Base for a platform-neutral event that subscribers may cancel; the loader adapter reads
 * {@link #cancelled()} afterwards and applies it to the native event.
 */
public abstract class Cancellable {
    private boolean cancelled;

    public boolean cancelled() { return cancelled; }

    /**
     * One-way: nothing here clears the flag once it is set.
     */
    public void cancel() { this.cancelled = true; }
}
