// Stand-in for Minecraft's Mob (class_1308): a living entity with a target.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_1308 extends class_1309 {
    @Nullable
    private class_1309 target;

    public class_1308(class_1299<? extends class_1308> type, class_1937 level) {
        super(type, level);
    }

    @Nullable
    public class_1309 method_5968() {
        return target;
    }

    public void method_5980(@Nullable class_1309 target) {
        this.target = target;
    }
}
