// Stand-in for FML's ModList: the ids of the mods loaded in this game.
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
        loaded.add("minecraft");
        loaded.add("neoforge");
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** The launcher adds each mod it loads; a test adds the compat mods it wants present. */
    public void add(String modId) {
        loaded.add(modId);
    }
}
