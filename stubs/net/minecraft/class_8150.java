// Stand-in for Minecraft's Interaction entity (class_8150): an invisible hit box sized by its saved data.
package net.minecraft;

public class class_8150 extends class_1297 {
    private float width = 1.0F;
    private float height = 1.0F;
    private boolean response;

    public class_8150(class_1299<?> type, class_1937 level) {
        super(type, level);
        refreshBox();
    }

    @Override
    public float method_17681() {
        return width;
    }

    @Override
    public float method_17682() {
        return height;
    }

    @Override
    protected void method_5652(class_2487 tag) {
        tag.method_10548("width", width);
        tag.method_10548("height", height);
        tag.method_10556("response", response);
    }

    @Override
    protected void method_5749(class_2487 tag) {
        // Missing width or height keys aren't skipped here, while Minecraft's Interaction keeps
        // its old size then.
        width = tag.method_10583("width");
        height = tag.method_10583("height");
        response = tag.method_10577("response");
        refreshBox();
    }
}
