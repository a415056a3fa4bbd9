// Stand-in for Tensura's sounds, registered by id into the sound registry.
package io.github.manasmods.tensura.registry.sound;

import java.util.function.Supplier;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

public final class TensuraSoundEvents {
    public static final Supplier<class_3414> BARRIER_BREAK = register("barrier_break");
    public static final Supplier<class_3414> CAST_LIGHT = register("cast_light");
    public static final Supplier<class_3414> CAST_DARK = register("cast_dark");
    public static final Supplier<class_3414> CAST_SPACE = register("cast_space");
    public static final Supplier<class_3414> GENERIC_CAST_FAIL = register("generic_cast_fail");

    private TensuraSoundEvents() {
    }

    private static Supplier<class_3414> register(String path) {
        class_2960 id = class_2960.method_60655("tensura", path);
        class_3414 sound = class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
        return () -> sound;
    }
}
