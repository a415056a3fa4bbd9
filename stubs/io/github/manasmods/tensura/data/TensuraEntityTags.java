// Stand-in for Tensura's entity type tags.
package io.github.manasmods.tensura.data;

import net.minecraft.class_1299;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

public final class TensuraEntityTags {
    public static final class_6862<class_1299<?>> NO_SKILL_PLUNDER = tag("no_skill_plunder");
    public static final class_6862<class_1299<?>> NO_EP_PLUNDER = tag("no_ep_plunder");

    private TensuraEntityTags() {
    }

    private static class_6862<class_1299<?>> tag(String path) {
        return class_6862.method_40092(class_7924.field_41266, class_2960.method_60655("tensura", path));
    }
}
