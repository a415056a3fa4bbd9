/*
 * Answers the loader-neutral Platform questions by asking the Fabric Loader singleton each time;
 * the class holds no state, so its methods can be called in any order.
 */
package com.dravovik.fabric;

import com.dravovik.platform.Platform;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

import java.nio.file.Path;

/** {@link Platform} answered by Fabric Loader. */
final class FabricPlatform implements Platform {
    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public boolean isClient() {
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
    }
}
