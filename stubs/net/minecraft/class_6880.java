// Stand-in for Minecraft's Holder (class_6880) and Holder.Reference (class_6883): a registered value and its key.
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
    /** value. */
    T comp_349();

    /** unwrapKey. */
    Optional<class_5321<T>> method_40230();

    /** is(id). */
    default boolean method_40226(class_2960 id) {
        return method_40230().map(k -> k.method_29177().equals(id)).orElse(false);
    }

    /** A holder with no registry key. */
    static <T> class_6880<T> direct(T value) {
        return new class_6880<>() {
            @Override
            public T comp_349() {
                return value;
            }

            @Override
            public Optional<class_5321<T>> method_40230() {
                return Optional.empty();
            }
        };
    }

    /**
     * Bound on construction and without tags; Minecraft's Holder.Reference can exist unbound,
     * throwing on value(), and carries tag bindings.
     */
    final class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;

        public class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T comp_349() {
            return value;
        }

        @Override
        public Optional<class_5321<T>> method_40230() {
            return Optional.of(key);
        }

        public class_5321<T> key() {
            return key;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
