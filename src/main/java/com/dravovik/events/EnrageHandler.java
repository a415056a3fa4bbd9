/*
 * Runs every server tick and counts ticks. On ticks that land on the gather or spread interval, it
 * walks each non-fading, enrage-enabled barrier in every level the server iterates, but only where
 * the owner can be found in that level and stands inside the barrier. Below the ownerMaxLevel
 * ceiling (clamped to at least 1), a successful enemy roll raises the owner one Rampage level. At
 * the ceiling, the owner instead pushes Rampage onto the other contained occupants. The two
 * intervals are tested independently, so a tick may fire one, both or neither. The static
 * tickCounter is shared by all barriers.
 */
package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.util.BarrierPerf;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_6880;
import net.minecraft.server.MinecraftServer;

/**
 * Enrage: while the owner stands inside the barrier, enemies inside may raise
 * the owner's Rampage level each interval, up to {@code ownerMaxLevel}.
 *
 * <p>Once the owner is at that ceiling, Rampage is instead spread level by
 * level to the contained occupants, up to {@code inflictMaxLevel}.
 */
public final class EnrageHandler {
    private EnrageHandler() {
    }

    /**
     * A single counter for all levels and barriers; both intervals are taken modulo it, so
     * changing an interval shifts the next firing rather than restarting the count.
     */
    private static int tickCounter = 0;

    public static void onServerTick(MinecraftServer server) {
        long perfT0 = BarrierPerf.begin();
        try {
            perfTimedTick(server);
        } finally {
            // Recorded in finally so the "enrage" timing sample is closed even if the tick throws.
            BarrierPerf.end("enrage", perfT0);
        }
    }

    private static void perfTimedTick(MinecraftServer server) {
        CustomBarriersConfig.Baseline base = CustomBarriersConfig.get().baseline;
        tickCounter++;
        // If ticks(intervalSeconds) returns 40, gatherNow is true on ticks 40, 80, 120 and so on,
        // whatever spreadNow's interval is.
        boolean gatherNow = tickCounter % UniqueFieldSupport.ticks(CustomBarriersConfig.get().uniques.enrage.intervalSeconds) == 0;
        boolean spreadNow = tickCounter % UniqueFieldSupport.ticks(CustomBarriersConfig.get().uniques.enrage.inflictIntervalSeconds) == 0;
        // Skips the whole level and barrier scan on ticks where neither phase fires.
        if (!gatherNow && !spreadNow) {
            return;
        }
        for (class_3218 level : server.method_3738()) {
            for (Barrier barrier : BarrierManager.in(level)) {
                if (BarrierManager.isFading(barrier)) {
                    continue;
                }
                BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
                if (type == null || !type.enrage) {
                    continue;
                }
                class_1309 owner = UniqueFieldSupport.ownerIn(level, barrier);
                // No owner present, or an owner outside the bounds, means no gathering and no
                // spreading for this barrier.
                if (owner == null || !barrier.contains(owner.method_19538())) {
                    continue;
                }
                List<class_1309> inside = UniqueFieldSupport.occupants(level, barrier);
                // At the ceiling the owner spreads Rampage; below it the owner gathers levels.
                if (ownerLevel(owner) >= Math.max(1, CustomBarriersConfig.get().uniques.enrage.ownerMaxLevel)) {
                    if (spreadNow) {
                        spread(level, barrier, type, owner, inside, base);
                    }
                    // The continue keeps an owner at the ceiling from also gathering on the same
                    // tick.
                    continue;
                }
                if (gatherNow) {
                    gather(level, barrier, type, owner, inside, base);
                }
            }
        }
    }

