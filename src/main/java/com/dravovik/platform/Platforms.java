package com.dravovik.platform;

import java.nio.file.Path;

/** Holder for the active {@link Platform}. */
public final class Platforms {
    private Platforms() {}

    private static volatile Platform current;

    /**
     * Passing null puts get() back on FALLBACK.
     */
    public static void set(Platform platform) { current = platform; }

    public static Platform get() {
        Platform p = current;
        // Never returns null. Before set() runs, callers get FALLBACK.
        return p != null ? p : FALLBACK;
    }

    // Used when nothing has been installed yet: reports no mods present, not the client,
    // and a relative "config" directory.
    private static final Platform FALLBACK = new Platform() {
        @Override public boolean isModLoaded(String modId) { return false; }
        @Override public Path configDir() { return Path.of("config"); }
        @Override public boolean isClient() { return false; }
    };
}
