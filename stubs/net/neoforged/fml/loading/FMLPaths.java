// Stand-in for FML's paths: the config directory under the game directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private static Path gameDir = Path.of("").toAbsolutePath();

    /** The launcher points the paths at its game directory before mods start. */
    public static void loadAbsolutePaths(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    public Path get() {
        return gameDir.resolve("config");
    }
}