    /** Below the ceiling: one enemy inside passing the chance roll raises the owner's Rampage by a level. */
    private static void gather(class_3218 level, Barrier barrier, BarriersConfig.BarrierType type,
            class_1309 owner, List<class_1309> inside, CustomBarriersConfig.Baseline base) {
        // A negative chance clamps to 0 and returns here, so no rolls are made.
        double chance = Math.max(0.0, CustomBarriersConfig.get().uniques.enrage.chancePerEnemy);
        if (chance <= 0.0) {
            return;
        }
        boolean gained = false;
        for (class_1309 entity : inside) {
            // Each enemy gets its own roll on the owner's random source, and the loop stops at the
            // first success. At most one level is gained per interval, however many enemies are
            // inside.
            if (isEnemy(barrier, type, entity) && owner.method_59922().method_43058() < chance) {
                gained = true;
                break;
            }
        }
        if (!gained) {
            return;
        }
        // Owner at level 2 with ownerMaxLevel 5 gives next = 3. At level 5, min keeps next at 5,
        // so the effect is reapplied without rising.
        int next = Math.min(ownerLevel(owner) + 1, Math.max(1, CustomBarriersConfig.get().uniques.enrage.ownerMaxLevel));
        // The amplifier is next - 1 because levels count from 1 while the amplifier counts from 0
        // (see ownerLevel).
        TensuraMobEffect.addEffect(owner, new class_1293(rampage(),
                UniqueFieldSupport.ticks(CustomBarriersConfig.get().uniques.enrage.durationSeconds), next - 1, true, false, true), owner,
                null, 0);
        level.method_14199(class_2398.field_11231, owner.method_23317(), owner.method_23318() + owner.method_17682(), owner.method_23321(),
                8, 0.4, 0.4, 0.4, 0.0);
    }

    /**
     * At the ceiling: every contained occupant other than the owner gains one
     * Rampage level per interval until it reaches {@code inflictMaxLevel}. No
     * chance roll.
     */
    private static void spread(class_3218 level, Barrier barrier, BarriersConfig.BarrierType type,
            class_1309 owner, List<class_1309> inside, CustomBarriersConfig.Baseline base) {
        int cap = Math.max(1, CustomBarriersConfig.get().uniques.enrage.inflictMaxLevel);
        int duration = UniqueFieldSupport.ticks(CustomBarriersConfig.get().uniques.enrage.durationSeconds);
        for (class_1309 victim : inside) {
            // Unlike gather, there is no friendliness test here; only the owner and occupants
            // failing the containment filter are skipped.
            if (victim == owner || !BarrierFilters.matchesContainment(barrier, type, victim)) {
                continue;
            }
            class_1293 current = victim.method_6112(rampage());
            // level0 is the current level and is passed directly as the new amplifier, which
            // raises the victim by exactly one level. With no Rampage: level0 = 0, amplifier 0,
            // level 1. With cap 3, a victim already at level 3 is skipped.
            int level0 = current == null ? 0 : current.method_5578() + 1;
            if (level0 >= cap) {
                continue; // already at or above the cap
            }
            TensuraMobEffect.addEffect(victim, new class_1293(rampage(),
                    duration, level0, true, false, true), owner, null, 0);
            level.method_14199(class_2398.field_11231, victim.method_23317(), victim.method_23318() + victim.method_17682(), victim.method_23321(),
                    4, 0.3, 0.3, 0.3, 0.0);
        }
    }

    /** Non-friendly monsters and players count as enemies. */
    private static boolean isEnemy(Barrier barrier, BarriersConfig.BarrierType type, class_1309 entity) {
        // The friendliness check runs first, so a friendly player or monster never counts.
        if (UniqueFieldSupport.isFriendly(barrier, type, entity)) {
            return false;
        }
        return entity instanceof class_1569 || entity instanceof class_1657;
    }

    private static int ownerLevel(class_1309 owner) {
        class_1293 instance = owner.method_6112(rampage());
        // Returns 0 when Rampage is absent, and otherwise the amplifier plus one, so amplifier 0
        // reads as level 1.
        return instance == null ? 0 : instance.method_5578() + 1;
    }

    private static class_6880<class_1291> rampage() {
        return TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE);
    }
}
