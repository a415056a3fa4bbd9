// Stand-in for Minecraft's DamageTypeTags (class_8103): the damage tags the mod checks, with their members.
package net.minecraft;

import java.util.Map;
import java.util.Set;

public final class class_8103 {
    private class_8103() {
    }

    public static final class_6862<class_8110> field_42242 = tag("bypasses_invulnerability");
    public static final class_6862<class_8110> field_42246 = tag("is_fire");

    // Tag contents (the game loads them from data): damage type ids per tag.
    private static final Map<class_6862<class_8110>, Set<String>> MEMBERS = Map.of(
            field_42242, Set.of("out_of_world", "generic_kill"),
            field_42246, Set.of("in_fire", "campfire", "on_fire", "lava", "hot_floor", "unattributed_fireball",
                    "fireball"));

    /** Whether a damage type is in a tag; DamageSource.is(tag) answers from this. */
    public static boolean contains(class_6862<class_8110> tag, class_5321<class_8110> type) {
        Set<String> ids = MEMBERS.get(tag);
        return ids != null && type.method_29177().method_12836().equals("minecraft")
                && ids.contains(type.method_29177().method_12832());
    }

    private static class_6862<class_8110> tag(String path) {
        return class_6862.method_40092(class_7924.field_42534, class_2960.method_60655("minecraft", path));
    }
}
