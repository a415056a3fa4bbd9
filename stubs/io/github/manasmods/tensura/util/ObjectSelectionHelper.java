// Stand-in for Tensura's ObjectSelectionHelper: the living entity an entity is looking at within range.
package io.github.manasmods.tensura.util;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;

public final class ObjectSelectionHelper {
    private ObjectSelectionHelper() {
    }

    /** Nearest living entity whose box (widened by 0.3) the look ray meets within range; spectators are skipped. */
    public static class_1309 getTargetingEntity(class_1309 entity, double range, boolean includeSpectators,
                                                boolean livingOnly) {
        class_243 eye = entity.method_33571();
        class_243 end = eye.method_1019(entity.method_5828(1.0F).method_1021(range));
        class_1309 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (class_1297 candidate : entity.method_37908().method_8333(entity, new class_238(eye, end).method_1014(1.0),
                e -> e instanceof class_1309 && e.method_5805() && (includeSpectators || !e.method_7325()))) {
            var hit = candidate.method_5829().method_1014(0.3).method_992(eye, end);
            if (hit.isEmpty()) continue;
            double distance = eye.method_1025(hit.get());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = (class_1309) candidate;
            }
        }
        return best;
    }
}
