// Stand-in for Minecraft's DamageTypes (class_8111): keys of the damage types the mod checks.
package net.minecraft;

/**
 * Only six damage type keys, while Minecraft's DamageTypes has one for each vanilla type, such as
 * fall.
 */
public final class class_8111 {
    private class_8111() {
    }

    public static final class_5321<class_8110> field_42320 = key("player_attack");
    public static final class_5321<class_8110> field_42319 = key("mob_attack");
    public static final class_5321<class_8110> field_42360 = key("mob_attack_no_aggro");
    public static final class_5321<class_8110> field_42359 = key("sting");
    public static final class_5321<class_8110> field_42347 = key("out_of_world");
    public static final class_5321<class_8110> field_44869 = key("generic_kill");

    private static class_5321<class_8110> key(String path) {
        return class_5321.method_29179(class_7924.field_42534, class_2960.method_60655("minecraft", path));
    }
}
