// Stand-in for Architectury's Event: listeners in registration order, called through invoker().
package dev.architectury.event;

public interface Event<T> {
    T invoker();

    void register(T listener);

    void unregister(T listener);
}
