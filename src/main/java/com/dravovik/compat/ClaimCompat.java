package com.dravovik.compat;

import com.dravovik.DravoVik;
import com.dravovik.config.BarriersConfig;
import com.dravovik.platform.Platforms;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Soft compatibility with land-claim mods (FTB Chunks, Open Parties and Claims): tells whether a
 * position lies in a claim the player does not belong to, so barriers there can be broken out of.
 */
public final class ClaimCompat {

    public static final String FTB_CHUNKS = "ftbchunks";
    public static final String OPEN_PAC = "openpartiesandclaims";

    /**
     * Both flags are set only in register() and only after the API probe succeeded; before that,
     * inForeignClaim always returns false.
     */
    private static boolean ftbChunks;
    private static boolean openPac;

    private ClaimCompat() {}

    public static boolean isActive() {
        return ftbChunks || openPac;
    }

    public static void register() {
        if (!BarriersConfig.get().claimCompat) {
            DravoVik.LOGGER.info("[DravoVik] Land-claim integration disabled by config");
            return;
        }
        // Each mod is probed on its own, so a broken API in one still leaves the other working.
        // Throwable is caught because missing classes fail as linkage errors, not exceptions.
        if (Platforms.get().isModLoaded(FTB_CHUNKS)) {
            try {
                FtbChunksHooks.available();
                ftbChunks = true;
            } catch (Throwable failure) {
                warn("FTB Chunks", failure);
            }
        }
        if (Platforms.get().isModLoaded(OPEN_PAC)) {
            try {
                OpenPacHooks.available();
                openPac = true;
            } catch (Throwable failure) {
                warn("Open Parties and Claims", failure);
            }
        }
        if (isActive()) {
            DravoVik.LOGGER.info(
                    "[DravoVik] Land claims found - barriers on foreign claimed ground can be broken out of");
        }
    }

    private static void warn(String name, Throwable failure) {
        DravoVik.LOGGER.warn(
                "[DravoVik] {} is installed but its claim API could not be read - barriers there will NOT grant the anti-trap escape ({})",
                name, failure.toString());
    }

    /** True when {@code pos} sits inside a claim of someone who is neither {@code player}'s team/party nor an ally. */
    public static boolean inForeignClaim(class_3218 level, class_2338 pos, class_3222 player) {
        // The flag is tested before the hook call, so FtbChunksHooks is never loaded when the mod
        // is absent or failed its probe.
        if (ftbChunks && FtbChunksHooks.isForeignClaim(level, pos, player)) return true;
        return openPac && OpenPacHooks.isForeignClaim(level, pos, player);
    }
}
