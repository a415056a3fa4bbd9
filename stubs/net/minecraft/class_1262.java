// Stand-in for Minecraft's ContainerHelper (class_1262): slot removal and saving item lists to NBT.
package net.minecraft;

import java.util.List;

public final class class_1262 {
    private class_1262() {
    }

    public static class_1799 method_5430(List<class_1799> items, int slot, int amount) {
        if (slot < 0 || slot >= items.size() || items.get(slot).method_7960() || amount <= 0) return class_1799.field_8037;
        return items.get(slot).method_7971(amount);
    }

    public static class_1799 method_5428(List<class_1799> items, int slot) {
        if (slot < 0 || slot >= items.size()) return class_1799.field_8037;
        return items.set(slot, class_1799.field_8037);
    }

    // Saves the non-empty slots as an "Items" list of {Slot, id, count, ...}.
    public static class_2487 method_5426(class_2487 tag, class_2371<class_1799> items, class_7225.class_7874 registries) {
        class_2499 list = new class_2499();
        for (int i = 0; i < items.size(); i++) {
            class_1799 stack = items.get(i);
            if (stack.method_7960()) continue;
            class_2487 entry = stack.saveTo(new class_2487());
            // Written as an int here, while Minecraft stores Slot as a byte.
            entry.method_10569("Slot", i);
            list.add(entry);
        }
        // Minecraft's three-argument save writes Items even when the list is empty; this stub
        // leaves it out.
        if (!list.isEmpty()) tag.method_10566("Items", list);
        return tag;
    }

    public static void method_5429(class_2487 tag, class_2371<class_1799> items, class_7225.class_7874 registries) {
        class_2499 list = tag.method_10554("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 entry = list.method_10602(i);
            int slot = entry.method_10550("Slot");
            if (slot >= 0 && slot < items.size()) items.set(slot, class_1799.parseFrom(entry));
        }
    }
}
