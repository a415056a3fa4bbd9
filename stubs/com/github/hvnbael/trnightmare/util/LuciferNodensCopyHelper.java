// Stand-in for TRNightmare's LuciferNodensCopyHelper: copy holders and their copied skill modes, as a run or test sets them.
package com.github.hvnbael.trnightmare.util;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_2960;

public final class LuciferNodensCopyHelper {
    private static final Map<UUID, ManasSkillInstance> HOLDERS = new HashMap<>();
    // Per holder: copied skill id -> mode -> mastery.
    private static final Map<ManasSkillInstance, Map<class_2960, Map<Integer, Double>>> COPIES = new IdentityHashMap<>();
    private static final Map<ManasSkillInstance, Integer> CAPACITY = new IdentityHashMap<>();

    private LuciferNodensCopyHelper() {
    }

    /** Gives the entity a copy holder (null takes it away). */
    public static void setCanonicalCopyHolder(class_1309 entity, ManasSkillInstance holder) {
        if (holder == null) HOLDERS.remove(entity.method_5667());
        else HOLDERS.put(entity.method_5667(), holder);
    }

    public static Optional<ManasSkillInstance> getCanonicalCopyHolder(class_1309 entity) {
        return Optional.ofNullable(HOLDERS.get(entity.method_5667()));
    }

    /** The source's modes that the holder has not copied yet. */
    public static List<Integer> collectMissingCopyModes(ManasSkillInstance holder, class_1309 owner, ManasSkillInstance source) {
        Map<Integer, Double> have = copied(holder).getOrDefault(source.getSkillId(), Map.of());
        List<Integer> missing = new ArrayList<>();
        for (int mode = 0; mode < source.getModes(); mode++) {
            if (!have.containsKey(mode)) missing.add(mode);
        }
        return missing;
    }

    public static void ensureCopySlotCapacity(class_1309 owner, ManasSkillInstance holder, int extra) {
        CAPACITY.merge(holder, usedSlots(holder) + extra, Math::max);
    }

    /** Copies one mode; false when it is already there or no slot is free. */
    public static boolean forceLearnSubSkill(ManasSkillInstance holder, class_1309 owner, ManasSkill skill, int modeId, double mastery) {
        if (usedSlots(holder) >= CAPACITY.getOrDefault(holder, 0)) return false;
        Map<Integer, Double> modes = copied(holder).computeIfAbsent(skill.getRegistryName(), id -> new HashMap<>());
        return modes.putIfAbsent(modeId, mastery) == null;
    }

    /** What the holder has copied: skill id -> mode -> mastery. */
    public static Map<class_2960, Map<Integer, Double>> copied(ManasSkillInstance holder) {
        return COPIES.computeIfAbsent(holder, h -> new HashMap<>());
    }

    private static int usedSlots(ManasSkillInstance holder) {
        int used = 0;
        for (Map<Integer, Double> modes : copied(holder).values()) used += modes.size();
        return used;
    }
}
