// Stand-in for Fabric API's Event: listeners called in registration order through invoker().
package net.fabricmc.fabric.api.event;

import dev.architectury.event.EventFactory;

public final class Event<T> {
    // The dispatch is the same proxy loop as the Architectury stand-in's.
    private final dev.architectury.event.Event<T> loop;

    private Event(dev.architectury.event.Event<T> loop) {
        this.loop = loop;
    }

    /** A loop event over T; call with no arguments, the empty array carries T's class. */
    @SafeVarargs
    public static <T> Event<T> create(T... typeGetter) {
        return new Event<>(EventFactory.createLoop(typeGetter));
    }

    public T invoker() {
        return loop.invoker();
    }

    public void register(T listener) {
        loop.register(listener);
    }
}
