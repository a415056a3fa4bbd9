package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.platform.event.DeathContext;
import com.dravovik.util.BarrierPerf;

import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_124;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4081;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Last Chance: once per barrier, a friendly non-owner member who dies inside the field is revived
 * with a share of their max health and energy, cleansed of harmful effects and made briefly
 * invulnerable. Revives are additionally limited per entity by an in-memory cooldown.
 *
 * On every field scan, friendly non-owner members below the rally health threshold receive a
 * Strength effect plus transient attack-speed / move-speed / swim-speed modifiers; the modifiers
 * are stripped again once an entity no longer qualifies.
 */
public final class LastChanceHandler {
    private LastChanceHandler() {}

    /**
     * This scan counter is separate from the wall handler's own counter.
     */
    private static int tickCounter = 0;

    private static final class_2960 RALLY_ID =
            class_2960.method_60655("dravovik", "last_chance_rally");

    /** Barrier ids whose revive has already been used. */
    private static final Set<Integer> SPENT = new HashSet<>();

    /** Cooldown: per-entity time (ms) until which no further revive is granted. */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();

    /** Entities currently carrying the rally modifiers, so they can be stripped later. */
    private static final Set<UUID> RALLIED = new HashSet<>();

    /** Registry ids tried in order for a swim-speed attribute; if none exists the swim bump is skipped. */
    private static final List<String> SWIM_ATTRIBUTE_IDS = List.of(
            "manascore_attribute:swim_speed_multiplier",
            "minecraft:water_movement_efficiency");

    /**
     * Resolved lazily on first use. The flag lets a failed lookup be remembered as null instead of
     * retried.
     */
    private static class_6880<class_1320> swimAttribute;
    private static boolean swimAttributeResolved = false;

    /**
     * Cancels the death of a friendly non-owner inside the first unspent last-chance field found.
     * Any other death stands.
     */
    public static void onLivingDeath(DeathContext event) {
        class_1309 dead = event.victim();
        if (!(dead.method_37908() instanceof class_3218 level)) return;

        // These damage types never trigger a revive.
        if (event.source().method_49708(class_8111.field_42347)
                || event.source().method_49708(class_8111.field_44869)) return;

        CustomBarriersConfig.Baseline b = CustomBarriersConfig.get().baseline;
        long now = System.currentTimeMillis();
        Long cool = COOLDOWNS.get(dead.method_5667());
        // A stored time later than now blocks the revive; the scan drops entries once the time is
        // less than or equal to now.
        if (cool != null && cool > now) return;

        // Find the first not-spent last_chance field the dead entity is inside, then cancel the death.
        for (Barrier barrier : BarrierManager.at(level, dead.method_19538())) {
            if (BarrierManager.isFading(barrier)) continue;
            BarriersConfig.BarrierType def = BarrierManager.typeDef(barrier);
            if (def == null || !def.lastChance) continue;
            // A spent barrier is skipped, but a later overlapping last-chance field may still
            // revive the entity.
            if (SPENT.contains(barrier.id)) continue;
            if (barrier.isOwner(dead.method_5667())) continue;
            if (!UniqueFieldSupport.isFriendly(barrier, def, dead)) continue;

            // Spend the field for this barrierId.
            SPENT.add(barrier.id);
            // A cooldown of 30 seconds stores now + 30000 ms. Negative config values clamp to 0,
            // which gives no cooldown.
            COOLDOWNS.put(dead.method_5667(), now + (long) (Math.max(0.0, CustomBarriersConfig.get().uniques.lastChance.cooldownSeconds) * 1000.0));

            // Only one barrier is spent per death, because the method returns right after
            // cancelling.
            revive(level, dead, b);
            event.cancel();
            return;
        }

        // No eligible field — the death stands.
        return;
    }

