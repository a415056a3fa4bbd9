// Stand-in for Minecraft's AttributeInstance (class_1324): a base value and modifiers by id.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Holds a base value and modifiers keyed by id, and calls the dirty callback on each change;
 * unlike the game, it keeps no separate permanent and transient modifiers.
 */
public class class_1324 {
    private final class_6880<class_1320> attribute;
    private final Map<class_2960, class_1322> modifiers = new LinkedHashMap<>();
    private final Consumer<class_1324> onDirty;
    private double baseValue;

    public class_1324(class_6880<class_1320> attribute, Consumer<class_1324> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.comp_349().method_6169();
    }

    /** getAttribute. */
    public class_6880<class_1320> method_6198() {
        return attribute;
    }

    /** getBaseValue. */
    public double method_6201() {
        return baseValue;
    }

    /** setBaseValue. */
    public void method_6192(double value) {
        if (value == baseValue) return;
        baseValue = value;
        onDirty.accept(this);
    }

    /** getModifier: null when absent. */
    public class_1322 method_6199(class_2960 id) {
        return modifiers.get(id);
    }

    public Collection<class_1322> getModifiers() {
        return modifiers.values();
    }

    /** addTransientModifier: an id already present is refused, as in the game. */
    public void method_26835(class_1322 modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        onDirty.accept(this);
    }

    /** addOrUpdateTransientModifier. */
    public void method_61163(class_1322 modifier) {
        modifiers.put(modifier.id(), modifier);
        onDirty.accept(this);
    }

    /** removeModifier(id). */
    public boolean method_6200(class_2960 id) {
        if (modifiers.remove(id) == null) return false;
        onDirty.accept(this);
        return true;
    }

    /** getValue: (base + adds), plus base-multiplied parts, then each total multiplier; clamped by the attribute. */
    public double method_6194() {
        // The value is recomputed on every call; the game caches it and recomputes only after a
        // change marks it dirty.
        double base = baseValue;
        for (class_1322 m : modifiers.values()) {
            if (m.operation() == class_1322.class_1323.field_6328) base += m.comp_2449();
        }
        double value = base;
        for (class_1322 m : modifiers.values()) {
            if (m.operation() == class_1322.class_1323.field_6330) value += base * m.comp_2449();
        }
        for (class_1322 m : modifiers.values()) {
            if (m.operation() == class_1322.class_1323.field_6331) value *= 1.0 + m.comp_2449();
        }
        return attribute.comp_349().sanitizeValue(value);
    }
}
