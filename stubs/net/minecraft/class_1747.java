// Stand-in for Minecraft's BlockItem (class_1747): an item that places its block.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 properties) {
        super(properties);
        this.block = block;
        // The game's BlockItem does not set this in its constructor.
        block.item = this;
    }

    public class_2248 method_7711() {
        return block;
    }

    @Override
    public String method_7876() {
        class_2960 id = class_7923.field_41175.method_10221(block);
        return id == null ? super.method_7876() : "block." + id.method_12836() + "." + id.method_12832();
    }
}
