// Stand-in for FML's paths: the game and config directories under the game root.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path root = Path.of("").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** The launcher points the paths at its game directory before mods start. */
    public static void loadAbsolutePaths(Path gameDir) {
        root = gameDir.toAbsolutePath();
    }

    public Path get() {
        return relative.isEmpty() ? root : root.resolve(relative);
    }
}
