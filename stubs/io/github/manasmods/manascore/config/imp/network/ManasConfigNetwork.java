// Stand-in for ManasCore's config sync: a @SyncToClient config's values, as TOML text, handed to the client side.
package io.github.manasmods.manascore.config.imp.network;

import com.electronwill.nightconfig.toml.TomlFormat;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ManasConfigNetwork {
    /** What the client side last received, per config class. */
    private static final Map<Class<?>, String> CLIENT_COPIES = new ConcurrentHashMap<>();

    private ManasConfigNetwork() {
    }

    public static void syncToClients(Class<? extends ManasConfig> type) {
        if (!type.isAnnotationPresent(SyncToClient.class)) return;
        ManasConfig config = ConfigRegistry.getConfig(type);
        if (config.getConfig() == null) return;
        CLIENT_COPIES.put(type, TomlFormat.instance().createWriter().writeToString(config.getConfig()));
    }

    public static String clientCopy(Class<? extends ManasConfig> type) {
        return CLIENT_COPIES.get(type);
    }
}
