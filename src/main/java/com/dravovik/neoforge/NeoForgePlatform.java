package com.dravovik.neoforge;

import com.dravovik.platform.Platform;

import java.nio.file.Path;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

/** NeoForge's answers to the loader-neutral {@link Platform} questions. */
public final class NeoForgePlatform implements Platform {

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public boolean isClient() {
        // The physical side: a client process hosting singleplayer still counts as a client.
        return FMLEnvironment.dist.isClient();
    }
}
