package com.dravovik.util;

import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1656;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_6880;

/**
 * Pinning an entity in place through attribute modifiers.
 *
 * <p>Each caller passes its own modifier id, so releasing one lock never removes another's
 * modifier.</p>
 */
public final class BodyLocks {

    private BodyLocks() {
    }

    /** Movement attributes zeroed while an entity is rooted. */
    private static final List<class_6880<class_1320>> ROOTED =
            List.of(class_5134.field_23719, class_5134.field_23728, class_5134.field_23720);

    /** Zeroes the movement attributes under {@code modifierId}'s own modifier. */
    public static void root(class_1309 entity, class_2960 modifierId) {
        for (class_6880<class_1320> holder : ROOTED) {
            class_1324 attribute = entity.method_5996(holder);
            // Skips attributes that already carry this id, so repeated root calls add nothing.
            if (attribute != null && attribute.method_6199(modifierId) == null) {
                attribute.method_26835(new class_1322(modifierId, -1.0,
                        class_1322.class_1323.field_6331));
            }
        }
    }

    public static void unroot(class_1309 entity, class_2960 modifierId) {
        for (class_6880<class_1320> holder : ROOTED) {
            class_1324 attribute = entity.method_5996(holder);
            // Only this caller's id is removed; locks held under other ids stay.
            if (attribute != null && attribute.method_6199(modifierId) != null) {
                attribute.method_6200(modifierId);
            }
        }
    }

    /**
     * Brings the entity down: survival players stop gliding and lose flight, other entities get
     * their gravity back.
     */
    public static void ground(class_1309 entity) {
        if (entity instanceof class_3222 player) {
            // Creative and spectator players keep their flight.
            if (player.method_7337() || player.method_7325()) return;

            if (player.method_6128()) player.method_23670();
            class_1656 abilities = player.method_31549();
            // The abilities update is only sent when flight was actually on.
            if (abilities.field_7478 || abilities.field_7479) {
                abilities.field_7479 = false;
                abilities.field_7478 = false;
                player.method_7355();
            }
            return;
        }

        // Non-player entities are only given gravity back.
        if (entity.method_5740()) entity.method_5875(false);
    }
}
