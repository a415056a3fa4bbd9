/*
 * Applies and removes attribute modifiers for entities standing in battlefield barriers. Every
 * tenth server tick it walks each level's non-fading barriers of battlefield types, then boosts
 * contained entities that are the owner or not matched by the type's filter. The static BOOSTED
 * set carries over between passes. Anyone in it but not covered this pass is stripped and dropped,
 * and restoreAll strips and clears everyone. Each pass is timed through BarrierPerf under the key
 * "battlefield".
 */
package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.util.BarrierPerf;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.server.MinecraftServer;

/**
 * Battlefield barriers: living entities inside that are the owner or not
 * matched by the type's filter get transient modifiers:
 * <ul>
 *   <li>a configured stat boost on several vanilla attributes;</li>
 *   <li>configured melee dodge, projectile dodge and dodge-negate chances;</li>
 *   <li>resistance degradation topped up to 1.0.</li>
 * </ul>
 * Recomputed every {@code CHECK_TICKS} ticks off a tracked set, so modifiers
 * are removed once an entity is no longer covered.
 */
public final class BattlefieldHandler {

    private BattlefieldHandler() {}

    /**
     * Static, so the ten-tick cadence is shared by all levels and persists across calls.
     */
    private static int tickCounter = 0;
    private static final int CHECK_TICKS = 10;

    /**
     * Each fixed id marks our modifiers, so they can be found and replaced or removed without
     * touching others. DODGE_ID is reused on three attributes, since ids are per attribute.
     */
    private static final class_2960 STAT_ID = class_2960.method_60655("dravovik", "battlefield_stats");
    private static final class_2960 DODGE_ID = class_2960.method_60655("dravovik", "battlefield_dodge");
    private static final class_2960 RESIST_ID = class_2960.method_60655("dravovik", "battlefield_resist");

    /**
     * The attributes that receive the stat boost. strip removes the boost from all of them.
     */
    @SuppressWarnings("unchecked")
    private static final class_6880<class_1320>[] INSPIRATION_STATS = new class_6880[] {
            class_5134.field_23721, class_5134.field_23723,
            class_5134.field_23718, class_5134.field_23716, class_5134.field_23719
    };

    /** Entities currently carrying our modifiers — the release pass walks only these. */
    private static final Set<UUID> BOOSTED = new HashSet<>();

    public static void onServerTick(MinecraftServer server) {
        long perfT0 = BarrierPerf.begin();
        try { perfTimedTick(server); } finally { BarrierPerf.end("battlefield", perfT0); }
    }

    private static void perfTimedTick(MinecraftServer server) {
        if (++tickCounter % CHECK_TICKS != 0) return;

        var base = CustomBarriersConfig.get().baseline;
        Set<UUID> boostedNow = new HashSet<>();
        for (class_3218 level : server.method_3738()) {
            for (Barrier barrier : BarrierManager.in(level)) {
                if (BarrierManager.isFading(barrier)) continue;
                BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
                if (type == null || !type.battlefield) continue;
                // Candidates come from BarrierPulseHandler, then are narrowed to those whose
                // position the barrier actually contains.
                for (class_1309 entity : BarrierPulseHandler.entitiesNear(level, barrier)) {
                    if (!barrier.contains(entity.method_19538())) continue;
                    // Owner always; others when the type's filter doesn't match them.
                    boolean ally = barrier.isOwner(entity.method_5667())
                            || !BarrierFilters.matches(barrier, type, entity);
                    // An entity inside several overlapping battlefields is applied once per pass.
                    if (ally && !boostedNow.contains(entity.method_5667())) {
                        apply(entity, base);
                        boostedNow.add(entity.method_5667());
                    }
                }
            }
        }

        // Released this pass: anyone boosted before but not covered now.
        for (UUID id : List.copyOf(BOOSTED)) {
            if (boostedNow.contains(id)) continue;
            class_1309 entity = resolve(server, id);
            // An entity not found in any level is dropped from tracking without being stripped.
            if (entity != null) strip(entity);
            BOOSTED.remove(id);
        }
        // Merged after the release loop so entities covered this pass are never stripped.
        BOOSTED.addAll(boostedNow);
    }

