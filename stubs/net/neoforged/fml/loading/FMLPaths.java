// Stand-in for FML's paths: the config directory the launcher gives.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private static Path configDir = Path.of("config").toAbsolutePath();

    /** The launcher (host.Game) points the paths at its config directory before mods start, as on Fabric. */
    public static void loadAbsolutePaths(Path dir) {
        configDir = dir.toAbsolutePath();
    }

    public Path get() {
        return configDir;
    }
}
