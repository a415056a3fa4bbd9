// Stand-in for Minecraft's BlockEntityRendererProvider (class_5614): builds a block-entity renderer from a context.
package net.minecraft;

@FunctionalInterface
public interface class_5614<T extends class_2586> {
    class_827<T> create(class_5615 context);

    final class class_5615 {
    }
}
