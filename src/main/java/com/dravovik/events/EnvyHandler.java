package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Envy: on a fixed interval, steals a random share of the magicule of
 * everything inside toward the online owner. Only part of the stolen amount
 * ({@code transferEfficiency}) reaches the owner, capped at the owner's maximum
 * magicule.
 *
 * <p>Only applies to {@link BarriersConfig.BarrierType#envy} barriers and skips
 * the owner, the owner's allies, creative or invulnerable players and anything
 * the Envy filter rejects.
 */
public final class EnvyHandler {
    private EnvyHandler() {
    }

    /** Next drain game time per barrier id, so the interval is honored across pulses. */
    private static final Map<Integer, Long> NEXT_DRAIN = new ConcurrentHashMap<>();

    public static void onPulse(class_3218 level, Barrier barrier, BarriersConfig.BarrierType type,
            List<class_1309> inside) {
        if (!type.envy || inside.isEmpty()) {
            return;
        }
        CustomBarriersConfig.Uniques.Envy cfg = CustomBarriersConfig.get().uniques.envy;
        // A zero or negative maximum turns Envy off, even when the minimum is positive.
        if (cfg.maxStealPercent <= 0.0) {
            return;
        }
        long now = level.method_8510();
        Long next = NEXT_DRAIN.get(barrier.id);
        if (next != null && now < next) {
            return;
        }
        // The next drain time is set before the owner check. A pulse while the owner is offline
        // uses up the interval, so that drain is skipped, not deferred. An interval of 2.5 s gives
        // 50 ticks, and the wait is never under one tick.
        NEXT_DRAIN.put(barrier.id, now + (long) Math.max(1.0, cfg.intervalSeconds * 20.0));

        class_3222 owner = barrier.owner == null ? null
                : level.method_8503().method_3760().method_14602(barrier.owner);
        if (owner == null) {
            return; // the owner must be online to receive the drain
        }
        IExistence master = TensuraStorages.getExistenceFrom(owner);
        if (master == null) {
            return;
        }
        double swallowed = 0.0;
        for (class_1309 entity : inside) {
            // Allies are looked up by the owner's UUID, so this needs a non-null owner, which the
            // earlier return guarantees.
            if (barrier.isOwner(entity.method_5667()) || BarrierManager.isAlly(barrier.owner, entity.method_5667())) {
                continue;
            }
            if (entity instanceof class_1657 p && (p.method_7337() || p.method_31549().field_7480)) {
                continue;
            }
            if (!BarrierFilters.matchesEnvy(barrier, type, entity)) {
                continue;
            }
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            if (existence == null || existence.getMagicule() <= 0.0) {
                continue;
            }
            // Percentage rolled per entity per drain between the configured bounds.
            double percent = cfg.minStealPercent + level.method_8409().method_43058()
                    * Math.max(0.0, cfg.maxStealPercent - cfg.minStealPercent);
            // The percent is a fraction of current magicule. Magicule 200 at 0.15 loses 30. A
            // fraction above 1 is clamped to everything the target holds.
            double drained = Math.min(existence.getMagicule(), existence.getMagicule() * Math.max(0.0, percent));
            if (drained <= 0.0) {
                continue;
            }
            existence.setMagicule(existence.getMagicule() - drained);
            // The target loses the full amount, but only the efficiency share reaches the owner.
            // 30 drained at 0.5 efficiency gives 15.
            swallowed += drained * Math.max(0.0, cfg.transferEfficiency);
        }
        if (swallowed <= 0.0) {
            return;
        }
        double max = EnergyHelper.getMaxMagicule(owner);
        double gainedTotal = master.getMagicule() + swallowed;
        // A non-positive maximum means the gain is not capped.
        master.setMagicule(max > 0.0 ? Math.min(max, gainedTotal) : gainedTotal);
    }

    /** Forget the cooldown for a removed barrier. */
    public static void forget(int barrierId) {
        NEXT_DRAIN.remove(barrierId);
    }

    public static void reset() {
        NEXT_DRAIN.clear();
    }
}
