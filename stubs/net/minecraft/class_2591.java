// Stand-in for Minecraft's BlockEntityType (class_2591): builds a kind of block entity.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public final class class_2591<T extends class_2586> {
    private final class_5559<? extends T> factory;

    private class_2591(class_5559<? extends T> factory) {
        this.factory = factory;
    }

    @Nullable
    public T method_11032(class_2338 pos, class_2680 state) {
        return factory.create(pos, state);
    }

    @FunctionalInterface
    public interface class_5559<T extends class_2586> {
        T create(class_2338 pos, class_2680 state);
    }

    public static final class class_2592<T extends class_2586> {
        private final class_5559<? extends T> factory;

        private class_2592(class_5559<? extends T> factory) {
            this.factory = factory;
        }

        /**
         * The blocks are ignored here, unlike the game, which keeps them as the blocks this type
         * is valid for.
         */
        public static <T extends class_2586> class_2592<T> method_20528(class_5559<? extends T> factory,
                                                                        class_2248... blocks) {
            return new class_2592<>(factory);
        }

        // The data-fixer type is unused here; the mod passes null.
        public class_2591<T> method_11034(Object dataType) {
            return new class_2591<>(factory);
        }
    }
}
