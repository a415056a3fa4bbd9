// Stand-in for Minecraft's Explosion (class_1927): the blocks it would break, offered to listeners first.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public class class_1927 {
    /** Detonate listeners (Architectury / NeoForge explosion events); they may drop positions from the block list. */
    @FunctionalInterface
    public interface DetonateHook {
        void detonate(class_1937 level, class_1927 explosion, List<class_1297> affectedEntities);
    }

    public static final List<DetonateHook> DETONATE_HOOKS = new ArrayList<>();

    private final class_1937 level;
    @Nullable
    private final class_1297 source;
    private final class_243 center;
    private final float radius;
    private final List<class_2338> toBlow = new ArrayList<>();

    public class_1927(class_1937 level, @Nullable class_1297 source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.center = new class_243(x, y, z);
        this.radius = radius;
    }

    public class_243 method_55109() {
        return center;
    }

    public float method_55107() {
        return radius;
    }

    /** getToBlow: mutable, as listeners filter it. */
    public List<class_2338> method_8346() {
        return toBlow;
    }

    @Nullable
    public class_1297 method_46406() {
        return source;
    }

    /** explode: every non-air block within the radius, the listeners, then the blocks left are broken. */
    public void method_8348() {
        int r = (int) Math.ceil(radius);
        class_2338 c = class_2338.method_49637(center.field_1352, center.field_1351, center.field_1350);
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    class_2338 p = new class_2338(c.method_10263() + x, c.method_10264() + y, c.method_10260() + z);
                    if (x * x + y * y + z * z <= radius * radius && !level.method_8320(p).method_26215()) {
                        toBlow.add(p);
                    }
                }
            }
        }
        class_238 box = new class_238(center, center).method_1014(radius * 2.0);
        List<class_1297> entities = new ArrayList<>(level.method_8333(source, box, e -> true));
        for (DetonateHook hook : List.copyOf(DETONATE_HOOKS)) {
            hook.detonate(level, this, entities);
        }
        for (class_2338 p : toBlow) {
            level.method_8652(p, class_2246.field_10124.method_9564(), 3);
        }
    }
}
