// Stand-in for Minecraft's Blocks (class_2246): the few vanilla blocks the mod and the level use.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10124 = new class_2248(air());
    public static final class_2248 field_10033 = new class_2248(class_4970.class_2251.method_9637().method_22488());

    private class_2246() {
    }

    private static class_4970.class_2251 air() {
        class_4970.class_2251 properties = class_4970.class_2251.method_9637();
        properties.air = true;
        return properties;
    }
}
