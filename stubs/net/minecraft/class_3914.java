// Stand-in for Minecraft's ContainerLevelAccess (class_3914): a menu's level and position, if it has one.
package net.minecraft;

import java.util.Optional;
import java.util.function.BiFunction;

public interface class_3914 {
    class_3914 field_17304 = new class_3914() {
        @Override
        public <T> Optional<T> method_17395(BiFunction<class_1937, class_2338, T> function) {
            return Optional.empty();
        }
    };

    static class_3914 method_17392(class_1937 level, class_2338 pos) {
        return new class_3914() {
            @Override
            public <T> Optional<T> method_17395(BiFunction<class_1937, class_2338, T> function) {
                return Optional.ofNullable(function.apply(level, pos));
            }
        };
    }

    <T> Optional<T> method_17395(BiFunction<class_1937, class_2338, T> function);

    default <T> T method_17396(BiFunction<class_1937, class_2338, T> function, T fallback) {
        return method_17395(function).orElse(fallback);
    }
}
