// Stand-in for Architectury's Platform: whether this is a development run (set by the host launcher).
package dev.architectury.platform;

public final class Platform {
    private static boolean development;

    private Platform() {
    }

    public static boolean isDevelopmentEnvironment() {
        return development;
    }

    public static void setDevelopmentEnvironment(boolean value) {
        development = value;
    }

    /** The loader's config folder (ManasCore configs live here); the host sets it with the loader's. */
    private static java.nio.file.Path configFolder = java.nio.file.Paths.get("config");

    public static java.nio.file.Path getConfigFolder() {
        return configFolder;
    }

    public static void setConfigFolder(java.nio.file.Path folder) {
        configFolder = folder;
    }
}
