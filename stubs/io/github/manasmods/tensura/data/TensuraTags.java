// Stand-in for Tensura's tag holders: the damage type tags.
package io.github.manasmods.tensura.data;

import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

public final class TensuraTags {
    private TensuraTags() {
    }

    public static final class DamageTypes {
        public static final class_6862<class_8110> IS_SPIRITUAL = tag("is_spiritual");
        public static final class_6862<class_8110> IS_MENTAL = tag("is_mental");

        private DamageTypes() {
        }

        private static class_6862<class_8110> tag(String path) {
            return class_6862.method_40092(class_7924.field_42534, class_2960.method_60655("tensura", path));
        }
    }
}