    private static void revive(class_3218 level, class_1309 dead,
                               CustomBarriersConfig.Baseline b) {
        // Restore health to at least the configured share of max health.
        float hpFraction = (float) Math.max(0.0, Math.min(1.0,
                CustomBarriersConfig.get().uniques.lastChance.reviveHealthPercent));
        // Health is never lowered: with max 20 and 0.5, a body at 4 rises to 10 and one at 12
        // stays at 12.
        dead.method_6033(Math.max(dead.method_6032(), dead.method_6063() * hpFraction));

        // Brief invulnerability so a chasing PVP/AOE doesn't immediately delete them again.
        dead.field_6213 = 0;
        // Taking the max keeps any longer invulnerability the entity already has.
        dead.field_6008 = Math.max(
                UniqueFieldSupport.ticks(CustomBarriersConfig.get().uniques.lastChance.invulnerabilitySeconds),
                dead.field_6008);

        // Remove harmful effects, then reset the entity's Tensura effect storage.
        Predicate<class_6880<class_1291>> harmfulOnly = effect ->
                (effect.comp_349()).method_18792() == class_4081.field_18272;
        TensuraMobEffect.removePredicateEffect(dead, harmfulOnly);
        TensuraStorages.resetEffect(dead);

        // Entities without existence storage are revived with health only.
        IExistence ep = TensuraStorages.getExistenceFrom(dead);
        if (ep != null) {
            // Restore a fraction of the three Tensura energy pools so the revived body can cast again.
            double enP = Math.max(0.0, Math.min(1.0,
                    CustomBarriersConfig.get().uniques.lastChance.reviveEnergyPercent));
            // Each pool only rises: with max aura 100 and 0.25, aura below 25 becomes 25.
            ep.setSpiritualHealth(Math.max(ep.getSpiritualHealth(),
                    dead.method_45325(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * enP));
            ep.setAura(Math.max(ep.getAura(), EnergyHelper.getMaxAura(dead) * enP));
            ep.setMagicule(Math.max(ep.getMagicule(), EnergyHelper.getMaxMagicule(dead) * enP));
            ep.markDirty();
        }

        // Feedback: a revive sound and a particle burst so the player sees it land.
        level.method_43128(null, dead.method_23317(), dead.method_23318(), dead.method_23321(),
                class_3417.field_14931, class_3419.field_15248, 1.0f, 1.0f);
        // Particles are centred at half the entity's height.
        level.method_14199(class_2398.field_11220,
                dead.method_23317(), dead.method_23318() + dead.method_17682() * 0.5, dead.method_23321(),
                60, 0.6, 0.8, 0.6, 0.2);

        // Only players receive the revive message.
        if (dead instanceof class_3222 sp) {
            sp.method_43496(class_2561.method_43470(
                    "The barrier gave you a second chance.").method_27692(class_124.field_1065));
        }
    }

    public static void onServerTick(MinecraftServer server) {
        long perfT0 = BarrierPerf.begin();
        try {
            perfTimedTick(server);
        } finally {
            BarrierPerf.end("last_chance", perfT0);
        }
    }

    private static void perfTimedTick(MinecraftServer server) {
        CustomBarriersConfig.Baseline base = CustomBarriersConfig.get().baseline;
        // The scan interval also sets the Strength duration in rally.
        int scanTicks = UniqueFieldSupport.ticks(CustomBarriersConfig.get().uniques.fieldScanSeconds);
        if (++tickCounter % scanTicks != 0) return;

        // Drop spent-flags whose barrier has gone away.
        SPENT.removeIf(barrierId -> BarrierManager.byId(barrierId) == null);

        long now = System.currentTimeMillis();
        // Expired cooldowns are pruned here so the map does not keep every revived entity.
        COOLDOWNS.values().removeIf(t -> t <= now);

        Set<UUID> ralliedNow = new HashSet<>();
        // Clamped only from below, so values above 1 rally members at full health.
        double rallyThreshold = Math.max(0.0, CustomBarriersConfig.get().uniques.lastChance.rallyHealthThreshold);

        for (class_3218 level : server.method_3738()) {
            for (Barrier b : BarrierManager.in(level)) {
                if (BarrierManager.isFading(b)) continue;
                BarriersConfig.BarrierType def = BarrierManager.typeDef(b);
                if (def == null || !def.lastChance) continue;
                for (class_1309 e : UniqueFieldSupport.occupants(level, b)) {
                    if (b.isOwner(e.method_5667())) continue;
                    if (!UniqueFieldSupport.isFriendly(b, def, e)) continue;
                    // Entities with no max health are skipped, which keeps a 0 threshold from
                    // matching 0 health.
                    if (e.method_6063() <= 0f) continue;
                    // With max 20 and threshold 0.3, members at 6.0 or less are rallied.
                    if (e.method_6032() > e.method_6063() * rallyThreshold) continue;
                    rally(e, base, scanTicks);
                    ralliedNow.add(e.method_5667());
                }
            }
        }

        // Strip rally from previously rallied entities that no longer qualify.
        for (UUID prior : List.copyOf(RALLIED)) {
            if (ralliedNow.contains(prior)) continue;
            class_1309 e = UniqueFieldSupport.resolve(server, prior);
            if (e != null) stripRally(e);
            RALLIED.remove(prior);
        }
        RALLIED.addAll(ralliedNow);
    }

    private static void rally(class_1309 e, CustomBarriersConfig.Baseline base, int scanTicks) {
        // Levels below 1 become 1. The amplifier is level − 1, so level 2 gives amplifier 1; with
        // scanTicks 40 the effect lasts 120 ticks.
        int level = Math.max(1, CustomBarriersConfig.get().uniques.lastChance.rallyStrengthLevel);
        // A Strength effect lasting three scan intervals, so it lapses unless a later scan
        // re-applies it while the member is still eligible.
        e.method_6092(new class_1293(class_1294.field_5910, scanTicks * 3,
                level - 1, false, false, true));

        // Attack, move and swim speed modifiers; addOrReplace updates them in place when the
        // configured amount changes instead of stacking them.
        addOrReplace(e, class_5134.field_23723,
                CustomBarriersConfig.get().uniques.lastChance.rallyAttackSpeed);
        addOrReplace(e, class_5134.field_23719,
                CustomBarriersConfig.get().uniques.lastChance.rallyMoveSpeed);
        // The swim bump is skipped when no listed swim attribute exists.
        class_6880<class_1320> swim = swimAttribute();
        if (swim != null) {
            addOrReplace(e, swim,
                    CustomBarriersConfig.get().uniques.lastChance.rallySwimSpeed);
        }
    }

    private static void stripRally(class_1309 e) {
        removeModifier(e, class_5134.field_23723);
        removeModifier(e, class_5134.field_23719);
        class_6880<class_1320> swim = swimAttribute();
        if (swim != null) removeModifier(e, swim);
    }

    @Nullable
    private static class_6880<class_1320> swimAttribute() {
        if (swimAttributeResolved) return swimAttribute;
        swimAttributeResolved = true;
        for (String id : SWIM_ATTRIBUTE_IDS) {
            Optional<class_6880.class_6883<class_1320>> ref =
                    class_7923.field_41190.method_55841(class_2960.method_60654(id));
            if (ref.isPresent()) { swimAttribute = ref.get(); return swimAttribute; }
        }
        return null; // no swim-speed attribute on this server build — silently skip
    }

    /**
     * RALLY_ID differs from the wall's id, so stripping one kind of modifier never removes the
     * other.
     */
    private static void addOrReplace(class_1309 e, class_6880<class_1320> attr, double amount) {
        if (amount == 0.0) return;
        class_1324 inst = e.method_5996(attr);
        if (inst == null) return;
        class_1322 existing = inst.method_6199(RALLY_ID);
        if (existing != null && existing.comp_2449() == amount) return;
        if (existing != null) inst.method_6200(RALLY_ID);
        inst.method_26835(new class_1322(RALLY_ID, amount, class_1322.class_1323.field_6328));
    }

    private static void removeModifier(class_1309 e, class_6880<class_1320> attr) {
        class_1324 inst = e.method_5996(attr);
        if (inst != null && inst.method_6199(RALLY_ID) != null) inst.method_6200(RALLY_ID);
    }

    /**
     * Also clears SPENT and COOLDOWNS, so every barrier can revive again and no entity stays on
     * cooldown.
     */
    public static void restoreAll(MinecraftServer server) {
        for (UUID id : List.copyOf(RALLIED)) {
            class_1309 e = UniqueFieldSupport.resolve(server, id);
            if (e != null) stripRally(e);
        }
        RALLIED.clear();
        SPENT.clear();
        COOLDOWNS.clear();
    }
}
