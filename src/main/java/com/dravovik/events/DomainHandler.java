/*
 * Applies domain barrier effects on a fixed scan cadence and steers the domain owner's
 * projectiles. Every fifth server tick the scan walks each non-fading domain barrier in every
 * level, gives the owner a chant-speed modifier while they stand inside, and strips configured
 * effects from matching non-owner entities inside. BOOSTED carries the boosted owners from one
 * scan to the next, so an owner missing from the newest scan loses the modifier. onProjectileTick
 * runs apart from that cadence and turns an owner's projectile inside the domain toward the
 * nearest matching entity in it.
 */
package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.util.BarrierPerf;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1291;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1676;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Domain barrier effects:
 *
 * <p>The owner standing inside their domain gets a chant-speed bonus, removed
 * once they are no longer inside. Matching non-owner entities inside lose the
 * configured barrier effects.
 *
 * <p>Projectiles fired by the owner inside the domain home onto the nearest
 * enemy within it.
 */
public final class DomainHandler {
    private DomainHandler() {}
    /**
     * The scan runs once per this many server ticks, so effects and boosts lag field entry or exit
     * by up to five ticks.
     */
    private static final int CHECK_TICKS = 5;
    private static int tickCounter = 0;
    private static final class_2960 CHANT_MOD_ID =
            class_2960.method_60655("dravovik", "domain_chant_speed");
    /** Owners currently carrying the chant-speed boost. */
    private static final Set<UUID> BOOSTED = new HashSet<>();

    /**
     * Forgets tracked owners without touching their attributes; restoreAll is the variant that
     * also removes the modifiers.
     */
    public static void reset() { BOOSTED.clear(); }

    /** Give back any chant-speed boost this handler added. */
    public static void restoreAll(MinecraftServer server) {
        // Only owners still loaded in some level can be stripped; the rest are forgotten with the
        // clear below.
        for (UUID id : new HashSet<>(BOOSTED)) {
            class_1309 e = resolve(server, id);
            if (e != null) removeChant(e);
        }
        BOOSTED.clear();
    }

    public static void onServerTick(MinecraftServer server) {
        long perfT0 = BarrierPerf.begin();
        try { perfTimedTick(server); } finally { BarrierPerf.end("domain", perfT0); }
    }

    private static void perfTimedTick(MinecraftServer server) {
        // Counts every call but works only when the counter is a multiple of CHECK_TICKS, e.g.
        // calls 5, 10, 15.
        if (++tickCounter % CHECK_TICKS != 0) return;
        CustomBarriersConfig cb = CustomBarriersConfig.get();
        Set<UUID> boostedThisTick = new HashSet<>();
        for (class_3218 level : server.method_3738()) {
            for (Barrier b : BarrierManager.in(level)) {
                if (BarrierManager.isFading(b)) continue;
                BarriersConfig.BarrierType type = BarrierManager.typeDef(b);
                if (type == null || !type.domain) continue;
                // The owner counts only if their UUID resolves in this same level to a living
                // entity; an owner in another dimension is treated as absent.
                class_1309 owner = b.owner != null && level.method_14190(b.owner) instanceof class_1309 le ? le : null;

                // Collect living entities inside the domain.
                List<class_1309> inside = new ArrayList<>();
                for (class_1309 e : BarrierPulseHandler.entitiesNear(level, b))
                    if (b.contains(e.method_19538())) inside.add(e);

                boolean ownerInside = owner != null && b.contains(owner.method_19538());
                // An owner inside two domains is added twice, but the set keeps one entry and
                // applyChant leaves an equal modifier in place.
                if (ownerInside) { applyChant(owner, cb.uniques.domain.chantSpeedBonus); boostedThisTick.add(owner.method_5667()); }

                for (class_1309 e : inside) {
                    // The owner is exempt, and BarrierFilters decides which of the others the
                    // domain affects.
                    if (b.isOwner(e.method_5667()) || !BarrierFilters.matches(b, type, e)) continue;
                    // Strip the configured barrier effects.
                    for (String id : cb.uniques.domain.stripBarrierEffects) {
                        // Ids are parsed on every scan. An id that is malformed or not registered
                        // gives null and is skipped.
                        class_2960 rl = class_2960.method_12829(id.trim());
                        class_6880.class_6883<class_1291> h = rl == null ? null : class_7923.field_41174.method_55841(rl).orElse(null);
                        // Removes an effect only when the entity has it, so absent effects cost
                        // nothing.
                        if (h != null && e.method_6059(h)) e.method_6016(h);
                    }
                }
            }
        }
        // Any owner boosted last scan but not this one is stripped if still loaded and dropped
        // from the set either way.
        BOOSTED.removeIf(id -> { if (boostedThisTick.contains(id)) return false;
            class_1309 o = resolve(server, id); if (o != null) removeChant(o); return true; });
        BOOSTED.addAll(boostedThisTick);
    }

