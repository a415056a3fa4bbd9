// Stand-in for Minecraft's SoundEvents (class_3417): the game sounds the mod plays, registered by id.
// Ids of the sounds only played (never looked up) are placeholders.
package net.minecraft;

public final class class_3417 {
    private class_3417() {
    }

    public static final class_3414 field_14545 = register("sound_14545");
    public static final class_3414 field_14709 = register("sound_14709");
    public static final class_3414 field_14931 = register("sound_14931");
    public static final class_3414 field_14970 = register("sound_14970");
    public static final class_3414 field_15150 = register("sound_15150");
    public static final class_6880.class_6883<class_3414> field_15152 = registerHolder("sound_15152");
    public static final class_3414 field_15193 = register("sound_15193");
    public static final class_6880.class_6883<class_3414> field_23060 = registerHolder("sound_23060");
    public static final class_3414 field_26980 = register("sound_26980");
    public static final class_3414 field_37364 = register("sound_37364");
    public static final class_3414 field_38830 = register("sound_38830");

    static {
        // Sounds the mod's configs name by id.
        for (String id : new String[] {"block.amethyst_block.chime", "block.beacon.activate", "block.glass.break",
                "entity.item.break"}) {
            register(id);
        }
    }

    private static class_3414 register(String path) {
        return registerHolder(path).comp_349();
    }

    private static class_6880.class_6883<class_3414> registerHolder(String path) {
        class_2960 id = class_2960.method_60655("minecraft", path);
        return class_7923.field_41172.register(id, class_3414.method_47908(id));
    }
}
