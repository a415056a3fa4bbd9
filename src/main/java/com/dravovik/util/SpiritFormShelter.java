/*
 * Reports whether a living entity, on the server, stands inside any barrier in its own dimension
 * whose configured type has the spiritFormFree flag set.
 */
package com.dravovik.util;

import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;

import net.minecraft.class_1309;

public final class SpiritFormShelter {

    private SpiritFormShelter() {}

    /**
     * True when {@code entity} stands, server-side, inside a barrier whose type is
     * marked {@code spiritFormFree}.
     */
    public static boolean shelters(class_1309 entity) {
        // A client-side world always yields false, so only the server decides.
        if (entity == null || entity.method_37908().field_9236) return false;
        String dim = entity.method_37908().method_27983().method_29177().toString();
        for (Barrier b : BarrierManager.all()) {
            if (!dim.equals(b.dimension) || !b.contains(entity.method_19538())) continue;
            BarriersConfig.BarrierType type = BarrierManager.typeDef(b);
            if (type != null && type.spiritFormFree) return true;
        }
        return false;
    }
}
