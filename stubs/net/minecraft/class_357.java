// Stand-in for Minecraft's AbstractSliderButton (class_357): a 0..1 value set by clicks, drags and arrow keys.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    private void setFromMouse(double mouseX) {
        setValue((mouseX - (method_46426() + 4)) / (double) (field_22758 - 8));
    }

    private void setValue(double next) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, next));
        if (old != field_22753) method_25344();
        method_25346();
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        setFromMouse(mouseX);
    }

    @Override
    protected void method_25349(double mouseX, double mouseY, double dragX, double dragY) {
        setFromMouse(mouseX);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Arrow keys always step the value here; the game's slider first needs Enter or Space to
        // let them.
        if (keyCode == 263 || keyCode == 262) {
            setValue(field_22753 + (keyCode == 263 ? -1.0 : 1.0) / (field_22758 - 8));
            return true;
        }
        return false;
    }
}
