package com.dravovik.util;

import com.dravovik.config.CustomBarriersConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.TensuraAttributeRegister;

import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_6880;
import net.minecraft.server.MinecraftServer;

/**
 * Two player attributes fed by the configured skill bonuses.
 * <ul>
 *   <li><b>Barrier Boost</b> — barrier health multiplier.</li>
 *   <li><b>Barrier Cost</b> — barrier cost multiplier.</li>
 * </ul>
 */
public final class BarrierAttributes {

    public static class_6880<class_1320> BOOST;
    public static class_6880<class_1320> COST;

    private static final int SYNC_TICKS = 20;
    private static int tick;

    private BarrierAttributes() {
    }

    /** Registers the attributes. */
    public static void register() {
        BOOST = TensuraAttributeRegister.registerPlayerAttribute(
                "tensura", "barrier_boost", "tensura.attribute.barrier_boost",
                1.0D, 0.0D, 1024.0D, true, class_1320.class_9764.field_51885);
        COST = TensuraAttributeRegister.registerPlayerAttribute(
                "tensura", "barrier_cost", "tensura.attribute.barrier_cost",
                1.0D, 0.0D, 1024.0D, true, class_1320.class_9764.field_51887);
    }

    /** 1.0 = normal; 1.5 = barriers 50% stronger. */
    public static double boost(class_1309 entity) {
        return value(entity, BOOST);
    }

    /** 1.0 = normal; 0.5 = barriers cost half as much. */
    public static double cost(class_1309 entity) {
        return value(entity, COST);
    }

    private static double value(class_1309 entity, class_6880<class_1320> attribute) {
        if (entity == null || attribute == null) return 1.0D;
        if (entity instanceof class_3222 player) sync(player);
        class_1324 instance = entity.method_5996(attribute);
        // Negative totals are clamped so callers never scale by a negative factor.
        return instance == null ? 1.0D : Math.max(0.0D, instance.method_6194());
    }

    public static void onServerTick(MinecraftServer server) {
        // Every SYNC_TICKS (20) ticks all online players are resynced; value() also syncs on each
        // read.
        if (++tick % SYNC_TICKS != 0) return;
        for (class_3222 player : server.method_3760().method_14571()) sync(player);
    }

    /** Recomputes both attributes from the player's configured skills. */
    public static void sync(class_3222 player) {
        // Returns early until register() has run.
        if (BOOST == null || COST == null) return; // not registered yet

        class_1324 boost = player.method_5996(BOOST);
        class_1324 cost = player.method_5996(COST);
        if (boost == null || cost == null) return;

        double health = 0.0D;
        double discount = 0.0D;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);

        for (var entry : CustomBarriersConfig.get().skillBonuses.entrySet()) {
            CustomBarriersConfig.SkillBonus bonus = entry.getValue();
            // Keys are trimmed before parsing; keys that fail to parse are skipped.
            class_2960 skillId = class_2960.method_12829(entry.getKey().trim());
            if (bonus == null || skillId == null) continue;

            // Drop the per-skill modifiers; all bonuses now share one modifier.
            class_2960 legacy = legacyModifierId(skillId);
            // The old per-skill ids are removed for every configured skill, even ones the player
            // does not have.
            remove(boost, legacy);
            remove(cost, legacy);

            ManasSkillInstance instance = storage.getSkill(skillId).orElse(null);
            if (instance == null) continue;
            // A toggleable skill only counts while it is switched on.
            if (instance.canBeToggled(player) && !instance.isToggled()) continue;

            boolean mastered = instance.isMastered(player);
            health += mastered ? bonus.masteredHealthBonus : bonus.healthBonus;
            discount += mastered ? bonus.masteredCostReduction : bonus.costReduction;
        }

        // Health bonuses are summed and floored at 0.
        apply(boost, Math.max(0.0D, health));
        // The cost modifier is 1/(1+d) − 1, so a total discount of 1.0 gives −0.5 and it never
        // drops below −1.
        apply(cost, 1.0D / (1.0D + Math.max(0.0D, discount)) - 1.0D);
    }

    private static final class_2960 SKILL_BONUS = class_2960.method_60655("dravovik", "skill_bonus");

    private static void apply(class_1324 instance, double amount) {
        // Hold the base on the attribute's registered default.
        double base = instance.method_6198().comp_349().method_6169();
        // Resets any drift of the base value, so only SKILL_BONUS moves the result.
        if (instance.method_6201() != base) instance.method_6192(base);
        // Skip the write when unchanged: modifier churn fires attribute update events.
        class_1322 current = instance.method_6199(SKILL_BONUS);
        // This uses exact double equality; an unchanged recomputed sum skips the write.
        if (current != null && current.comp_2449() == amount) return;
        instance.method_61163(new class_1322(SKILL_BONUS, amount, class_1322.class_1323.field_6328));
    }

    /** The per-skill modifier id, removed during sync. */
    private static class_2960 legacyModifierId(class_2960 skill) {
        // The id has the form skill_bonus/<namespace>/<path> under the dravovik namespace.
        return class_2960.method_60655("dravovik", "skill_bonus/" + skill.method_12836() + "/" + skill.method_12832());
    }

    private static void remove(class_1324 instance, class_2960 id) {
        if (instance.method_6199(id) != null) instance.method_6200(id);
    }
}
