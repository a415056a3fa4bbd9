// Stand-in for Minecraft's Item (class_1792): rarity, crafting remainder and its name key.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_1792 {
    // The empty item; empty stacks and blocks without an item report it.
    static final class_1792 AIR = new class_1792(new class_1793());

    @Nullable
    private final class_1792 craftingRemainingItem;
    @Nullable
    private final class_1814 rarity;

    public class_1792(class_1793 properties) {
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.rarity = properties.rarity;
    }

    /**
     * Fixed at 64 here, whatever the properties. The game's Item takes its maximum stack size from
     * its properties, so it can be 16 or 1.
     */
    public int method_7882() {
        return 64;
    }

    public boolean method_7857() {
        return craftingRemainingItem != null;
    }

    @Nullable
    public class_1792 method_7858() {
        return craftingRemainingItem;
    }

    public String method_7876() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? "item.unregistered" : "item." + id.method_12836() + "." + id.method_12832();
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return this == AIR ? "minecraft:air" : id == null ? "unregistered_item" : id.toString();
    }

    public static class class_1793 {
        @Nullable
        class_1792 craftingRemainingItem;
        @Nullable
        class_1814 rarity;

        public class_1793 method_7896(class_1792 remainder) {
            craftingRemainingItem = remainder;
            return this;
        }

        public class_1793 method_7894(class_1814 value) {
            rarity = value;
            return this;
        }
    }
}
