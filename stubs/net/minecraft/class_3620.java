// Stand-in for Minecraft's MapColor (class_3620): the map colours the anchors use.
package net.minecraft;

public final class class_3620 {
    public static final class_3620 field_16026 = new class_3620();
    public static final class_3620 field_16014 = new class_3620();

    private class_3620() {
    }
}
