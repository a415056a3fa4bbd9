// Stand-in for Minecraft's Containers (class_1264): dropping items into the world.
package net.minecraft;

public final class class_1264 {
    private class_1264() {
    }

    public static void method_5449(class_1937 level, double x, double y, double z, class_1799 stack) {
        while (!stack.method_7960()) {
            class_1542 drop = new class_1542(level, x, y, z, stack.method_7971(stack.method_7914()));
            level.method_8649(drop);
        }
    }

    public static void method_5451(class_1937 level, class_2338 pos, class_1263 container) {
        for (int i = 0; i < container.method_5439(); i++) {
            method_5449(level, pos.method_10263(), pos.method_10264(), pos.method_10260(), container.method_5438(i));
        }
    }

    // Drops a container block's contents when it is replaced by another block.
    public static void method_54291(class_2680 state, class_2680 newState, class_1937 level, class_2338 pos) {
        if (state.method_27852(newState.method_26204())) return;
        if (level.method_8321(pos) instanceof class_1263 container) {
            method_5451(level, pos, container);
        }
    }
}
