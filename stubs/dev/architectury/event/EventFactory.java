// Stand-in for Architectury's EventFactory: events whose invoker is a Proxy calling each listener in order.
package dev.architectury.event;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventFactory {
    private EventFactory() {
    }

    /** Every listener is called; nothing is returned. The empty varargs array carries T's class. */
    @SafeVarargs
    public static <T> Event<T> createLoop(T... typeGetter) {
        // Architectury throws IllegalStateException when this array is not empty; this stub
        // accepts any array and only reads its component type.
        return create(typeGetter.getClass().getComponentType(), (listeners, method, args) -> {
            for (Object listener : listeners) call(listener, method, args);
            return null;
        });
    }

    /** Listeners are asked in turn until one returns an interrupting EventResult. */
    @SafeVarargs
    public static <T> Event<T> createEventResult(T... typeGetter) {
        return create(typeGetter.getClass().getComponentType(), (listeners, method, args) -> {
            for (Object listener : listeners) {
                EventResult result = (EventResult) call(listener, method, args);
                // A listener returning null is passed over here; Architectury's own factory
                // requires a non-null result and throws.
                if (result != null && result.interruptsFurtherEvaluation()) return result;
            }
            return EventResult.pass();
        });
    }

    /** As createEventResult, for listeners returning a CompoundEventResult. */
    @SafeVarargs
    public static <T> Event<T> createCompoundEventResult(T... typeGetter) {
        return create(typeGetter.getClass().getComponentType(), (listeners, method, args) -> {
            for (Object listener : listeners) {
                CompoundEventResult<?> result = (CompoundEventResult<?>) call(listener, method, args);
                if (result != null && result.interruptsFurtherEvaluation()) return result;
            }
            return CompoundEventResult.pass();
        });
    }

    private interface Dispatch {
        Object run(List<Object> listeners, Method method, Object[] args) throws Throwable;
    }

    private static Object call(Object listener, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(listener, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Event<T> create(Class<?> type, Dispatch dispatch) {
        List<Object> listeners = new CopyOnWriteArrayList<>();
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> type.getName() + " invoker";
                };
            }
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            // Listener interfaces need not be public (a test's own, say).
            method.trySetAccessible();
            return dispatch.run(listeners, method, args);
        };
        T invoker = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
        return new Event<>() {
            @Override
            public T invoker() {
                return invoker;
            }

            @Override
            public void register(T listener) {
                listeners.add(listener);
            }

            @Override
            public void unregister(T listener) {
                listeners.remove(listener);
            }
        };
    }
}
