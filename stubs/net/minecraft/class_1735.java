// Stand-in for Minecraft's Slot (class_1735): one container slot shown in a menu.
package net.minecraft;

/**
 * Reads and writes one index of its container, marking the container changed on each write, and
 * sets no placement or pickup limits, as the game's base slot does.
 */
public class class_1735 {
    private final int slot;
    public final class_1263 field_7871;
    public int field_7874;
    public final int field_7873;
    public final int field_7872;

    public class_1735(class_1263 container, int slot, int x, int y) {
        this.field_7871 = container;
        this.slot = slot;
        this.field_7873 = x;
        this.field_7872 = y;
    }

    public int method_34266() {
        return slot;
    }

    public boolean method_7680(class_1799 stack) {
        return true;
    }

    public boolean method_7674(class_1657 player) {
        return true;
    }

    public boolean method_7682() {
        return true;
    }

    public class_1799 method_7677() {
        return field_7871.method_5438(slot);
    }

    public boolean method_7681() {
        return !method_7677().method_7960();
    }

    public void method_53512(class_1799 stack) {
        method_7673(stack);
    }

    public void method_7673(class_1799 stack) {
        field_7871.method_5447(slot, stack);
        method_7668();
    }

    public void method_7668() {
        field_7871.method_5431();
    }

    public int method_7675() {
        return field_7871.method_5444();
    }

    public int method_7676(class_1799 stack) {
        return Math.min(method_7675(), stack.method_7914());
    }

    public void method_7667(class_1657 player, class_1799 stack) {
        method_7668();
    }
}
