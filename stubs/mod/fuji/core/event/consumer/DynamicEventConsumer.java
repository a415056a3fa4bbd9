// Stand-in for Fuji's DynamicEventConsumer: an event consumer made from a plain Consumer.
package mod.fuji.core.event.consumer;

import java.util.function.Consumer;

public final class DynamicEventConsumer extends BaseEventConsumer {
    private final Consumer<Object> handler;

    private DynamicEventConsumer(Class<?> eventClass, int injectorPriority, int consumerPriority, Consumer<Object> handler) {
        super(eventClass, injectorPriority, consumerPriority);
        this.handler = handler;
    }

    @SuppressWarnings("unchecked")
    public static DynamicEventConsumer makeDynamic(Class<?> eventClass, int injectorPriority, int consumerPriority, Consumer<?> handler) {
        return new DynamicEventConsumer(eventClass, injectorPriority, consumerPriority, (Consumer<Object>) handler);
    }

    @Override
    public void accept(Object event) {
        handler.accept(event);
    }
}
