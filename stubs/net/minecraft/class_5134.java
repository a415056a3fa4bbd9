// Stand-in for Minecraft's Attributes (class_5134): the game attributes the mod names, registered by id.
package net.minecraft;

public final class class_5134 {
    private class_5134() {
    }

    public static final class_6880<class_1320> field_23716 = register("max_health", 20.0, 1.0, 1024.0);
    public static final class_6880<class_1320> field_23718 = register("knockback_resistance", 0.0, 0.0, 1.0);
    public static final class_6880<class_1320> field_23719 = register("movement_speed", 0.7, 0.0, 1024.0);
    public static final class_6880<class_1320> field_23720 = register("flying_speed", 0.4, 0.0, 1024.0);
    public static final class_6880<class_1320> field_23721 = register("attack_damage", 2.0, 0.0, 2048.0);
    public static final class_6880<class_1320> field_23723 = register("attack_speed", 4.0, 0.0, 1024.0);
    public static final class_6880<class_1320> field_23724 = register("armor", 0.0, 0.0, 30.0);
    public static final class_6880<class_1320> field_23728 = register("jump_strength", 0.42, 0.0, 32.0);
    public static final class_6880<class_1320> field_47759 = register("entity_interaction_range", 3.0, 0.0, 64.0);
    public static final class_6880<class_1320> field_47760 = register("scale", 1.0, 0.0625, 16.0);

    static {
        // Looked up by id by the mod (the swim attribute).
        register("water_movement_efficiency", 0.0, 0.0, 1.0);
    }

    /**
     * Only the attributes named here are registered; Minecraft's Attributes has many more, such as
     * armor toughness, luck and gravity, which are absent from this registry.
     */
    private static class_6880<class_1320> register(String path, double def, double min, double max) {
        return class_7923.field_41190.register(class_2960.method_60655("minecraft", path),
                new class_1329("attribute.name." + path, def, min, max));
    }
}
