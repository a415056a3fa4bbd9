/*
 * Damage events and server ticks share the static STORED map, keyed by barrier id.
 * onIncomingDamage creates a Store on the first absorbed projectile hit and fixes its wall-clock
 * release time at that moment. Later hits only add to the total, so the hold runs from the first
 * hit, not the last. On scan ticks, onServerTick drops entries whose barrier no longer exists, and
 * releases and then drops entries whose time has passed. release divides the multiplied total
 * evenly across the non-owner occupants. reset clears every held charge.
 */
package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.platform.event.DamageContext;
import com.dravovik.util.BarrierPerf;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Full Counter: projectile damage aimed at the owner inside the barrier is
 * STORED (the projectile is consumed, not reflected). After
 * {@code holdSeconds} the barrier discharges once into the occupants other
 * than the owner (multiplied, split across targets), then resets. One stored
 * charge per barrier; empty-discharge is a hint, not a crash.
 */
public final class FullCounterHandler {
    private FullCounterHandler() {
    }

    /**
     * total accumulates absorbed damage. releaseAtMillis is wall-clock milliseconds, set once when
     * the Store is created.
     */
    private static final class Store {
        double total;
        long releaseAtMillis;
    }

    /**
     * Holds at most one Store per barrier id. An entry leaves only through release, through a
     * failed barrier lookup, or through reset.
     */
    private static final Map<Integer, Store> STORED = new HashMap<>();
    /**
     * Kept separate from the other handlers' tick counters; it advances only while something is
     * stored (see the early return in perfTimedTick).
     */
    private static int tickCounter = 0;

    /** Stored charge for a barrier (0 if none). */
    public static double storedIn(int barrierId) {
        Store store = STORED.get(barrierId);
        return store == null ? 0.0 : store.total;
    }

