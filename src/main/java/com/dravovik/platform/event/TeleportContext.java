package com.dravovik.platform.event;

import net.minecraft.class_1297;
import net.minecraft.class_243;

/**
 * Loader-neutral view of an entity teleport attempt. The adapter cancels the loader event
 * when {@link Cancellable#cancelled()} is set.
 */
public final class TeleportContext extends Cancellable {
    private final class_1297 entity;
    private final class_243 target;

    /**
     * The target can only be read, so subscribers can block the teleport but cannot redirect it.
     */
    public TeleportContext(class_1297 entity, class_243 target) {
        this.entity = entity;
        this.target = target;
    }

    public class_1297 entity() { return entity; }
    public class_243 target() { return target; }
}
