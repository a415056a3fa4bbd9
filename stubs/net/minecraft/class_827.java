// Stand-in for Minecraft's BlockEntityRenderer (class_827): draws one block entity.
package net.minecraft;

public interface class_827<T extends class_2586> {
    void method_3569(T blockEntity, float partialTick, class_4587 poseStack, class_4597 buffers, int light, int overlay);

    default boolean method_3563(T blockEntity) {
        return false;
    }
}