    /** Absorb damage from a projectile hitting the owner inside a Full Counter field. */
    public static void onIncomingDamage(DamageContext event) {
        class_1309 victim = event.victim();
        if (!(victim.method_37908() instanceof class_3218 level)) {
            return;
        }
        // Only damage whose source entity is a projectile is absorbed; melee and other hits pass
        // through untouched.
        if (!(event.source().method_5526() instanceof class_1676 projectile)) {
            return;
        }
        Barrier barrier = UniqueFieldSupport.barrierAround(level, victim.method_19538(), t -> t.fullCounter);
        if (barrier == null || !barrier.isOwner(victim.method_5667())) {
            return;
        }
        // The projectile's own position must also lie inside the barrier, not just the owner's.
        if (!barrier.contains(projectile.method_19538())) {
            return;
        }
        CustomBarriersConfig.Uniques.FullCounter cfg = CustomBarriersConfig.get().uniques.fullCounter;
        double amount = event.amount();
        if (amount <= 0.0) {
            return;
        }
        Store store = STORED.computeIfAbsent(barrier.id, id -> {
            Store fresh = new Store();
            // With holdSeconds 3, release is due 3000 ms after the first hit. A negative value
            // clamps to 0, so the release is due at the next scan.
            fresh.releaseAtMillis = System.currentTimeMillis() + (long) (Math.max(0.0, cfg.holdSeconds) * 1000.0);
            return fresh;
        });
        store.total += amount;
        // maxStored of 0 or less means there is no cap. With cap 100, a stored 80 plus a hit of 30
        // becomes 100.
        if (cfg.maxStored > 0.0) {
            store.total = Math.min(store.total, cfg.maxStored);
        }
        // Cancelling the damage and then removing the projectile means the owner takes nothing and
        // the shot cannot carry on.
        event.cancel();
        projectile.method_31472();
        class_243 at = victim.method_19538().method_1031(0.0, victim.method_17682() * 0.5, 0.0);
        level.method_14199(class_2398.field_38002, at.field_1352, at.field_1351, at.field_1350, 10, 0.3, 0.3, 0.3, 0.02);
        level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_37364, class_3419.field_15248, 0.7f, 1.4f);
        if (victim instanceof class_3222 player) {
            // The message shows this hit and the held total after the cap has been applied.
            player.method_7353(class_2561.method_43470(
                    String.format("Stored %.0f (%.0f held)", amount, store.total))
                    .method_27692(class_124.field_1064), true);
        }
    }

    /** Watch for held charges coming due. */
    public static void onServerTick(MinecraftServer server) {
        long perfT0 = BarrierPerf.begin();
        try {
            perfTimedTick(server);
        } finally {
            BarrierPerf.end("full_counter", perfT0);
        }
    }

    private static void perfTimedTick(MinecraftServer server) {
        if (STORED.isEmpty()) {
            return;
        }
        CustomBarriersConfig.Uniques uniques = CustomBarriersConfig.get().uniques;
        // Pre-increment plus modulo: if ticks(fieldScanSeconds) is 20, due charges are checked
        // only on every 20th tick while the map is non-empty.
        if (++tickCounter % UniqueFieldSupport.ticks(uniques.fieldScanSeconds) != 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // Iterates over a copy of the keys, because entries are removed inside the loop.
        for (Integer barrierId : List.copyOf(STORED.keySet())) {
            Barrier barrier = BarrierManager.byId(barrierId);
            if (barrier == null) {
                STORED.remove(barrierId); // barrier gone — charge lost
                continue;
            }
            Store store = STORED.get(barrierId);
            // Not yet due; the charge stays held until a later scan.
            if (store == null || store.releaseAtMillis > now) {
                continue;
            }
            class_3218 level = levelOf(server, barrier);
            if (level != null) {
                release(level, barrier, store, uniques.fullCounter);
            }
            // Removed even when no level matches the barrier's dimension, so such a charge is lost
            // without discharging.
            STORED.remove(barrierId);
        }
    }

    private static void release(class_3218 level, Barrier barrier, Store store,
            CustomBarriersConfig.Uniques.FullCounter cfg) {
        BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
        // An unknown type or an empty total discharges nothing; the caller still removes the
        // entry.
        if (type == null || store.total <= 0.0) {
            return;
        }
        // The owner may be null if it is not present in the level. It is then passed as-is to the
        // damage source, and no owner messages are sent.
        class_1309 owner = UniqueFieldSupport.ownerIn(level, barrier);
        List<class_1309> targets = new ArrayList<>();
        for (class_1309 entity : UniqueFieldSupport.occupants(level, barrier)) {
            if (barrier.isOwner(entity.method_5667())) {
                continue;
            }
            // With spareAllies off, friendly occupants are hit along with everyone else.
            if (cfg.spareAllies && UniqueFieldSupport.isFriendly(barrier, type, entity)) {
                continue;
            }
            targets.add(entity);
        }
        class_243 center = barrier.center();
        level.method_14199(class_2398.field_38908, center.field_1352, center.field_1351, center.field_1350, 4, 1.0, 1.0, 1.0, 0.0);
        level.method_43128(null, center.field_1352, center.field_1351, center.field_1350, class_3417.field_38830,
                class_3419.field_15248, 3.0f, 0.7f);
        if (targets.isEmpty()) {
            if (owner instanceof class_3222 player) {
                player.method_7353(class_2561.method_43470("The counter discharges into empty air")
                        .method_27692(class_124.field_1064), true);
            }
            return;
        }
        // Total 90, multiplier 2 and 3 targets give 60 each. A negative multiplier clamps to 0 and
        // returns at the next check without damage.
        float each = (float) (store.total * Math.max(0.0, cfg.damageMultiplier) / targets.size());
        if (each <= 0.0F) {
            return;
        }
        for (class_1309 target : targets) {
            target.field_6008 = 0; // a discharge lands through i-frames
            target.method_5643(TensuraDamageTypes.getEntityDamageSource(level,
                    TensuraDamageTypes.REFLECTED, owner), each);
            level.method_14199(class_2398.field_38004, target.method_23317(),
                    target.method_23318() + target.method_17682() * 0.5, target.method_23321(),
                    12, 0.3, 0.3, 0.3, 0.05);
        }
        if (owner instanceof class_3222 player) {
            // The reported total is each times the target count, which matches the multiplied
            // store up to float rounding.
            player.method_7353(class_2561.method_43470(String.format(
                    "Full Counter releases %.0f across %d", each * targets.size(), targets.size()))
                    .method_27692(class_124.field_1076), true);
        }
    }

    @Nullable
    private static class_3218 levelOf(MinecraftServer server, Barrier barrier) {
        for (class_3218 level : server.method_3738()) {
            // Matches the level's dimension id string against barrier.dimension, and returns null
            // when no level matches.
            if (level.method_27983().method_29177().toString().equals(barrier.dimension)) {
                return level;
            }
        }
        return null;
    }

    public static void reset() {
        // Drops every held charge without discharging any of them.
        STORED.clear();
    }
}
