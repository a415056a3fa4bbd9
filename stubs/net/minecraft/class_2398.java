// Stand-in for Minecraft's ParticleTypes (class_2398): the game particles the mod sends, registered by id.
// Ids other than end_rod (named by the mod's config) are placeholders.
package net.minecraft;

/**
 * Each type here is a bare object with no codec or limiter-override flag, unlike the game's, so it
 * is known only by identity and registry id.
 */
public final class class_2398 {
    private class_2398() {
    }

    public static final class_2400 field_11207 = simple("end_rod");
    public static final class_2396<class_2388> field_11217 = register("block", new class_2396<>() { });
    public static final class_2396<class_2390> field_11212 = register("dust", new class_2396<>() { });
    public static final class_2400 field_11220 = simple("particle_11220");
    public static final class_2400 field_11221 = simple("particle_11221");
    public static final class_2400 field_11231 = simple("particle_11231");
    public static final class_2400 field_11236 = simple("particle_11236");
    public static final class_2400 field_11239 = simple("particle_11239");
    public static final class_2400 field_11240 = simple("particle_11240");
    public static final class_2400 field_17909 = simple("particle_17909");
    public static final class_2400 field_22246 = simple("particle_22246");
    public static final class_2400 field_23114 = simple("particle_23114");
    public static final class_2400 field_38002 = simple("particle_38002");
    public static final class_2400 field_38004 = simple("particle_38004");
    public static final class_2400 field_38908 = simple("particle_38908");

    private static class_2400 simple(String path) {
        return register(path, new class_2400());
    }

    private static <T extends class_2396<?>> T register(String path, T type) {
        class_7923.field_41180.register(class_2960.method_60655("minecraft", path), type);
        return type;
    }
}
