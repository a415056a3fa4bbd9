// Stand-in for Minecraft's Screen (class_437): widgets, focus, and the key and mouse calls a screen gets.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public abstract class class_437 {
    private static boolean shiftDown;

    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    @Nullable
    protected class_310 field_22787;
    protected class_327 field_22793;
    private final List<class_339> widgets = new ArrayList<>();
    @Nullable
    private class_339 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    public final void method_25423(class_310 minecraft, int width, int height) {
        field_22787 = minecraft;
        field_22793 = minecraft.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_41843();
    }

    protected void method_25426() {
    }

    protected void method_41843() {
        widgets.clear();
        focused = null;
        method_25426();
    }

    protected <T extends class_339> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void method_48265(class_339 widget) {
        method_25395(widget);
    }

    public List<class_339> method_25396() {
        return widgets;
    }

    public void method_25395(@Nullable class_339 widget) {
        if (focused != null) focused.method_25365(false);
        focused = widget;
        if (widget != null) widget.method_25365(true);
    }

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_25420(graphics, mouseX, mouseY, partialTick);
        for (class_339 widget : List.copyOf(widgets)) widget.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws nothing; Minecraft's Screen paints a background in this call, so a screen that relies
     * on it here gets none.
     */
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void method_25393() {
    }

    /**
     * Only Escape and the focused widget see a key; Minecraft's Screen also moves focus with Tab
     * and the arrow keys, which do nothing here.
     */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    public boolean method_25400(char codePoint, int modifiers) {
        return focused != null && focused.method_25400(codePoint, modifiers);
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_339 widget : List.copyOf(widgets)) {
            if (widget.method_25402(mouseX, mouseY, button)) {
                method_25395(widget);
                if (button == 0) dragging = true;
                return true;
            }
        }
        method_25395(null);
        return false;
    }

    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0
                && focused.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.method_25406(mouseX, mouseY, button);
        }
        for (class_339 widget : List.copyOf(widgets)) {
            if (widget.method_25405(mouseX, mouseY) && widget.method_25406(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (class_339 widget : List.copyOf(widgets)) {
            if (widget.method_25405(mouseX, mouseY) && widget.method_25401(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(null);
    }

    public void method_25432() {
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25422() {
        return true;
    }

    public static boolean method_25442() {
        return shiftDown;
    }

    // The stand-in has no keyboard to poll; the host or a test says whether shift is held.
    public static void setShiftDown(boolean down) {
        shiftDown = down;
    }
}
