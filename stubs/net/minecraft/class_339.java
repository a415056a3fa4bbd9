// Stand-in for Minecraft's AbstractWidget (class_339): a box with a message that answers clicks when active and visible.
package net.minecraft;

public abstract class class_339 {
    private int x;
    private int y;
    protected int field_22758;
    protected int field_22759;
    private class_2561 message;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    public int method_25368() {
        return field_22758;
    }

    public int method_25364() {
        return field_22759;
    }

    public void method_25358(int width) {
        this.field_22758 = width;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public boolean method_25370() {
        return focused;
    }

    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    private boolean inside(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && inside(mouseX, mouseY);
    }

    protected boolean method_25351(int button) {
        return button == 0;
    }

    /**
     * The checks match Minecraft's mouseClicked, but this stub plays no click sound before the
     * click handler runs.
     */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (field_22763 && field_22764 && method_25351(button) && inside(mouseX, mouseY)) {
            method_25348(mouseX, mouseY);
            return true;
        }
        return false;
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (!method_25351(button)) return false;
        method_25357(mouseX, mouseY);
        return true;
    }

    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!method_25351(button)) return false;
        method_25349(mouseX, mouseY, dragX, dragY);
        return true;
    }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean method_25400(char codePoint, int modifiers) {
        return false;
    }

    public void method_25348(double mouseX, double mouseY) {
    }

    public void method_25357(double mouseX, double mouseY) {
    }

    protected void method_25349(double mouseX, double mouseY, double dragX, double dragY) {
    }

    /**
     * Unlike Minecraft's render, this neither records whether the mouse hovers over the widget nor
     * shows a tooltip; it only draws when visible.
     */
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (field_22764) method_48579(graphics, mouseX, mouseY, partialTick);
    }

    // Draws only the label text (kept by GuiGraphics so a screen can be read).
    protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        class_327 font = class_310.method_1551() == null ? new class_327() : class_310.method_1551().field_1772;
        graphics.method_27534(font, message, x + field_22758 / 2, y + (field_22759 - 8) / 2, field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }
}
