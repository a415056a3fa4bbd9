// Stand-in for Architectury's DeferredRegister: entries queued by name, created and registered by register().
package dev.architectury.registry.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

/**
 * Queues suppliers under ids in the mod's namespace and creates them in order into the built-in
 * registry named by the key when register() runs.
 */
public final class DeferredRegister<T> {
    private final String modId;
    private final class_5321<? extends class_2378<T>> key;
    private final List<Entry<? extends T>> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(String modId, class_5321<? extends class_2378<T>> key) {
        this.modId = modId;
        this.key = key;
    }

    public static <T> DeferredRegister<T> create(String modId, class_5321<? extends class_2378<T>> key) {
        return new DeferredRegister<>(modId, key);
    }

    public <R extends T> RegistrySupplier<R> register(String name, Supplier<? extends R> supplier) {
        Entry<R> entry = new Entry<>(class_2960.method_60655(modId, name), supplier);
        entries.add(entry);
        // Entries added after register() are created at once.
        if (registered) entry.create(registry());
        return entry;
    }

    /** Creates every queued entry, in order, into the Minecraft registry named by the key. */
    public void register() {
        if (registered) throw new IllegalStateException("Already registered: " + key);
        registered = true;
        // On NeoForge, Architectury creates the entries at the loader's registration event; this
        // stub writes them into the built-in registry when register() is called.
        class_2378<T> registry = registry();
        for (Entry<? extends T> entry : entries) entry.create(registry);
    }

    @SuppressWarnings("unchecked")
    private class_2378<T> registry() {
        class_2378<T> registry = (class_2378<T>) class_7923.field_41167.method_10223(key.method_29177());
        if (registry == null) throw new IllegalStateException("No registry for " + key);
        return registry;
    }

    private static final class Entry<R> implements RegistrySupplier<R> {
        private final class_2960 id;
        private final Supplier<? extends R> supplier;
        private R value;

        Entry(class_2960 id, Supplier<? extends R> supplier) {
            this.id = id;
            this.supplier = supplier;
        }

        <T> void create(class_2378<T> registry) {
            R made = supplier.get();
            @SuppressWarnings("unchecked") T asEntry = (T) made;
            class_2378.method_10230(registry, id, asEntry);
            value = made;
        }

        @Override
        public R get() {
            if (value == null) throw new IllegalStateException("Registry entry not present yet: " + id);
            return value;
        }

        @Override
        public class_2960 getId() {
            return id;
        }

        @Override
        public boolean isPresent() {
            return value != null;
        }
    }
}
