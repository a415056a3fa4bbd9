// Stand-in for Minecraft's KeyMapping (class_304): a named key binding bound to one key code.
package net.minecraft;

public class class_304 {
    private final String name;
    private int keyCode;
    private final String category;

    public class_304(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    public boolean method_1417(int keyCode, int scanCode) {
        return keyCode != -1 && this.keyCode == keyCode;
    }
}
