// Stand-in for Fuji's BaseEventConsumer: a handler of one event class, ordered by its priorities.
package mod.fuji.core.event.consumer;

public abstract class BaseEventConsumer {
    private final Class<?> eventClass;
    private final int injectorPriority;
    private final int consumerPriority;

    protected BaseEventConsumer(Class<?> eventClass, int injectorPriority, int consumerPriority) {
        this.eventClass = eventClass;
        this.injectorPriority = injectorPriority;
        this.consumerPriority = consumerPriority;
    }

    public Class<?> getEventClass() {
        return eventClass;
    }

    public int getInjectorPriority() {
        return injectorPriority;
    }

    public int getConsumerPriority() {
        return consumerPriority;
    }

    public abstract void accept(Object event);
}
