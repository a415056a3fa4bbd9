package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3532;

/**
 * Carrying traveler barriers along. When the OWNER teleports from inside a "traveler" barrier, the
 * barrier is moved by the same offset and every owner, ally or matched entity INSIDE it is relocated
 * with it.
 */
public final class TravelerHandler {
    private TravelerHandler() { }

    /** The caster teleports to {@code to}. */
    public static void onCasterTeleport(class_3218 level, class_1309 caster, class_243 to) {
        class_243 from = caster.method_19538();
        class_243 delta = to.method_1020(from);
        // A near-zero offset returns here, so teleporting in place carries nothing.
        if (delta.method_1027() < 1e-6) return;

        CustomBarriersConfig.Uniques.Traveler config = CustomBarriersConfig.get().uniques.traveler;
        // A maxCarryDistance of 0 or less disables the distance limit.
        if (config.maxCarryDistance > 0 && delta.method_1033() > config.maxCarryDistance) return; // anti-warp guard

        // Iterates a snapshot, because moveTo changes barriers while the loop runs.
        for (Barrier barrier : List.copyOf(BarrierManager.in(level))) {
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null || !type.traveler) continue;
            if (!barrier.isOwner(caster.method_5667())) continue;
            // Containment is tested at the caster's starting position. Every owned traveler
            // barrier containing it is moved.
            if (!barrier.contains(from)) continue;

            // Occupants are carried before the barrier moves, so contains() inside carry still
            // tests the old bounds.
            carry(level, barrier, type, caster, delta, config);
            BarrierManager.moveTo(barrier, barrier.center().method_1019(delta));
        }
    }

    private static void carry(class_3218 level, Barrier barrier, BarriersConfig.BarrierType type, class_1309 caster,
                              class_243 delta, CustomBarriersConfig.Uniques.Traveler config) {
        // Copied because teleporting entities while iterating the live result could disturb it.
        for (class_1309 entity : new ArrayList<>(BarrierPulseHandler.entitiesNear(level, barrier))) {
            // The caster is moved by its own teleport, not here.
            if (entity == caster) continue;
            if (!barrier.contains(entity.method_19538())) continue;

            // Owner + allies are always carried; any other occupant must be one the barrier has matched.
            if (!barrier.isOwner(entity.method_5667())
                    && !BarrierManager.isAlly(barrier.owner, entity.method_5667())
                    && !BarrierFilters.matchesTraveler(barrier, type, entity)) continue;

            class_243 target = clear(level, entity, entity.method_19538().method_1019(delta), config);
            BarrierEventHandler.forceTeleport(entity, target);
        }
    }

    /** Lift the landing spot until the entity fits, up to {@code landingSearchHeight} blocks; otherwise land as wanted. */
    private static class_243 clear(class_3218 level, class_1309 entity, class_243 wanted,
                                   CustomBarriersConfig.Uniques.Traveler config) {
        // Height is rounded up, with a minimum of 1. For example, 1.8 checks 2 blocks.
        int height = Math.max(1, class_3532.method_15386(entity.method_17682()));
        // Lifts run from 0 to landingSearchHeight inclusive, so 3 tries four spots. A negative
        // value tries only the wanted spot.
        for (int lift = 0; lift <= Math.max(0, config.landingSearchHeight); lift++) {
            class_243 candidate = wanted.method_1031(0.0, lift, 0.0);
            if (fits(level, candidate, height)) return candidate;
        }
        // If no lift fits, the entity lands at the wanted spot anyway.
        return wanted;
    }

    private static boolean fits(class_3218 level, class_243 at, int height) {
        class_2338 feet = class_2338.method_49638(at);
        for (int i = 0; i < height; i++)
            if (!level.method_8320(feet.method_10086(i)).method_26220(level, feet.method_10086(i)).method_1110()) return false;
        return true;
    }

    /**
     * True iff the caster is currently inside a traveler barrier they own.
     */
    public static boolean carries(class_3218 level, class_1297 caster) {
        for (Barrier barrier : BarrierManager.at(level, caster.method_19538())) {
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type != null && type.traveler && barrier.isOwner(caster.method_5667())) return true;
        }
        return false;
    }
}
