// Stand-in for Minecraft's player Inventory (class_1661): 36 main slots (0-8 hotbar) and the selected one.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_1661 implements class_1263 {
    /** player */
    public final class_1657 field_7546;
    /** selected hotbar slot */
    public int field_7545;
    /**
     * Holds only the 36 main slots, so the size is 36. The game's Inventory also has four armour
     * slots and an offhand slot, 41 in all.
     */
    private final List<class_1799> items = new ArrayList<>(Collections.nCopies(36, class_1799.field_8037));

    public class_1661(class_1657 player) {
        this.field_7546 = player;
    }

    public class_1799 method_7391() {
        return method_5438(field_7545);
    }

    public int method_5439() {
        return items.size();
    }

    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : class_1799.field_8037;
    }

    public void method_5447(int slot, class_1799 stack) {
        if (slot >= 0 && slot < items.size()) {
            items.set(slot, stack);
        }
    }

    public class_1799 method_5434(int slot, int count) {
        class_1799 stack = method_5438(slot);
        if (stack.method_7960() || count <= 0) {
            return class_1799.field_8037;
        }
        return stack.method_7971(count);
    }

    public class_1799 method_5441(int slot) {
        class_1799 stack = method_5438(slot);
        method_5447(slot, class_1799.field_8037);
        return stack;
    }

    public boolean method_5442() {
        return items.stream().allMatch(class_1799::method_7960);
    }

    /**
     * Does nothing here. The game's Inventory counts each change.
     */
    public void method_5431() {
    }

    public boolean method_5443(class_1657 player) {
        return player == field_7546;
    }

    public void method_5448() {
        Collections.fill(items, class_1799.field_8037);
    }
}
