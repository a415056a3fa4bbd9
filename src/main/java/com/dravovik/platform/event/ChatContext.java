package com.dravovik.platform.event;

import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Loader-neutral view of a player posting a chat line. The adapter on each loader cancels
 * the loader's chat event when {@link Cancellable#cancelled()} is set.
 */
public final class ChatContext extends Cancellable {
    private final class_3222 sender;
    private final class_2561 message;

    /**
     * The message is held as passed, and subscribers cannot replace it. They can read it or cancel
     * the whole line.
     */
    public ChatContext(class_3222 sender, class_2561 message) {
        this.sender = sender;
        this.message = message;
    }

    public class_3222 sender() { return sender; }
    public class_2561 message() { return message; }
}
