// Stand-in for Fabric Loader's FabricLoader: loaded mods, config dir and environment, set by the host launcher.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import net.fabricmc.api.EnvType;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> mods = new HashSet<>();
    private Path configDir = Paths.get("config");
    private EnvType environment = EnvType.CLIENT;
    private boolean development;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }

    /** Mutable: the host adds the ids of the mods present in this run. */
    public Set<String> getLoadedMods() {
        return mods;
    }

    public Path getConfigDir() {
        return configDir;
    }

    public void setConfigDir(Path configDir) {
        this.configDir = configDir;
    }

    public EnvType getEnvironmentType() {
        return environment;
    }

    public void setEnvironmentType(EnvType environment) {
        this.environment = environment;
    }

    public boolean isDevelopmentEnvironment() {
        return development;
    }

    public void setDevelopmentEnvironment(boolean development) {
        this.development = development;
    }
}
