package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_1291;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

/**
 * On-demand repair. While standing inside an <i>owned</i> barrier, each repair signal spends
 * magicule and restores part of that barrier's integrity.
 *
 * <p>Notes: honours {@code castBlockingEffects} (a player who can't cast can't repair),
 * has a short re-press debounce, and heals per signal according to
 * {@link com.dravovik.config.BarriersConfig.BarrierType#repairPercentPerSecond}.
 */
public final class RepairService {

    /** Seconds represented by one repair signal. */
    private static final double SECONDS_PER_SIGNAL = 0.5;

    private RepairService() {}

    /** Per-player last repair press (ms) — debounces a held/spammed key. */
    private static final Map<UUID, Long> LAST_SIGNAL = new ConcurrentHashMap<>();

    /** Try to repair the barrier the caster is standing in. */
    public static void trigger(class_3222 player) {
        long now = System.currentTimeMillis();
        Long last = LAST_SIGNAL.get(player.method_5667());
        // The debounce window is 400 ms of wall-clock time, not ticks.
        if (last != null && now - last < 400) return;
        // The timestamp is set before every other check, so refused presses also restart the
        // window.
        LAST_SIGNAL.put(player.method_5667(), now);

        BarriersConfig config = BarriersConfig.get();
        // Honour castBlockingEffects (a creative-mode player bypasses it, as with the resource cost).
        if (!player.method_56992()) {
            for (String id : config.castBlockingEffects) {
                // A malformed id or a failed lookup is skipped silently, and the remaining ids are
                // still checked.
                try {
                    class_2960 rl = class_2960.method_60654(id.trim());
                    class_6880.class_6883<class_1291> effect = class_7923.field_41174.method_55841(rl).orElse(null);
                    if (effect != null && player.method_6059(effect)) {
                        actionbar(player, "Your abilities are sealed - you cannot mend the barrier.", class_124.field_1061);
                        return;
                    }
                } catch (Exception ignored) {}
            }
        }

        // Find an owned, repairable barrier the player stands inside.
        for (Barrier barrier : BarrierManager.at(player)) {
            if (!barrier.isOwner(player.method_5667())) continue;
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null || barrier.maxIntegrity <= 0 || type.repairPercentPerSecond <= 0) continue;
            // The first owned barrier that passes the type checks decides the outcome, even when
            // it is full or locked out; later barriers are never tried.
            if (barrier.integrity >= barrier.maxIntegrity) {
                actionbar(player, "Barrier is at full integrity.", class_124.field_1080);
                return;
            }
            // Combat lockout: the barrier can't be mended right after taking damage.
            double lockoutMs = Math.max(0, type.repairDamageLockoutSeconds) * 1000.0;
            // A lastDamageMillis of 0 counts as never damaged. For example, with a 5 s lockout and
            // a hit 2000 ms ago, the message shows 3s.
            if (barrier.lastDamageMillis > 0 && now - barrier.lastDamageMillis < lockoutMs) {
                actionbar(player, String.format("Barrier is under strain - repairs in %.0fs",
                        (lockoutMs - (now - barrier.lastDamageMillis)) / 1000.0), class_124.field_1061);
                return;
            }

            // For example, a maximum of 200 at 5% per second gives 200 × 0.05 × 0.5 = 5 per
            // signal.
            double heal = barrier.maxIntegrity * (type.repairPercentPerSecond / 100.0) * SECONDS_PER_SIGNAL;
            // Cap by the integrity still missing so magicule isn't burned on overheal.
            heal = Math.min(heal, barrier.maxIntegrity - barrier.integrity);
            double perIntegrity = Math.max(0.0, type.repairMagiculePerIntegrity);
            IExistence ep = TensuraStorages.getExistenceFrom(player);

            // If repair costs magicule, afford only what the pool can cover (a trickle if short,
            // rather than all-or-nothing).
            if (perIntegrity > 0 && !player.method_56992()) {
                // Without existence data, no repair happens and no message is shown.
                if (ep == null) return;
                // For example, at a cost of 2 per integrity with 4 magicule left, the repair heals
                // 2.
                heal = Math.min(heal, ep.getMagicule() / perIntegrity);
                // A heal of 0.01 or less counts as unaffordable, and nothing is spent.
                if (heal <= 0.01) {
                    actionbar(player, "Not enough magicules to repair.", class_124.field_1061);
                    return;
                }
                ep.setMagicule(ep.getMagicule() - heal * perIntegrity);
            }
            barrier.integrity = Math.min(barrier.maxIntegrity, barrier.integrity + heal);
            BarrierManager.markDirty();
            actionbar(player, String.format("Repairing: %,.0f/%,.0f", barrier.integrity, barrier.maxIntegrity),
                    class_124.field_1060);
            return;
        }
        actionbar(player, "Stand inside a barrier you own to repair it.", class_124.field_1080);
    }

    private static void actionbar(class_3222 player, String text, class_124 color) {
        player.method_7353(class_2561.method_43470(text).method_27692(color), true);
    }
}
