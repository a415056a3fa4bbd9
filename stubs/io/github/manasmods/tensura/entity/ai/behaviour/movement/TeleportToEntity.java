// Stand-in for Tensura's teleport-to-target behaviour: teleporting mobs blink next to their target, others move there.
package io.github.manasmods.tensura.entity.ai.behaviour.movement;

import io.github.manasmods.tensura.entity.template.subclass.ITeleportation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_243;

public class TeleportToEntity {
    /** A guard on the interface teleport, given its arguments. */
    @FunctionalInterface
    public interface TeleportGuard {
        boolean cancel(class_1309 entity, double x, double y, double z, double minY, double maxY, boolean search);
    }

    /** Run before each move (where a mixin redirects the two); true skips the move. */
    public static final List<TeleportGuard> TELEPORT_GUARDS = new ArrayList<>();
    public static final List<BiPredicate<class_1314, class_243>> MOVE_GUARDS = new ArrayList<>();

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
            for (TeleportGuard guard : List.copyOf(TELEPORT_GUARDS)) {
                if (guard.cancel(mob, spot.field_1352, spot.field_1351, spot.field_1350,
                        spot.field_1351 - 8.0, spot.field_1351 + 8.0, true)) return;
            }
            teleportation.teleport(mob, spot.field_1352, spot.field_1351, spot.field_1350,
                    spot.field_1351 - 8.0, spot.field_1351 + 8.0, true);
        } else {
            for (BiPredicate<class_1314, class_243> guard : List.copyOf(MOVE_GUARDS)) {
                if (guard.test(mob, spot)) return;
            }
            mob.method_5808(spot.field_1352, spot.field_1351, spot.field_1350, 0.0F, 0.0F);
        }
    }
}
