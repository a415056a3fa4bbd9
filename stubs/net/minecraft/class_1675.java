// Stand-in for Minecraft's ProjectileUtil (class_1675): which entity a segment hits first.
package net.minecraft;

import java.util.Optional;
import java.util.function.Predicate;
import org.jetbrains.annotations.Nullable;

public final class class_1675 {
    private class_1675() {
    }

    /** getEntityHitResult: the nearest entity in the box (passing the filter) whose box the segment from-to crosses. */
    @Nullable
    public static class_3966 method_18075(class_1297 shooter, class_243 from, class_243 to, class_238 box,
            Predicate<class_1297> filter, double maxDistanceSqr) {
        class_3966 best = null;
        double bestSqr = maxDistanceSqr;
        for (class_1297 e : shooter.method_37908().method_8333(shooter, box, filter)) {
            class_238 eb = e.method_5829();
            Optional<class_243> at = eb.method_1006(from) ? Optional.of(from) : eb.method_992(from, to);
            if (at.isPresent()) {
                double d = from.method_1025(at.get());
                if (d < bestSqr || bestSqr == 0.0) {
                    best = new class_3966(e, at.get());
                    bestSqr = d;
                }
            }
        }
        return best;
    }
}
