// Stand-in for Minecraft's GuiGraphics (class_332): draws nothing, but keeps every string it was asked to draw and where.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final List<String> text = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();
    private final List<int[]> positions = new ArrayList<>();
    // The pose's translation: a container screen draws its labels from its own corner.
    private int originX;
    private int originY;

    // What was drawn, in order: the readable face of a screen.
    public List<String> drawnText() {
        return text;
    }

    // The colour each drawn string was given, in the same order as drawnText().
    public List<Integer> drawnColors() {
        return colors;
    }

    // Where each drawn string starts (x, y), in the same order as drawnText(): where a click lands on it.
    public List<int[]> drawnAt() {
        return positions;
    }

    void translate(int x, int y) {
        originX = x;
        originY = y;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_51452() {
    }

    public int method_51433(class_327 font, String value, int x, int y, int color, boolean shadow) {
        if (value != null && !value.isEmpty()) {
            text.add(value);
            colors.add(color);
            positions.add(new int[]{originX + x, originY + y});
        }
        return x + font.method_1727(value == null ? "" : value);
    }

    public int method_51439(class_327 font, class_2561 value, int x, int y, int color, boolean shadow) {
        return method_51433(font, value.getString(), x, y, color, shadow);
    }

    public int method_25303(class_327 font, String value, int x, int y, int color) {
        return method_51433(font, value, x, y, color, true);
    }

    public int method_27535(class_327 font, class_2561 value, int x, int y, int color) {
        return method_51439(font, value, x, y, color, true);
    }

    public int method_35720(class_327 font, class_5481 value, int x, int y, int color) {
        return method_51433(font, value.text(), x, y, color, true);
    }

    public void method_25300(class_327 font, String value, int centerX, int y, int color) {
        method_25303(font, value, centerX - font.method_1727(value) / 2, y, color);
    }

    public void method_27534(class_327 font, class_2561 value, int centerX, int y, int color) {
        method_25300(font, value.getString(), centerX, y, color);
    }

    public void method_51438(class_327 font, class_2561 value, int mouseX, int mouseY) {
        method_51439(font, value, mouseX, mouseY, 0xFFFFFF, true);
    }
}
