/*
 * Runs the soul-consume barrier effect. Each barrier pulse hands onPulse the entities inside, and
 * at most once per configured interval per barrier it strips a fraction of current spiritual
 * health from every eligible victim. The owner's EP decides which targets are strong enough to be
 * out of scope; it is taken live when the owner is online and otherwise from the value stored on
 * the barrier. onDeath is called separately on deaths and credits soul points to one owning
 * player. Per-barrier cooldowns are kept in NEXT_BITE, and reset clears them.
 */
package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Soul Consume runtime. Each active soul-consume barrier periodically takes a chunk of
 * {@link IExistence#getSpiritualHealth()} from non-ally entities standing inside it (only against targets
 * within the caster's power scale), gaining a few {@link IExistence#getSoulPoints()} back whenever
 * a non-player dies inside it. Spiritual life forms lose a larger share.
 */
public final class SoulConsumeHandler {

    private SoulConsumeHandler() {}

    /**
     * Barrier id mapped to the earliest game time at which that barrier may bite again; it is
     * concurrent because nothing here ties it to one thread.
     */
    private static final Map<Integer, Long> NEXT_BITE = new ConcurrentHashMap<>();

    public static void onPulse(class_3218 level, Barrier barrier, BarriersConfig.BarrierType type, List<class_1309> inside) {
        // An empty inside list returns before the cooldown is armed, so the first occupied pulse
        // bites at once.
        if (!type.soulConsume || inside.isEmpty()) return;
        CustomBarriersConfig.Uniques.SoulConsume config = CustomBarriersConfig.get().uniques.soulConsume;
        if (config.spiritualPercent <= 0) return;
        long now = level.method_8510();
        Long next = NEXT_BITE.get(barrier.id);
        if (next != null && now < next) return;
        // The cooldown is armed before any victim is checked, so a pulse whose victims are all
        // filtered out still uses up the interval. The interval is floored at one tick:
        // intervalSeconds 2.5 gives 50 ticks, and 0 gives 1.
        NEXT_BITE.put(barrier.id, now + (long) Math.max(1.0, config.intervalSeconds * 20.0));

        // Computed once per pulse and shared by every victim's power-scale check.
        double ours = ownerEp(level, barrier);
        for (class_1309 victim : inside) {
            if (barrier.isOwner(victim.method_5667()) || BarrierManager.isAlly(barrier.owner, victim.method_5667())) continue;
            if (victim instanceof class_1657 player && (player.method_7337() || player.method_31549().field_7480)) continue;
            if (!BarrierFilters.matches(barrier, type, victim)) continue;
            // A multiplier of 0 or less turns the cap off. With ours 1000 and a multiplier of 2, a
            // victim with EP 2500 is skipped.
            if (config.maxTargetEpMultiplier > 0 && BarrierFilters.epOf(victim) > ours * config.maxTargetEpMultiplier) continue;

            IExistence existence = TensuraStorages.getExistenceFrom(victim);
            if (existence == null) continue;
            double spiritual = existence.getSpiritualHealth();
            if (spiritual <= 0) continue;

            // The share is a fraction of the victim's current spiritual health, so repeated bites
            // shrink it geometrically. For example, a share of 0.1 with a race multiplier of 3
            // gives 0.3, and 50 health becomes 35. Multipliers below 1 are raised to 1, and the
            // share is clamped at 1, which empties the pool.
            double share = Math.max(0, config.spiritualPercent);
            if (spiritualLifeForm(victim)) share *= Math.max(1.0, config.spiritualRaceMultiplier);
            existence.setSpiritualHealth(Math.max(0.0, spiritual - spiritual * Math.min(1.0, share)));
        }
    }

    private static double ownerEp(class_3218 level, Barrier barrier) {
        if (barrier.owner == null) return barrier.ownerEp;
        class_3222 owner = level.method_8503().method_3760().method_14602(barrier.owner);
        // The stored barrier EP acts as a floor, so an offline owner or a weaker live reading
        // never lowers the cap.
        return Math.max(barrier.ownerEp, owner == null ? 0 : BarrierFilters.epOf(owner));
    }

    private static boolean spiritualLifeForm(class_1309 entity) {
        try {
            Optional<ManasRaceInstance> race = RaceAPI.getRaceFrom(entity).getRace();
            if (race.isEmpty()) return false;
            // Divine races are excluded even when tagged spiritual; any failure while resolving
            // the race counts as not spiritual.
            return race.get().is(TensuraRaceTags.SPIRITUAL) && !race.get().is(TensuraRaceTags.DIVINE);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Called from the death hook: a non-player death inside an owner's soul-consume barrier feeds them souls. */
    public static void onDeath(class_1309 dead) {
        if (!(dead.method_37908() instanceof class_3218 level)) return;
        if (dead instanceof class_1657) return;
        for (Barrier barrier : BarrierManager.at(level, dead.method_19538())) {
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null || !type.soulConsume || barrier.owner == null) continue;
            class_3222 owner = level.method_8503().method_3760().method_14602(barrier.owner);
            if (owner == null) continue;
            IExistence existence = TensuraStorages.getExistenceFrom(owner);
            if (existence == null) continue;
            CustomBarriersConfig.Uniques.SoulConsume config = CustomBarriersConfig.get().uniques.soulConsume;
            int gained = Math.max(0, config.soulsPerKill);
            // A non-positive soulsPerKill ends the whole call, so no other barrier is tried.
            if (gained <= 0) return;
            existence.setSoulPoints(existence.getSoulPoints() + gained);
            owner.method_7353(class_2561.method_43470("Soul consumed (+" + gained + ")").method_27692(class_124.field_1064), true);
            // Only the first soul-consume barrier with an online owner who has an existence record
            // is credited, even when barriers overlap.
            return;
        }
    }

    public static void reset() {
        NEXT_BITE.clear();
    }
}
