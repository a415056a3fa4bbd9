// Stand-in for Minecraft's BuiltInRegistries (class_7923): the game's registries as id maps.
package net.minecraft;

public final class class_7923 {
    private class_7923() {
    }

    /** The registry of registries, by registry id (DeferredRegister finds its target here). */
    public static final class_2378<class_2378<?>> field_41167 =
            new class_2378<>(class_5321.method_29180(class_2960.method_60655("minecraft", "root")));

    public static final class_2378<class_3414> field_41172 = create(class_7924.field_41225);
    public static final class_2378<class_1291> field_41174 = create(class_7924.field_41208);
    public static final class_2378<class_1299<?>> field_41177 = create(class_7924.field_41266);
    public static final class_2378<class_1792> field_41178 = create(class_7924.field_41197);
    public static final class_2378<class_2248> field_41175 = create(class_7924.field_41254);
    public static final class_2378<class_2591<?>> field_41181 = create(class_7924.field_41255);
    public static final class_2378<class_3917<?>> field_41187 = create(class_7924.field_41207);
    public static final class_2378<class_1761> field_44687 = create(class_7924.field_44688);
    public static final class_2378<class_2396<?>> field_41180 = create(class_7924.field_41210);
    public static final class_2378<class_1320> field_41190 = create(class_7924.field_41251);

    static {
        // Load the game's own entries so lookups by id find them before anything else touches them.
        Object[] vanilla = {class_3417.field_14545, class_1294.field_5910, class_2398.field_11207, class_5134.field_23716};
    }

    private static <T> class_2378<T> create(class_5321<class_2378<T>> key) {
        class_2378<T> registry = new class_2378<>(key);
        field_41167.register(key.method_29177(), registry);
        return registry;
    }
}
