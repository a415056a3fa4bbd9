// Stand-in for Minecraft's ResourceKey (class_5321): a registry key plus an id.
package net.minecraft;

public final class class_5321<T> {
    private final class_2960 registry;
    private final class_2960 location;

    private class_5321(class_2960 registry, class_2960 location) {
        this.registry = registry;
        this.location = location;
    }

    /** create(registryKey, id). */
    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registryKey, class_2960 id) {
        return new class_5321<>(registryKey.location, id);
    }

    /** createRegistryKey: the key naming a registry itself. */
    public static <T> class_5321<class_2378<T>> method_29180(class_2960 id) {
        return new class_5321<>(class_2960.method_60655("minecraft", "root"), id);
    }

    /** location. */
    public class_2960 method_29177() {
        return location;
    }

    public class_2960 registry() {
        return registry;
    }

    @Override
    public boolean equals(Object o) {
        // Keys are compared by value here; Minecraft interns every ResourceKey, so equal keys are
        // the same object there.
        return o instanceof class_5321<?> k && k.registry.equals(registry) && k.location.equals(location);
    }

    @Override
    public int hashCode() {
        return 31 * registry.hashCode() + location.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
