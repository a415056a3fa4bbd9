/*
 * Applies clash damage between overlapping barriers of different sides in each server level, once
 * every configured interval. Each pass drops fading, shield-surface, float and containment-ring
 * barriers, and barriers with no type. It records which of the remaining barriers are clashers,
 * meaning their type has a positive clashLevel, and pairs each clasher with every other barrier. A
 * pair on different sides that overlaps exchanges damage in both directions, scaled by level, size
 * and overlap, with optional recoil and a flare at the seam.
 */
package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.util.BarrierPerf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/** Clash damage between overlapping barriers of different sides. */
public final class ClashHandler {
    private ClashHandler() {}

    /**
     * Shared across all levels and never reset, so a changed interval applies to the running
     * count.
     */
    private static int tickCounter = 0;

    public static void onServerTick(MinecraftServer server) {
        long perfT0 = BarrierPerf.begin();
        try {
            perfTimedTick(server);
        } finally {
            BarrierPerf.end("clash", perfT0);
        }
    }

    private static void perfTimedTick(MinecraftServer server) {
        // For example, 0.5 s gives round(10.0) = 10 ticks, while 0.01 s is raised to 0.05 and
        // gives 1, so a pass runs every tick.
        int interval = Math.max(1, (int) Math.round(Math.max(0.05, CustomBarriersConfig.get().uniques.clash.intervalSeconds)
                * 20.0));
        if (++tickCounter % interval != 0) return;

        for (class_3218 level : server.method_3738()) {
            List<Barrier> all = BarrierManager.in(level);
            if (all.size() < 2) continue;

            List<Barrier> barriers = new ArrayList<>(all.size());
            // Indices point into the filtered barriers list, not into all, so i and j below
            // address the same list.
            List<Integer> clashers = new ArrayList<>();
            for (Barrier barrier : all) {
                if (BarrierManager.isFading(barrier) || barrier.isShieldSurface()
                        || barrier.isBarrierFloat() || barrier.isContainmentRings()) continue;
                BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
                if (type == null) continue;
                if (type.clashLevel > 0) clashers.add(barriers.size());
                barriers.add(barrier);
            }

            if (clashers.isEmpty()) continue;
            // Only clashers drive the outer loop, so two non-clashers are never paired.
            for (int ci = 0; ci < clashers.size(); ci++) {
                int i = clashers.get(ci);
                Barrier a = barriers.get(i);
                BarriersConfig.BarrierType typeA = BarrierManager.typeDef(a);
                for (int j = 0; j < barriers.size(); j++) {
                    if (j == i) continue;
                    Barrier b = barriers.get(j);
                    BarriersConfig.BarrierType typeB = BarrierManager.typeDef(b);
                    // Pairs of two clashers are handled once, from the lower index.
                    if (typeB.clashLevel > 0 && j < i) continue;
                    if (sameSide(a, b) || !overlapping(a, b)) continue;

                    double engagement = overlapFactor(a, b);
                    double aToB = damage(typeA, a, engagement);
                    // This is zero when b is not a clasher, so b takes damage without dealing any
                    // back.
                    double bToA = damage(typeB, b, engagement);
                    // For example, 10 percent with maxIntegrity 200 and engagement 0.5 costs the
                    // dealer 200 * 0.1 * 0.5 = 10.
                    double recoil = Math.max(0.0, CustomBarriersConfig.get().uniques.clash.selfDamagePercentOfMax) / 100.0;
                    if (aToB > 0.0) BarrierManager.damage(b, aToB);
                    if (bToA > 0.0) BarrierManager.damage(a, bToA);
                    if (recoil > 0.0) {
                        // Recoil falls only on a barrier that dealt damage in this pair.
                        if (aToB > 0.0) BarrierManager.damage(a, a.maxIntegrity * recoil * engagement);
                        if (bToA > 0.0) BarrierManager.damage(b, b.maxIntegrity * recoil * engagement);
                    }
                    if (aToB > 0.0 || bToA > 0.0) sparks(level, a, b, typeA.clashLevel > 0 ? typeA : typeB);
                }
            }
        }
    }

    /**
     * For example, base 4, perLevel 0.5 and level 3 give 4 * (1 + 0.5 * 2) = 8. An own radius of 8
     * against a type radius of 4, with exponent 1, doubles that to 16, and engagement 0.5 then
     * gives 8.
     */
    private static double damage(BarriersConfig.BarrierType type, Barrier barrier, double engagement) {
        if (type.clashLevel <= 0) return 0.0;
        CustomBarriersConfig.Uniques.Clash cfg = CustomBarriersConfig.get().uniques.clash;
        double amount = Math.max(0.0, cfg.damageBase)
                * (1.0 + Math.max(0.0, cfg.damagePerLevel) * (type.clashLevel - 1));
        // Both radii are floored at 2, so any two radii below 2 give a ratio of 1.
        double reference = Math.max(2.0, type.radius);
        double own = Math.max(2.0, barrier.radius);
        amount *= Math.pow(own / reference, cfg.sizeExponent);
        return amount * engagement;
    }

    /**
     * Measures penetration as a share of the smaller diameter. Radii 5 and 3 with centers 6 apart
     * give 2 / 6, about 0.33. A small sphere lying fully inside clamps to 1.
     */
    private static double overlapFactor(Barrier a, Barrier b) {
        if (!CustomBarriersConfig.get().uniques.clash.scaleWithOverlap) return 1.0;
        if (a.isPanel() || b.isPanel() || a.isTriangle() || b.isTriangle()) return 1.0;
        double distance = a.center().method_1022(b.center());
        double penetration = a.radius + b.radius - distance;
        double full = 2.0 * Math.min(a.radius, b.radius);
        if (full <= 0.0) return 1.0;
        return Math.max(0.0, Math.min(1.0, penetration / full));
    }

    /**
     * Two ownerless barriers count as one side, and an owned barrier facing an ownerless one
     * counts as opposed. Two owned barriers are allied when either one accepts the other's owner
     * through isOwner.
     */
    private static boolean sameSide(Barrier a, Barrier b) {
        if (a.owner == null && b.owner == null) return true;
        if (a.owner == null || b.owner == null) return false;
        return a.isOwner(b.owner) || b.isOwner(a.owner);
    }

    /**
     * Spheres overlap by center distance; panels and triangles overlap when one contains the
     * other's center.
     */
    private static boolean overlapping(Barrier a, Barrier b) {
        // Two panels that cross without either center inside the other do not clash.
        if (a.isPanel() || b.isPanel() || a.isTriangle() || b.isTriangle()) {
            return a.contains(b.center()) || b.contains(a.center());
        }
        double distance = a.center().method_1022(b.center());
        // The comparison is strict, so exactly touching spheres do not clash.
        return distance < a.radius + b.radius;
    }

    /**
     * Places the flare on the line from a's center toward b's center, at a's radius, or at b's
     * center if that is nearer. Nearly coincident centers give no direction, so they get no flare.
     */
    private static void sparks(class_3218 level, Barrier a, Barrier b, BarriersConfig.BarrierType type) {
        class_243 toB = b.center().method_1020(a.center());
        if (toB.method_1027() < 0.01) return;
        class_243 seam = a.center().method_1019(toB.method_1029().method_1021(Math.min(a.radius, toB.method_1033())));
        BarrierVisuals.impactFlare(level, a, type, seam);
    }
}