    private static void apply(class_1309 entity, CustomBarriersConfig.Baseline base) {
        // Negative configured values are clamped to zero here and for each dodge chance.
        double boost = Math.max(0, CustomBarriersConfig.get().uniques.battlefield.statBoost);
        for (class_6880<class_1320> stat : INSPIRATION_STATS) {
            addOrReplace(entity, stat, STAT_ID, boost, class_1322.class_1323.field_6330);
        }
        double dodge = Math.max(0, CustomBarriersConfig.get().uniques.battlefield.dodgeChance);
        addOrReplace(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_ID, dodge, class_1322.class_1323.field_6328);
        addOrReplace(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_ID, dodge, class_1322.class_1323.field_6328);
        addOrReplace(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, DODGE_ID, Math.max(0, CustomBarriersConfig.get().uniques.battlefield.dodgeNegateChance), class_1322.class_1323.field_6328);
        // Tops resistance degradation up to 1.0 with a modifier of our own.
        class_1324 resist = entity.method_5996(TensuraAttributes.RESISTANCE_DEGRADATION);
        if (resist != null) {
            var ours = resist.method_6199(RESIST_ID);
            // Takes the current value minus our own modifier. For example, a value of 0.7 that
            // includes our 0.2 leaves 0.5, so 0.5 is added back to reach 1.0. If the value without
            // ours is already 1.0 or more, ours is removed and nothing is added.
            double withoutOurs = resist.method_6194() - (ours == null ? 0 : ours.comp_2449());
            double missing = 1.0 - withoutOurs; // brings the value to 1.0
            if (ours != null) resist.method_6200(RESIST_ID);
            if (missing > 0) resist.method_26835(new class_1322(
                    RESIST_ID, missing, class_1322.class_1323.field_6328));
        }
    }

    /** Removes every battlefield modifier and clamps health above the restored maximum. */
    private static void strip(class_1309 entity) {
        for (class_6880<class_1320> stat : INSPIRATION_STATS) removeModifier(entity, stat, STAT_ID);
        removeModifier(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_ID);
        removeModifier(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_ID);
        removeModifier(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, DODGE_ID);
        removeModifier(entity, TensuraAttributes.RESISTANCE_DEGRADATION, RESIST_ID);
        // Lowering the boosted attributes can leave current health above the new maximum, so
        // health is clamped to it.
        if (entity.method_6032() > entity.method_6063()) {
            entity.method_6033(entity.method_6063());
        }
    }

    private static void addOrReplace(class_1309 entity, class_6880<class_1320> attribute,
                                     class_2960 id, double amount, class_1322.class_1323 op) {
        class_1324 instance = entity.method_5996(attribute);
        // Entities lacking the attribute are left alone.
        if (instance == null) return;
        var existing = instance.method_6199(id);
        // Skips re-adding an identical modifier on every ten-tick pass. A changed config amount
        // replaces the old one.
        if (existing != null && existing.comp_2449() == amount) return;
        if (existing != null) instance.method_6200(id);
        instance.method_26835(new class_1322(id, amount, op));
    }

    private static void removeModifier(class_1309 entity, class_6880<class_1320> attribute, class_2960 id) {
        class_1324 instance = entity.method_5996(attribute);
        if (instance != null && instance.method_6199(id) != null) instance.method_6200(id);
    }

    private static class_1309 resolve(MinecraftServer server, UUID id) {
        for (class_3218 level : server.method_3738()) {
            // Searches every level because the UUID may have moved between levels. The first
            // living match wins, and null means the entity is not loaded anywhere.
            if (level.method_14190(id) instanceof class_1309 living) return living;
        }
        return null;
    }

    /** Strips the modifiers from every tracked entity and clears the set. */
    public static void restoreAll(MinecraftServer server) {
        // Iterates a copy and clears afterwards, so no entry is dropped mid-loop.
        for (UUID id : List.copyOf(BOOSTED)) {
            class_1309 entity = resolve(server, id);
            if (entity != null) strip(entity);
        }
        BOOSTED.clear();
    }
}
