// Stand-in for NeoForge's living render events: Pre is posted before a living entity is drawn.
package net.neoforged.neoforge.client.event;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.neoforged.bus.api.Event;

/**
 * Holds only the entity and pose stack, while NeoForge's event also gives the renderer, partial
 * tick, buffers and light.
 */
public abstract class RenderLivingEvent<T extends class_1309, M> extends Event {
    private final T entity;
    private final class_4587 poseStack;

    protected RenderLivingEvent(T entity, class_4587 poseStack) {
        this.entity = entity;
        this.poseStack = poseStack;
    }

    public T getEntity() {
        return entity;
    }

    public class_4587 getPoseStack() {
        return poseStack;
    }

    public static class Pre<T extends class_1309, M> extends RenderLivingEvent<T, M> {
        public Pre(T entity, class_4587 poseStack) {
            super(entity, poseStack);
        }
    }
}
