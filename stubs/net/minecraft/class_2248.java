// Stand-in for Minecraft's Block (class_2248): state definition, default state, its item, shape helpers.
package net.minecraft;

import com.mojang.serialization.MapCodec;
import java.util.function.Function;
import org.jetbrains.annotations.Nullable;

public class class_2248 extends class_4970 {
    protected final class_2689<class_2248, class_2680> field_10647;
    private class_2680 defaultState;
    class_1792 item = class_1792.AIR;

    public class_2248(class_4970.class_2251 properties) {
        super(properties);
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        method_9515(builder);
        field_10647 = builder.build();
        defaultState = field_10647.method_11664();
    }

    /**
     * The factory is ignored here, and the codec that comes back knows nothing of the block. The
     * game's simpleCodec builds a working codec from the block properties and the factory.
     */
    public static <B extends class_2248> MapCodec<B> method_54094(Function<class_4970.class_2251, B> factory) {
        return new MapCodec<>() {
        };
    }

    // Pixel coordinates (0-16) to a block-unit box.
    public static class_265 method_9541(double x1, double y1, double z1, double x2, double y2, double z2) {
        return class_259.method_1081(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
    }

    protected final void method_9590(class_2680 state) {
        defaultState = state;
    }

    public final class_2680 method_9564() {
        return defaultState;
    }

    public class_1792 method_8389() {
        return item;
    }

    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 placer,
                            class_1799 stack) {
    }
}
