package com.dravovik.compat;

import com.github.hvnbael.trnightmare.util.LuciferNodensCopyHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;

import net.minecraft.class_1309;

/**
 * Isolated TRNightmare calls: keeping them out of {@link TrNightmareCompat} keeps every TRN
 * linkage inside this class's load, so a break degrades to the neutral fallback instead of
 * failing the caller. Load it only behind the mod-loaded gate.
 */
final class TrNightmareHooks {

    private TrNightmareHooks() {
    }

    /** Forces loading of the helper class — any break throws here. */
    static boolean probe() {
        // The class literal loads the helper; the comparison is always true, so a missing class
        // shows up as a thrown error, not false.
        return LuciferNodensCopyHelper.class != null;
    }

    static boolean hasCopyHolder(class_1309 entity) {
        return LuciferNodensCopyHelper.getCanonicalCopyHolder(entity).isPresent();
    }

    static List<Integer> missingModes(class_1309 owner, ManasSkillInstance source) {
        ManasSkillInstance holder = LuciferNodensCopyHelper
                .getCanonicalCopyHolder(owner).orElse(null);
        // An owner without a copy holder has nothing missing.
        if (holder == null) return List.of();
        return LuciferNodensCopyHelper
                .collectMissingCopyModes(holder, owner, source);
    }

    static boolean copyMode(class_1309 owner, ManasSkill skill, int modeId, double mastery) {
        ManasSkillInstance holder = LuciferNodensCopyHelper
                .getCanonicalCopyHolder(owner).orElse(null);
        // No copy holder means nowhere to copy into, so report false.
        if (holder == null) return false;
        // Makes room for one more copy before learning, so the learn call has a free slot.
        LuciferNodensCopyHelper.ensureCopySlotCapacity(owner, holder, 1);
        return LuciferNodensCopyHelper.forceLearnSubSkill(holder, owner, skill, modeId, mastery);
    }
}
