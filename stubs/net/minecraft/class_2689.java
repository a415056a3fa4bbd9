// Stand-in for Minecraft's StateDefinition (class_2689): every combination of a block's property values.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class class_2689<O, S> {
    private final List<class_2680> states = new ArrayList<>();
    private final Map<Map<class_2754<?>, Enum<?>>, class_2680> byValues = new HashMap<>();

    @SuppressWarnings("unchecked")
    private class_2689(class_2248 block, List<class_2754<?>> properties) {
        List<Map<class_2754<?>, Enum<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (class_2754<?> property : properties) {
            List<Map<class_2754<?>, Enum<?>>> next = new ArrayList<>();
            for (Map<class_2754<?>, Enum<?>> combo : combos) {
                for (Enum<?> value : property.method_11898()) {
                    Map<class_2754<?>, Enum<?>> copy = new LinkedHashMap<>(combo);
                    copy.put(property, value);
                    next.add(copy);
                }
            }
            combos = next;
        }
        for (Map<class_2754<?>, Enum<?>> combo : combos) {
            class_2680 state = new class_2680(block, combo, (class_2689<class_2248, class_2680>) this);
            states.add(state);
            byValues.put(combo, state);
        }
    }

    @SuppressWarnings("unchecked")
    public S method_11664() {
        return (S) states.get(0);
    }

    class_2680 with(class_2680 state, class_2754<?> property, Enum<?> value) {
        Map<class_2754<?>, Enum<?>> key = new LinkedHashMap<>(state.values());
        key.put(property, value);
        return byValues.get(key);
    }

    public static final class class_2690<O, S> {
        private final class_2248 owner;
        private final List<class_2754<?>> properties = new ArrayList<>();

        class_2690(class_2248 owner) {
            this.owner = owner;
        }

        public class_2690<O, S> method_11667(class_2754<?>... added) {
            for (class_2754<?> property : added) {
                // A property added twice is kept once here, unlike the game's builder, which
                // throws on a duplicate property name.
                if (!properties.contains(property)) properties.add(property);
            }
            return this;
        }

        class_2689<O, S> build() {
            return new class_2689<>(owner, properties);
        }
    }
}
