// Stand-in for NeoForge's attack event: a player swinging at an entity; cancelling it stops the attack.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class AttackEntityEvent extends Event implements ICancellableEvent {
    private final class_1657 player;
    private final class_1297 target;

    public AttackEntityEvent(class_1657 player, class_1297 target) {
        this.player = player;
        this.target = target;
    }

    public class_1657 getEntity() {
        return player;
    }

    public class_1297 getTarget() {
        return target;
    }
}
