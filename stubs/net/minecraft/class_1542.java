// Stand-in for Minecraft's ItemEntity (class_1542): a dropped stack lying in the level.
package net.minecraft;

public class class_1542 extends class_1297 {
    private static final class_1299<class_1542> TYPE = new class_1299<>("item", null, 0.25F, 0.25F);

    private final class_1799 stack;

    public class_1542(class_1937 level, double x, double y, double z, class_1799 stack) {
        super(TYPE, level);
        this.stack = stack;
        method_5814(x, y, z);
    }

    public class_1799 method_6983() {
        return stack;
    }
}
