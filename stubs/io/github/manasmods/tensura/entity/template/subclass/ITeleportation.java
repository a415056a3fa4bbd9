// Stand-in for Tensura's teleporting mobs: teleport to a spot, searching down for solid ground when asked.
package io.github.manasmods.tensura.entity.template.subclass;

import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;

public interface ITeleportation {
    /** Lands between minY and maxY; with search, walks down to the first solid block. False when no spot. */
    default boolean teleport(class_1309 entity, double x, double y, double z, double minY, double maxY, boolean search) {
        class_1937 level = entity.method_37908();
        class_2338.class_2339 pos = new class_2338.class_2339(x, y, z);
        if (search) {
            while (pos.method_10264() > minY && !level.method_8320(pos.method_10074()).method_51366()) pos.method_10098(class_2350.field_11033);
            if (!level.method_8320(pos.method_10074()).method_51366()) return false;
        }
        while (pos.method_10264() < minY) pos.method_10098(class_2350.field_11036);
        while (pos.method_10264() > maxY) pos.method_10098(class_2350.field_11033);
        // Placed directly, not through teleportTo: the raw-teleport bridges do not see it.
        entity.method_5814(x, Math.floor(Math.max(pos.method_10264(), minY)), z);
        return true;
    }
}
