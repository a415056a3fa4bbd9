/*
 * Helpers for the unique-field handlers: turning a seconds setting into a tick interval, listing
 * the living entities inside a barrier, deciding which entities a barrier leaves alone, and
 * looking up a barrier's owner or another entity by UUID.
 */
package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Shared unique-field invariants and target resolution. */
final class UniqueFieldSupport {
    private UniqueFieldSupport() { }

    /**
     * Clamps to at least 0.05 s and one tick, so a zero setting still fires every tick; 2.5 s
     * gives 50 ticks, 0 gives 1.
     */
    static int ticks(double seconds) {
        return Math.max(1, (int) Math.round(Math.max(0.05, seconds) * 20.0));
    }

    static List<class_1309> occupants(class_3218 level, Barrier barrier) {
        // Skips the entity scan when the pulse handler judges the barrier not worth checking.
        if (!BarrierPulseHandler.worthChecking(level, barrier)) return List.of();
        List<class_1309> inside = new ArrayList<>();
        for (class_1309 entity : BarrierPulseHandler.entitiesNear(level, barrier)) {
            if (entity.method_5805() && barrier.contains(entity.method_19538())) inside.add(entity);
        }
        return inside;
    }

    /**
     * Entities the barrier's filter does not match also count as friendly, so they are exempt.
     */
    static boolean isFriendly(Barrier barrier, BarriersConfig.BarrierType type, class_1309 entity) {
        if (barrier.isOwner(entity.method_5667())) return true;
        if (BarrierManager.isAlly(barrier.owner, entity.method_5667())) return true;
        if (BarrierManager.isAlly(barrier.coOwner, entity.method_5667())) return true;
        return !BarrierFilters.matchesIgnoringOwner(barrier, type, entity);
    }

    @Nullable
    static class_1309 ownerIn(class_3218 level, Barrier barrier) {
        if (barrier.owner == null) return null;
        // Looks only in this level, so an owner found elsewhere yields null.
        return level.method_14190(barrier.owner) instanceof class_1309 owner ? owner : null;
    }

    @Nullable
    static class_1309 resolve(MinecraftServer server, @Nullable UUID id) {
        if (id == null) return null;
        for (class_3218 level : server.method_3738()) {
            if (level.method_14190(id) instanceof class_1309 living) return living;
        }
        return null;
    }

    @Nullable
    static Barrier barrierAround(class_3218 level, class_243 pos, Predicate<BarriersConfig.BarrierType> kind) {
        // With overlapping barriers, the first one of the wanted kind in this order wins.
        for (Barrier barrier : BarrierManager.at(level, pos)) {
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type != null && kind.test(type)) return barrier;
        }
        return null;
    }
}
