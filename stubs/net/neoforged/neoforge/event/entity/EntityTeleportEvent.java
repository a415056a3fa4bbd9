// Stand-in for NeoForge's entity teleport event: the target position; cancelling it stops the teleport.
package net.neoforged.neoforge.event.entity;

import net.minecraft.class_1297;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityTeleportEvent extends Event implements ICancellableEvent {
    private final class_1297 entity;
    /**
     * The target is final here, unlike NeoForge, whose listeners can change it with setters.
     */
    private final double targetX;
    private final double targetY;
    private final double targetZ;

    public EntityTeleportEvent(class_1297 entity, double targetX, double targetY, double targetZ) {
        this.entity = entity;
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    public class_1297 getEntity() {
        return entity;
    }

    public double getTargetX() {
        return targetX;
    }

    public double getTargetY() {
        return targetY;
    }

    public double getTargetZ() {
        return targetZ;
    }
}
