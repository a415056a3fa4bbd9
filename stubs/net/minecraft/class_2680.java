// Stand-in for Minecraft's BlockState (class_2680): a block with one value per property.
package net.minecraft;

import java.util.Collections;
import java.util.Map;

public final class class_2680 {
    private final class_2248 block;
    private final Map<class_2754<?>, Enum<?>> values;
    private final class_2689<class_2248, class_2680> definition;

    class_2680(class_2248 block, Map<class_2754<?>, Enum<?>> values, class_2689<class_2248, class_2680> definition) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
        this.definition = definition;
    }

    Map<class_2754<?>, Enum<?>> values() {
        return values;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public boolean method_28498(class_2754<?> property) {
        return values.containsKey(property);
    }

    public <T extends Enum<T>> T method_11654(class_2754<T> property) {
        Enum<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("No property " + property.method_11899() + " on " + block);
        return property.method_11902().cast(value);
    }

    public <T extends Enum<T>> class_2680 method_11657(class_2754<T> property, T value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("No property " + property.method_11899() + " on " + block);
        }
        return definition.with(this, property, value);
    }

    // Anything but air counts as solid ground here.
    public boolean method_51366() {
        return !block.properties.air;
    }

    public boolean method_26215() {
        return block.properties.air;
    }

    public class_265 method_26220(class_1922 level, class_2338 pos) {
        return block.properties.air ? class_259.method_1073()
                : block.method_9530(this, level, pos, class_3726.method_16194());
    }

    // Suffocating: a solid block that also blocks sight (glass does not).
    public boolean method_26228(class_1922 level, class_2338 pos) {
        return !block.properties.air && block.properties.canOcclude;
    }

    /** useWithoutItem: the block's use with an empty hand. */
    public class_1269 method_55780(class_1937 level, class_1657 player, class_3965 hit) {
        return block.method_55766(this, level, hit.method_17777(), player, hit);
    }

    public class_3610 method_26227() {
        // Always the empty fluid state here, unlike the game, where a block such as water gives
        // its own fluid state.
        return class_3610.EMPTY;
    }

    @Override
    public String toString() {
        return block + values.toString();
    }
}
