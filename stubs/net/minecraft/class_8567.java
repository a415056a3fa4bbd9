// Stand-in for Minecraft's LootParams (class_8567): the values a block's drops are worked out from.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class class_8567 {
    private class_8567() {
    }

    /**
     * Only gathers parameters, while Minecraft's Builder also builds the LootParams through
     * create.
     */
    public static class class_8568 {
        private final class_3218 level;
        private final Map<class_169<?>, Object> params = new HashMap<>();

        public class_8568(class_3218 level) {
            this.level = level;
        }

        public <T> class_8568 method_51874(class_169<T> param, T value) {
            params.put(param, value);
            return this;
        }

        public <T> class_8568 method_51877(class_169<T> param, @Nullable T value) {
            if (value == null) params.remove(param);
            else params.put(param, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        @Nullable
        public <T> T method_51876(class_169<T> param) {
            return (T) params.get(param);
        }
    }
}
