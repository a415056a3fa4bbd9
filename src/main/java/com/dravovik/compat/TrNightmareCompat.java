package com.dravovik.compat;

import com.dravovik.platform.Platforms;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;

import net.minecraft.class_1309;

/**
 * Soft compat with TRNightmare's copy-mode helpers; every entry point returns a neutral result
 * when the mod is absent or its API fails.
 */
public final class TrNightmareCompat {

    public static final String MOD_ID = "trnightmare";

    /**
     * Boxed so null means not yet probed; the first result, failure included, is cached and never
     * retried.
     */
    private static Boolean available;

    private TrNightmareCompat() {
    }

    private static boolean available() {
        if (available == null) {
            boolean loaded = false;
            try {
                // isModLoaded is checked first, so TrNightmareHooks is only loaded when the mod is
                // present.
                loaded = Platforms.get().isModLoaded(MOD_ID) && TrNightmareHooks.probe();
            } catch (Throwable ignored) {
                // the API is unreachable; every entry point falls back to its neutral result
            }
            available = loaded;
        }
        return available;
    }

    /** True when the entity carries a canonical copy holder. */
    public static boolean hasCopyHolder(class_1309 entity) {
        if (!available()) return false;
        // Each call is guarded again because a changed method can still fail at call time after
        // the probe passed.
        try {
            return TrNightmareHooks.hasCopyHolder(entity);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Mode ids the source holds that {@code owner}'s copy holder lacks; empty when TRN is absent,
     * the owner has no copy holder, or anything in the chain throws.
     */
    public static List<Integer> missingModes(class_1309 owner, ManasSkillInstance source) {
        // Both the absent-mod case and any failure give an empty list, never null.
        if (!available()) return List.of();
        try {
            return TrNightmareHooks.missingModes(owner, source);
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /** Copies one mode of {@code skill} into the owner's copy holder through TRN's copy API. */
    public static boolean copyMode(class_1309 owner, ManasSkill skill, int modeId, double mastery) {
        if (!available()) return false;
        try {
            return TrNightmareHooks.copyMode(owner, skill, modeId, mastery);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
