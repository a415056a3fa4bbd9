// Stand-in for Minecraft's DimensionDataStorage (class_26): a level's saved data, kept in the world's store.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_26 {
    static final class_7225.class_7874 REGISTRIES = new class_7225.class_7874() {
    };

    private final Map<String, class_18> cache = new LinkedHashMap<>();
    /** The world save: data name -> its last saved tag; outlives the server, so data survives a restart. */
    private final Map<String, class_2487> store;

    public class_26(Map<String, class_2487> store) {
        this.store = store;
    }

    /** computeIfAbsent: the cached data, else read from the store, else new. */
    public <T extends class_18> T method_17924(class_18.class_8645<T> factory, String name) {
        class_18 existing = cache.get(name);
        if (existing != null) {
            @SuppressWarnings("unchecked")
            T t = (T) existing;
            return t;
        }
        class_2487 saved = store.get(name);
        T data = saved != null ? factory.deserializer.apply(saved.copy(), REGISTRIES) : factory.constructor.get();
        cache.put(name, data);
        return data;
    }

    /** save: writes every dirty data into the store. */
    public void method_125() {
        for (Map.Entry<String, class_18> e : cache.entrySet()) {
            if (e.getValue().method_79()) {
                store.put(e.getKey(), e.getValue().method_75(new class_2487(), REGISTRIES));
                e.getValue().method_78(false);
            }
        }
    }
}
