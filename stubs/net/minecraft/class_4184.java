// Stand-in for Minecraft's Camera (class_4184): where the view is.
package net.minecraft;

public class class_4184 {
    private class_243 position = class_243.field_1353;

    public class_243 method_19326() {
        return position;
    }

    public void method_19327(class_243 position) {
        this.position = position;
    }
}
