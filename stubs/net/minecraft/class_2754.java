// Stand-in for Minecraft's EnumProperty (class_2754): a named block-state property over an enum.
package net.minecraft;

import java.util.List;

public final class class_2754<T extends Enum<T>> {
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    private class_2754(String name, Class<T> type) {
        this.name = name;
        this.type = type;
        // No check for values sharing a serialized name, which the game's EnumProperty refuses.
        this.values = List.of(type.getEnumConstants());
    }

    public static <T extends Enum<T> & class_3542> class_2754<T> method_11850(String name, Class<T> type) {
        return new class_2754<>(name, type);
    }

    public String method_11899() {
        return name;
    }

    public Class<T> method_11902() {
        return type;
    }

    public List<T> method_11898() {
        return values;
    }

    @Override
    public String toString() {
        return name;
    }
}
