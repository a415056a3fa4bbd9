// Stand-in for Minecraft's MobEffects (class_1294): the game effects the mod names, registered by id.
package net.minecraft;

public final class class_1294 {
    private class_1294() {
    }

    public static final class_6880<class_1291> field_5910 = register("strength", class_4081.field_18271, 0xFFC700);
    public static final class_6880<class_1291> field_5919 = register("blindness", class_4081.field_18272, 0x1F1F23);

    private static class_6880<class_1291> register(String path, class_4081 category, int color) {
        return class_7923.field_41174.register(class_2960.method_60655("minecraft", path), new class_1291(category, color));
    }
}
