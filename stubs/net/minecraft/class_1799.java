// Stand-in for Minecraft's ItemStack (class_1799): item, count and data components.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1792.AIR, 0);

    private final class_1792 item;
    private int count;
    /**
     * Holds only the components set on this stack. The game's stack also reports its item's
     * default components, so method_57824 here gives null where the game would give a default.
     */
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = item == null ? class_1792.AIR : item;
        this.count = count;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1792.AIR : item;
    }

    public boolean method_7960() {
        return this == field_8037 || item == class_1792.AIR || count <= 0;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public void method_7939(int value) {
        if (this != field_8037) count = value;
    }

    public void method_7933(int amount) {
        method_7939(count + amount);
    }

    public void method_7934(int amount) {
        method_7933(-amount);
    }

    public int method_7914() {
        return item.method_7882();
    }

    public void method_58408(int max) {
        if (!method_7960() && count > max) count = max;
    }

    public class_1799 method_7971(int amount) {
        int taken = Math.min(amount, method_7947());
        class_1799 part = method_46651(taken);
        method_7934(taken);
        return part;
    }

    public class_1799 method_7972() {
        return method_46651(method_7947());
    }

    public class_1799 method_46651(int newCount) {
        if (method_7960() || newCount <= 0) return field_8037;
        class_1799 copy = new class_1799(item, newCount);
        copy.components.putAll(components);
        return copy;
    }

    public boolean method_31574(class_1792 other) {
        return method_7909() == other;
    }

    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.method_7909() == b.method_7909() && (a.method_7960() && b.method_7960() || a.components.equals(b.components));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T method_57824(class_9331<? extends T> type) {
        return (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T method_57379(class_9331<? super T> type, @Nullable T value) {
        if (this == field_8037) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /**
     * Always the item's name here. The game's stack shows its custom name component first when one
     * is set.
     */
    public class_2561 method_7964() {
        return class_2561.method_43471(method_7909().method_7876());
    }

    // Item id, count and custom data, as ContainerHelper saves a slot.
    class_2487 saveTo(class_2487 tag) {
        tag.method_10582("id", String.valueOf(class_7923.field_41178.method_10221(item)));
        tag.method_10569("count", count);
        class_9279 data = method_57824(class_9334.field_49628);
        if (data != null) tag.method_10566("custom_data", data.method_57461());
        return tag;
    }

    static class_1799 parseFrom(class_2487 tag) {
        class_2960 id = class_2960.method_12829(tag.method_10558("id"));
        class_1792 item = id == null ? null : class_7923.field_41178.method_17966(id).orElse(null);
        if (item == null) return field_8037;
        class_1799 stack = new class_1799(item, Math.max(1, tag.method_10550("count")));
        if (tag.method_10545("custom_data")) {
            stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag.method_10562("custom_data")));
        }
        return stack;
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}
