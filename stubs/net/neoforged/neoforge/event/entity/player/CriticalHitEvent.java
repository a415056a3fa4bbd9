// Stand-in for NeoForge's critical hit event: whether a player's hit is critical.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.neoforged.bus.api.Event;

public class CriticalHitEvent extends Event {
    private final class_1657 player;
    private final class_1297 target;
    /**
     * Final here, unlike NeoForge, whose listeners can change it with setCriticalHit.
     */
    private final boolean criticalHit;

    public CriticalHitEvent(class_1657 player, class_1297 target, boolean criticalHit) {
        this.player = player;
        this.target = target;
        this.criticalHit = criticalHit;
    }

    public class_1657 getEntity() {
        return player;
    }

    public class_1297 getTarget() {
        return target;
    }

    public boolean isCriticalHit() {
        return criticalHit;
    }
}
