// Stand-in for Fuji's EventManager: consumers per event class, run by injector then consumer priority.
package mod.fuji.core.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mod.fuji.core.event.consumer.BaseEventConsumer;

public final class EventManager {
    private static final Map<Class<?>, List<BaseEventConsumer>> CONSUMERS = new HashMap<>();

    private EventManager() {
    }

    public static void registerEventConsumer(Class<?> eventClass, BaseEventConsumer consumer) {
        List<BaseEventConsumer> list = CONSUMERS.computeIfAbsent(eventClass, c -> new ArrayList<>());
        list.add(consumer);
        list.sort(Comparator.comparingInt(BaseEventConsumer::getInjectorPriority)
                .thenComparingInt(BaseEventConsumer::getConsumerPriority));
    }

    /** Fires the event at every consumer of its class; returns it so the caller can read its outcome. */
    public static <E> E dispatch(E event) {
        for (BaseEventConsumer consumer : List.copyOf(CONSUMERS.getOrDefault(event.getClass(), List.of()))) {
            consumer.accept(event);
        }
        return event;
    }
}
