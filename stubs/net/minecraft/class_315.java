// Stand-in for Minecraft's client Options (class_315): the key bindings and the render distance the mod reads.
package net.minecraft;

public class class_315 {
    public final class_304 field_1871 = new class_304("key.pickItem", 69, "key.categories.gameplay");
    public final class_304 field_1869 = new class_304("key.drop", 81, "key.categories.gameplay");
    public final class_304 field_1831 = new class_304("key.swapOffhand", 70, "key.categories.inventory");
    public final class_304[] field_1852 = new class_304[9];
    private final class_7172<Integer> renderDistance = new class_7172<>(12);

    public class_315() {
        for (int i = 0; i < 9; i++) field_1852[i] = new class_304("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
    }

    public class_7172<Integer> method_42503() {
        return renderDistance;
    }
}
