/*
 * Turns on the FTB Essentials teleport check once at startup, only when the config allows it and
 * the mod is loaded, and records success in a static flag that isActive reports. The hook is
 * installed inside a catch, so a missing or changed API only logs a warning and leaves the flag
 * false.
 */
package com.dravovik.compat;

import com.dravovik.DravoVik;
import com.dravovik.config.BarriersConfig;
import com.dravovik.platform.Platforms;

/**
 * Soft compatibility with FTB Essentials: when present, its teleports are checked against
 * spatial-lock barriers. {@link FtbEssentialsHooks} is only touched behind a load check.
 */
public final class FtbEssentialsCompat {

    public static final String MOD_ID = "ftbessentials";

    private static boolean active;

    private FtbEssentialsCompat() {
    }

    public static boolean isActive() {
        return active;
    }

    public static void register() {
        if (!BarriersConfig.get().ftbEssentialsCompat) {
            DravoVik.LOGGER.info("[DravoVik] FTB Essentials integration disabled by config");
            return;
        }
        // Returning before the try keeps FtbEssentialsHooks from being loaded when the mod is
        // absent.
        if (!Platforms.get().isModLoaded(MOD_ID)) return;

        try {
            FtbEssentialsHooks.install();
            // Set only after install returns, so a throwing install leaves isActive false.
            active = true;
            DravoVik.LOGGER.info("[DravoVik] FTB Essentials found - its teleports now honor spatial-lock barriers");
        } catch (Throwable failure) {
            DravoVik.LOGGER.warn(
                    "[DravoVik] FTB Essentials is installed but its teleport API could not be hooked - its teleports will NOT be checked against barriers ({})",
                    failure.toString());
        }
    }
}