    /** Steer owner projectiles inside their domain toward the nearest enemy in it. */
    public static void onProjectileTick(class_1297 ticking) {
        if (!(ticking instanceof class_1676 proj)) return;
        if (!(proj.method_37908() instanceof class_3218 level)) return;
        class_1297 shooter = proj.method_24921();
        if (shooter == null) return;
        for (Barrier b : BarrierManager.in(level)) {
            BarriersConfig.BarrierType type = BarrierManager.typeDef(b);
            if (type == null || !type.domain || !b.isOwner(shooter.method_5667()) || !b.contains(proj.method_19538())) continue;
            class_1309 target = nearestEnemy(level, b, type, proj.method_19538(), shooter.method_5667());
            // Stops at the first domain of this owner containing the projectile, even with no
            // target there; other overlapping domains are not tried.
            if (target == null) return;
            // Aim at the target's vertical middle.
            class_243 aim = target.method_19538().method_1031(0, target.method_17682() / 2.0f, 0).method_1020(proj.method_19538());
            // A target within about 0.01 blocks gives no usable direction to normalise, so the
            // velocity is kept.
            if (aim.method_1027() < 1.0e-4) return;
            // Keeps the current speed but floors it at 0.2, e.g. a projectile moving at 0.05 is
            // relaunched at 0.2 while one at 1.5 stays at 1.5.
            double speed = Math.max(0.2, proj.method_18798().method_1033());
            proj.method_18799(aim.method_1029().method_1021(speed));
            proj.field_6007 = true;
            return;
        }
    }

    private static class_1309 nearestEnemy(class_3218 level, Barrier b, BarriersConfig.BarrierType type, class_243 from, UUID shooterId) {
        class_1309 best = null; double bestDist = Double.MAX_VALUE;
        for (class_1309 e : BarrierPulseHandler.entitiesNear(level, b)) {
            // Candidates must be alive, inside the domain and neither the shooter nor a barrier
            // owner.
            if (!e.method_5805() || !b.contains(e.method_19538()) || e.method_5667().equals(shooterId) || b.isOwner(e.method_5667())) continue;
            if (!BarrierFilters.matches(b, type, e)) continue;
            double d = e.method_19538().method_1025(from);
            // Strictly smaller distance wins, so on a tie the entity found first stays the target.
            if (d < bestDist) { bestDist = d; best = e; }
        }
        return best;
    }

    private static void applyChant(class_1309 e, double bonus) {
        // A zero or negative bonus adds nothing, but the caller still records the owner, so later
        // stripping finds no modifier and does nothing.
        if (bonus <= 0) return;
        class_1324 inst = e.method_5996(TensuraAttributes.CHANT_SPEED);
        if (inst == null) return;
        class_1322 existing = inst.method_6199(CHANT_MOD_ID);
        // Uses the same multiply-total operation as the deep-sleep chant penalty, so a bonus of
        // 0.5 scales chant speed by 1.5; an equal existing modifier is left alone.
        if (existing != null && existing.comp_2449() == bonus) return;
        // A changed bonus replaces the old modifier rather than adding to it.
        if (existing != null) inst.method_6200(CHANT_MOD_ID);
        inst.method_26835(new class_1322(
                CHANT_MOD_ID, bonus, class_1322.class_1323.field_6331));
    }

    private static void removeChant(class_1309 e) {
        class_1324 inst = e.method_5996(TensuraAttributes.CHANT_SPEED);
        if (inst != null && inst.method_6199(CHANT_MOD_ID) != null) inst.method_6200(CHANT_MOD_ID);
    }

    /**
     * Searches every level in turn and returns null when the UUID is not a loaded living entity
     * anywhere.
     */
    private static class_1309 resolve(MinecraftServer server, UUID id) {
        for (class_3218 l : server.method_3738()) if (l.method_14190(id) instanceof class_1309 le) return le;
        return null;
    }
}
