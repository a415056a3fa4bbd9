// Stand-in for Minecraft's Window (class_1041): only its GUI-scaled size.
package net.minecraft;

public class class_1041 {
    private int guiScaledWidth;
    private int guiScaledHeight;

    /**
     * Sizes are set directly; Minecraft derives them from framebuffer size and scale.
     */
    public class_1041(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public int method_4486() {
        return guiScaledWidth;
    }

    public int method_4502() {
        return guiScaledHeight;
    }

    public void setGuiScaledSize(int width, int height) {
        guiScaledWidth = width;
        guiScaledHeight = height;
    }
}
