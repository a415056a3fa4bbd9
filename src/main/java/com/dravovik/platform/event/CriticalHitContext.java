package com.dravovik.platform.event;

import net.minecraft.class_1297;
import net.minecraft.class_1657;

/**
 * Loader-neutral view of a critical hit that has already been decided. Subscribers only
 * observe it, so it carries no cancel flag.
 */
public final class CriticalHitContext {
    private final class_1657 attacker;
    private final class_1297 target;

    public CriticalHitContext(class_1657 attacker, class_1297 target) {
        this.attacker = attacker;
        this.target = target;
    }

    public class_1657 attacker() { return attacker; }
    public class_1297 target() { return target; }
}
