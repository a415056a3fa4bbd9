package com.dravovik.magic;

import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.events.ContainmentService;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Shared target acquisition for aimed barrier magics: barriers are hit-tested as spheres along the
 * caster's view ray, and living entities by their slightly inflated bounding boxes.
 */
public final class SpellTargeting {

    private SpellTargeting() {
    }

    /**
     * The nearest barrier the caster is looking at within {@code range}, or {@code null} if none.
     * Shield surfaces, floats and containment rings are excluded.
     */
    @Nullable
    public static Barrier barrierInSight(class_3222 caster, double range) {
        return barrierInSight(caster, range, false);
    }

    /**
     * As {@link #barrierInSight(class_3222, double)}, but optionally skips the caster's own barriers.
     */
    @Nullable
    public static Barrier barrierInSight(class_3222 caster, double range, boolean skipOwned) {
        if (!(caster.method_37908() instanceof class_3218 level)) return null;
        class_243 eye = caster.method_33571();
        class_243 dir = caster.method_5720();
        Barrier best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Barrier b : BarrierManager.in(level)) {
            // Barriers that are not operational can't be targeted.
            if (!BarrierManager.isOperational(level, b)) continue;
            if (b.isShieldSurface() || b.isBarrierFloat() || b.isContainmentRings()) continue;
            if (skipOwned && b.isOwner(caster.method_5667())) continue;
            // Ranking uses the distance to the sphere surface, not to its centre, so a large
            // barrier can win over a nearer small one.
            double d = raySphere(eye, dir, b.center(), b.radius, range);
            if (d >= 0.0 && d < bestDistance) {
                bestDistance = d;
                best = b;
            }
        }
        return best;
    }

    /**
     * Distance along a unit {@code dir} ray to the nearest intersection with the sphere
     * ({@code -1} if it misses within {@code range}). An origin inside the sphere gives 0.
     */
    public static double raySphere(class_243 origin, class_243 dir, class_243 center, double radius, double range) {
        class_243 oc = center.method_1020(origin);
        // Both sides are squared, which avoids a square root. An eye on the surface also counts as
        // inside.
        if (oc.method_1027() <= radius * radius) return 0.0; // already inside the field
        double along = oc.method_1026(dir);
        if (along < 0.0) return -1.0; // sphere is behind the caster
        // This is the squared distance from the centre to the ray line. With the centre 10 ahead
        // and 6 aside: along 10, lateralSq 36. Radius 8 then gives discSq 28 and near ≈ 10 − 5.29
        // = 4.71.
        double lateralSq = oc.method_1027() - along * along;
        double discSq = radius * radius - lateralSq;
        if (discSq < 0.0) return -1.0; // ray passes outside the sphere
        double near = along - Math.sqrt(discSq);
        // Range is measured to the entry point, not to the centre.
        return near <= range ? Math.max(0.0, near) : -1.0;
    }

    /**
     * The living entity with the highest max EP inside {@code barrier}, not counting the barrier's
     * owner or spectators; {@code null} if there is none.
     */
    @Nullable
    public static class_1309 concealedIn(class_3218 level, Barrier barrier) {
        // The coarse box reaches radius + 2 past the centre. contains below does the exact test.
        class_238 box = new class_238(barrier.center(), barrier.center()).method_1014(barrier.radius + 2.0);
        class_1309 best = null;
        // Starting below 0 lets an entity with 0 EP, or with unresolvable EP, still be picked.
        double bestEp = -1.0;
        for (class_1309 e : level.method_8390(class_1309.class, box,
                e -> e.method_5805() && !e.method_7325())) {
            if (barrier.isOwner(e.method_5667())) continue;
            if (!barrier.contains(e.method_19538())) continue;
            double ep = maxEp(e);
            if (ep > bestEp) {
                bestEp = ep;
                best = e;
            }
        }
        return best;
    }

    /**
     * The nearest imprisoned or bound entity the caster is looking at within {@code range}. Entity
     * boxes are inflated a little so they stay hittable off the exact centre line.
     */
    @Nullable
    public static class_1309 restrainedInSight(class_3222 caster, double range) {
        return inSight(caster, range, e -> isImprisoned(e) || ContainmentService.isBound(e.method_5667()));
    }

    /** As {@link #restrainedInSight} but only entities under Infinite Imprisonment. */
    @Nullable
    public static class_1309 imprisonedInSight(class_3222 caster, double range) {
        return inSight(caster, range, SpellTargeting::isImprisoned);
    }

    @Nullable
    private static class_1309 inSight(class_3222 caster, double range, Predicate<class_1309> wanted) {
        class_243 eye = caster.method_33571();
        class_243 end = eye.method_1019(caster.method_5720().method_1021(range));
        class_1309 best = null;
        double bestDist = Double.MAX_VALUE;
        for (class_1309 e : caster.method_37908().method_8390(class_1309.class,
                new class_238(eye, end).method_1014(2.0),
                e -> e.method_5805() && e != caster && !e.method_7325() && wanted.test(e))) {
            // The segment is clipped against the entity box grown by 0.4 on every side. An empty
            // result is a miss.
            Optional<class_243> hit = e.method_5829().method_1014(0.4).method_992(eye, end);
            if (hit.isEmpty()) continue;
            // This is a squared distance, used only to pick the nearest.
            double d = hit.get().method_1025(eye);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    /** True when the entity has the Infinite Imprisonment effect (false if it can't be resolved). */
    public static boolean isImprisoned(class_1309 entity) {
        try {
            return entity.method_6059(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** The entity's max EP (0 if null or unresolvable). */
    public static double maxEp(@Nullable class_1309 entity) {
        if (entity == null) return 0.0;
        try {
            return EnergyHelper.getMaxEP(entity);
        } catch (Throwable ignored) {
            return 0.0;
        }
    }
}
