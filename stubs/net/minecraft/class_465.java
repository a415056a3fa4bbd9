// Stand-in for Minecraft's AbstractContainerScreen (class_465): a screen over a menu, with its image box and slots.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Mouse clicks fall to the plain screen here, so slots never take or move items and there is no
 * carried stack, unlike Minecraft's container screen.
 */
public abstract class class_465<T extends class_1703> extends class_437 {
    protected final T field_2797;
    protected int field_2792 = 176;
    protected int field_2779 = 166;
    protected int field_2776;
    protected int field_2800;
    protected int field_25267 = 8;
    protected int field_25268 = 6;
    protected int field_25269 = 8;
    protected int field_25270;
    protected final class_2561 field_29347;
    @Nullable
    protected class_1735 field_2787;

    protected class_465(T menu, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = menu;
        this.field_29347 = class_2561.method_43471("container.inventory");
        this.field_25270 = field_2779 - 94;
    }

    @Override
    protected void method_25426() {
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    protected abstract void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY);

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25420(graphics, mouseX, mouseY, partialTick);
        method_2389(graphics, partialTick, mouseX, mouseY);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        field_2787 = null;
        for (class_1735 slot : field_2797.field_7761) {
            if (!slot.method_7682()) continue;
            method_2385(graphics, slot);
            int sx = field_2776 + slot.field_7873;
            int sy = field_2800 + slot.field_7872;
            if (mouseX >= sx - 1 && mouseX < sx + 17 && mouseY >= sy - 1 && mouseY < sy + 17) field_2787 = slot;
        }
        graphics.translate(field_2776, field_2800);
        method_2388(graphics, mouseX, mouseY);
        graphics.translate(0, 0);
    }

    // Item icons are not drawn.
    protected void method_2385(class_332 graphics, class_1735 slot) {
    }

    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {
        graphics.method_51439(field_22793, field_22785, field_25267, field_25268, 0x404040, false);
        graphics.method_51439(field_22793, field_29347, field_25269, field_25270, 0x404040, false);
    }

    /**
     * Shows only the item's name; Minecraft draws the full tooltip lines, and only while nothing
     * is carried.
     */
    protected void method_2380(class_332 graphics, int mouseX, int mouseY) {
        if (field_2787 != null && field_2787.method_7681()) {
            graphics.method_51438(field_22793, field_2787.method_7677().method_7964(), mouseX, mouseY);
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        method_37432();
    }

    protected void method_37432() {
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
