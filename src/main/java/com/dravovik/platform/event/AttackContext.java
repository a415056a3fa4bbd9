package com.dravovik.platform.event;

import net.minecraft.class_1297;
import net.minecraft.class_1657;

/**
 * Loader-neutral view of a player's melee swing at an entity. The adapter cancels the
 * loader's attack event when {@link Cancellable#cancelled()} is set.
 */
public final class AttackContext extends Cancellable {
    private final class_1657 attacker;
    private final class_1297 target;

    /**
     * Both sides are held as passed. Subscribers can stop the swing but cannot change who is hit.
     */
    public AttackContext(class_1657 attacker, class_1297 target) {
        this.attacker = attacker;
        this.target = target;
    }

    public class_1657 attacker() { return attacker; }
    public class_1297 target() { return target; }
}
