package com.dravovik.platform;

import java.nio.file.Path;

/**
 * Loader-neutral platform seams: everything that only queries the environment funnels
 * through this interface so common code never touches a loader API.
 *
 * <p>Implemented per loader and installed via {@link Platforms#set(Platform)}.
 */
public interface Platform {
    /** Whether a mod with the given id is present. */
    boolean isModLoaded(String modId);

    /** The loader's config directory. */
    Path configDir();

    /** Whether we're running on the client. */
    boolean isClient();

    /** Our own config directory: {@code <loader config>/dravovik}. */
    default Path modConfigDir() {
        // Resolved against configDir() on every call, so it follows whichever platform is
        // installed. The directory is not created here.
        return configDir().resolve("dravovik");
    }
}
