// Stand-in for Minecraft's PathfinderMob (class_1314): a mob that walks on its own.
package net.minecraft;

public class class_1314 extends class_1308 {
    public class_1314(class_1299<? extends class_1314> type, class_1937 level) {
        super(type, level);
    }
}
