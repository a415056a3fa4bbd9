// Stand-in for Tensura's teleport-to-target behaviour: teleporting mobs blink next to their target, others move there.
package io.github.manasmods.tensura.entity.ai.behaviour.movement;

import io.github.manasmods.tensura.entity.template.subclass.ITeleportation;

import net.minecraft.class_1297;
import net.minecraft.class_1314;
import net.minecraft.class_243;

public class TeleportToEntity {
    private final double distance;

    public TeleportToEntity(double distance) {
        this.distance = distance;
    }

    /** A spot `distance` short of the target, on the line from the mob. */
    protected void teleportToTarget(class_1314 mob, class_1297 target) {
        class_243 from = mob.method_19538();
        class_243 to = target.method_19538();
        class_243 offset = from.method_1020(to);
        class_243 spot = offset.method_1027() < 1.0E-6 ? to : to.method_1019(offset.method_1029().method_1021(distance));
        if (mob instanceof ITeleportation teleportation) {
            teleportation.teleport(mob, spot.field_1352, spot.field_1351, spot.field_1350,
                    spot.field_1351 - 8.0, spot.field_1351 + 8.0, true);
        } else {
            mob.method_5808(spot.field_1352, spot.field_1351, spot.field_1350, 0.0F, 0.0F);
        }
    }
}
