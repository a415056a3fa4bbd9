// Stand-in for Minecraft's Registry (class_2378): an id map of one kind of game object.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class class_2378<T> implements Iterable<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();

    public class_2378(class_5321<? extends class_2378<T>> key) {
        this.key = key;
    }

    /** register(registry, id, value). */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        registry.register(id, value);
        return value;
    }

    /** Adds a value under an id; an id is taken only once, as in the game. */
    public class_6880.class_6883<T> register(class_2960 id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key);
        class_6880.class_6883<T> holder = new class_6880.class_6883<>(class_5321.method_29179(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    /** get: null when absent. */
    public T method_10223(class_2960 id) {
        class_6880.class_6883<T> h = byId.get(id);
        return h == null ? null : h.comp_349();
    }

    /** getOptional. */
    public Optional<T> method_17966(class_2960 id) {
        return Optional.ofNullable(method_10223(id));
    }

    /** getHolder(id). */
    public Optional<class_6880.class_6883<T>> method_55841(class_2960 id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** getKey: null for an unregistered value. */
    public class_2960 method_10221(T value) {
        class_6880.class_6883<T> h = byValue.get(value);
        return h == null ? null : h.key().method_29177();
    }

    /** containsKey. */
    public boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }

    public Set<class_2960> keySet() {
        return byId.keySet();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().map(class_6880.class_6883::comp_349).iterator();
    }
}
