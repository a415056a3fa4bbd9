// Stand-in for Minecraft's BlockEntity (class_2586): level, position, state, dirty flag and the save/load pair.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_2586 {
    private final class_2591<?> type;
    @Nullable
    protected class_1937 field_11863;
    protected final class_2338 field_11867;
    private class_2680 blockState;
    private boolean removed;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.type = type;
        this.field_11867 = pos.method_10062();
        this.blockState = state;
    }

    public class_2591<?> method_11017() {
        return type;
    }

    @Nullable
    public class_1937 method_10997() {
        return field_11863;
    }

    public void method_31662(class_1937 level) {
        this.field_11863 = level;
    }

    public class_2338 method_11016() {
        return field_11867;
    }

    public class_2680 method_11010() {
        return blockState;
    }

    // The level keeps the cached state in step with setBlock.
    public void method_31664(class_2680 state) {
        this.blockState = state;
    }

    // Nothing to mark in the stand-in world: block entities are saved whenever asked.
    public void method_5431() {
    }

    public void method_11012() {
        removed = true;
    }

    protected void method_11014(class_2487 tag, class_7225.class_7874 registries) {
    }

    protected void method_11007(class_2487 tag, class_7225.class_7874 registries) {
    }

    // The game's save of a block entity: its own fields plus its position.
    public class_2487 method_38244(class_7225.class_7874 registries) {
        class_2487 tag = new class_2487();
        method_11007(tag, registries);
        tag.method_10569("x", field_11867.method_10263());
        tag.method_10569("y", field_11867.method_10264());
        tag.method_10569("z", field_11867.method_10260());
        return tag;
    }

    public void method_58690(class_2487 tag, class_7225.class_7874 registries) {
        method_11014(tag, registries);
    }
}
