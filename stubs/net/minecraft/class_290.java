// Stand-in for Minecraft's DefaultVertexFormat (class_290): the vertex format the mod draws with.
package net.minecraft;

public final class class_290 {
    public static final class_293 field_1576 = new class_293("position_color");

    private class_290() {
    }
}
