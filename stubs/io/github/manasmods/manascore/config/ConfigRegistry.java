// Stand-in for ManasCore's ConfigRegistry: registered configs by class, loaded (and written) on registration.
package io.github.manasmods.manascore.config;

import io.github.manasmods.manascore.config.api.ManasConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigRegistry {
    private static final Map<Class<?>, ManasConfig> CONFIGS = new ConcurrentHashMap<>();

    private ConfigRegistry() {
    }

    public static <T extends ManasConfig> T registerConfig(T config) {
        CONFIGS.put(config.getClass(), config);
        config.load();
        return config;
    }

    /** The registered instance; an unregistered config is created and registered on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends ManasConfig> T getConfig(Class<T> type) {
        ManasConfig config = CONFIGS.get(type);
        if (config == null) {
            try {
                config = registerConfig(type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Config not registered: " + type.getName(), e);
            }
        }
        return (T) config;
    }
}
