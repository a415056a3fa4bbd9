package com.dravovik.events;

import com.dravovik.api.BarrierEvents;
import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.platform.event.CriticalHitContext;
import com.dravovik.platform.event.DamageContext;
import com.dravovik.util.BarrierPerf;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1676;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5134;
import net.minecraft.class_8103;
import net.minecraft.server.MinecraftServer;

/**
 * Acceleration barrier. While the owner is inside, landing critical hits stacks a <b>boost level</b>
 * (capped), and each level adds to a movement-speed modifier on the owner. Projectiles the owner
 * fires launch faster in proportion to their boost. Non-magic damage taken inside the barrier is
 * converted into heat-wave damage, and from a configured boost level on, nearby enemies take heat
 * periodically. Reaching the maximum boost makes the barrier <b>overheat</b>: everything close to
 * the owner takes heat-wave damage and the barrier collapses.
 *
 * <p>Boost state of entities no longer inside their barrier is dropped on every scan.
 */
public final class AccelerationHandler {

    private AccelerationHandler() {}

    /** The movement-speed modifier we apply/remove, so we never clobber the player's own modifiers. */
    private static final class_2960 SPEED_ID = class_2960.method_60655("dravovik", "acceleration_boost");

    /** Each owner's current boost level. */
    private static final Map<UUID, Integer> BOOST = new HashMap<>();
    /** Next wall-clock time (ms) a crit may raise the boost again. */
    private static final Map<UUID, Long> CRIT_READY = new HashMap<>();
    /** Next wall-clock time (ms) their boost decays by one. */
    private static final Map<UUID, Long> DECAY_AT = new HashMap<>();

    /**
     * Server ticks counted by this handler. Scans run on every multiple of the scan interval, so
     * the aura can only fire on ticks that are multiples of both intervals.
     */
    private static int tickCounter = 0;

    /** Current boost level for an owner - also read when scaling their projectiles. */
    public static int boostOf(UUID ownerId) {
        // Owners with no entry are at level 0.
        return BOOST.getOrDefault(ownerId, 0);
    }

    // ---- damage conversion and the owner's criticals ----------------------------------------

    /** Non-magic damage taken inside an acceleration barrier is replaced by heat-wave damage. */
    public static void onIncomingDamage(DamageContext event) {
        class_1309 victim = event.victim();
        // Conversion runs only on the server side.
        if (!(victim.method_37908() instanceof class_3218 level)) return;
        CustomBarriersConfig.Uniques.Acceleration cfg = CustomBarriersConfig.get().uniques.acceleration;
        if (!cfg.convertDamageToFlame) return;
        Barrier b = UniqueFieldSupport.barrierAround(level, victim.method_19538(), t -> t.acceleration);
        if (b == null) return;
        class_1282 source = event.source();
        if (isMagic(source)) return;
        // Sources carrying either of these two tags keep their original damage.
        if (source.method_48789(class_8103.field_42246)) return;
        if (source.method_48789(class_8103.field_42242)) return;
        class_1297 attacker = source.method_5529();
        // Read the amount before cancelling so the heat wave deals the same damage.
        float damage = event.amount();
        event.cancel();
        // Briefly drop the entity i-frame so the replacement heat wave can actually register.
        victim.field_6008 = 0;
        victim.method_5643(TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.HEAT_WAVE,
                attacker), damage);
        level.method_14199(class_2398.field_11240, victim.method_23317(),
                victim.method_23318() + victim.method_17682() * 0.5, victim.method_23321(), 8, 0.3, 0.3, 0.3, 0.02);
    }

    /**
     * Called once a crit has landed. If the attacker is a player owning the acceleration barrier
     * around them, raise the boost (per-owner cooldown). Maxing the boost overheats the barrier.
     */
    public static void onCriticalHit(CriticalHitContext event) {
        // Only players can build boost. The barrier must also be one they own (checked below).
        if (!(event.attacker() instanceof class_3222 player)) return;
        if (!(player.method_37908() instanceof class_3218 level)) return;
        Barrier b = UniqueFieldSupport.barrierAround(level, player.method_19538(), t -> t.acceleration);
        if (b == null) return;
        if (!b.isOwner(player.method_5667())) return;
        CustomBarriersConfig.Uniques.Acceleration cfg = CustomBarriersConfig.get().uniques.acceleration;
        long now = System.currentTimeMillis();
        Long ready = CRIT_READY.get(player.method_5667());
        // A missing entry means this is the first crit, so it counts straight away.
        if (ready != null && ready > now) return; // crit cooldown - each hit raises the boost only so fast
        // A negative cooldown is clamped to 0, which lets every crit raise the boost.
        CRIT_READY.put(player.method_5667(), now + (long) (Math.max(0.0, cfg.critCooldownSeconds) * 1000));
        // The cap is at least 1, so one crit can always reach it.
        int max = Math.max(1, cfg.maxBoost);
        int next = Math.min(boostOf(player.method_5667()) + 1, max);
        setBoost(player, next, cfg);
        // Every counted crit restarts the decay timer. A decay time below 0.05 s is raised to 50
        // ms.
        DECAY_AT.put(player.method_5667(), now + (long) (Math.max(0.05, cfg.decaySeconds) * 1000));
        player.method_7353(class_2561.method_43470(
                "Boost " + next + "/" + max).method_27692(next >= max ? class_124.field_1061 : class_124.field_1065), true);
        level.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_14970, class_3419.field_15248, 0.5F, 1.0F + next * 0.06F);
        // The boost is stored at max first. Overheat then resets it to 0 and collapses the
        // barrier.
        if (next >= max) overheat(level, b, player, cfg);
    }

    /**
     * Called when an entity spawns into the world. If it is a projectile fired by a boosted owner
     * inside their acceleration barrier, multiply its velocity by
     * {@code projectileSpeedPerBoost ^ boost}. Only the spawn velocity is touched.
     */
    public static void onProjectileSpawn(class_1297 spawned) {
        if (!(spawned instanceof class_1676 projectile)) return;
        if (!(projectile.method_37908() instanceof class_3218 level)) return;
        class_1297 shooter = projectile.method_24921();
        // Projectiles with no owner are never scaled.
        if (shooter == null) return;
        int boost = boostOf(shooter.method_5667());
        // Cheap map lookup first, so unboosted shooters skip the barrier search.
        if (boost <= 0) return;
        // The barrier is looked up at the projectile's position, not the shooter's.
        Barrier b = UniqueFieldSupport.barrierAround(level, projectile.method_19538(), t -> t.acceleration);
        if (b == null || !b.isOwner(shooter.method_5667())) return;
        double perBoost = CustomBarriersConfig.get().uniques.acceleration.projectileSpeedPerBoost;
        // A factor of 1 or less would not speed the projectile up, so it is left alone.
        if (perBoost <= 1.0) return;
        // Compounds per level, e.g. 1.1 at boost 3 gives 1.1^3 = 1.331x velocity.
        double scale = Math.pow(perBoost, boost);
        projectile.method_18799(projectile.method_18798().method_1021(scale));
        // Flag the velocity change so it is synced to clients.
        projectile.field_6007 = true;
    }

    // ---- periodic: track owners inside their barrier, decay boost, heat aura ---------------

    public static void onServerTick(MinecraftServer server) {
        long perfT0 = BarrierPerf.begin();
        try {
            perfTimedTick(server);
        } finally {
            BarrierPerf.end("acceleration", perfT0);
        }
    }

    private static void perfTimedTick(MinecraftServer server) {
        CustomBarriersConfig.Uniques u = CustomBarriersConfig.get().uniques;
        CustomBarriersConfig.Uniques.Acceleration cfg = u.acceleration;
        int scan = UniqueFieldSupport.ticks(u.fieldScanSeconds);
        if (++tickCounter % scan != 0) return;
        long now = System.currentTimeMillis();
        // Only checked on scan ticks. With a 20-tick scan and a 50-tick aura, the aura fires at
        // tick 100, 200, ...
        boolean auraNow = tickCounter % UniqueFieldSupport.ticks(cfg.auraIntervalSeconds) == 0;
        // Owners found inside their own live acceleration barrier, in any dimension. Everyone else
        // is reset after the loop.
        Set<UUID> stillInside = new HashSet<>();
        for (class_3218 level : server.method_3738()) {
            for (Barrier b : BarrierManager.in(level)) {
                if (BarrierManager.isFading(b)) continue;
                BarriersConfig.BarrierType type = BarrierManager.typeDef(b);
                if (type == null || !type.acceleration) continue;
                class_1309 owner = UniqueFieldSupport.ownerIn(level, b);
                // An owner outside is not added to stillInside, so their boost is reset below.
                if (owner == null || !b.contains(owner.method_19538())) continue;
                stillInside.add(owner.method_5667());
                int boost = boostOf(owner.method_5667());
                // Owners at level 0 need neither decay nor aura.
                if (boost <= 0) continue;
                // Passive decay - the boost drops by one level once its decay time has passed.
                Long decayAt = DECAY_AT.get(owner.method_5667());
                // Without a scheduled decay the level holds. At most one level drops per scan,
                // however late the scan is.
                if (decayAt != null && decayAt <= now) {
                    setBoost(owner, boost - 1, cfg);
                    if (boost - 1 > 0) {
                        DECAY_AT.put(owner.method_5667(), now + (long) (Math.max(0.05, cfg.decaySeconds) * 1000));
                    } else {
                        DECAY_AT.remove(owner.method_5667());
                    }
                    // The aura below uses the level after decay.
                    boost = boost - 1;
                }
                // The heat aura, grown by the latest boost level.
                if (auraNow && boost >= Math.max(1, cfg.auraStartBoost)) {
                    heatAura(level, b, type, owner, boost, cfg);
                }
            }
        }
        // Owners who left (or whose barrier vanished) drop back to vanilla speed + level 0.
        for (UUID id : List.copyOf(BOOST.keySet())) {
            if (stillInside.contains(id)) continue;
            class_1309 gone = UniqueFieldSupport.resolve(server, id);
            // An entity that cannot be resolved cannot have its modifier removed, so only its
            // bookkeeping is dropped.
            if (gone != null) setBoost(gone, 0, cfg);
            else clear(id);
        }
    }

    /** Scorch non-friendly occupants close to the owner, and show heat around the owner. */
    private static void heatAura(class_3218 level, Barrier b, BarriersConfig.BarrierType type, class_1309 owner,
            int boost, CustomBarriersConfig.Uniques.Acceleration cfg) {
        // Grows per level above the start level, e.g. radius 4, 0.5 per level, start 3, boost 5
        // gives 4 + 0.5*2 = 5.
        double radius = Math.max(0.0, cfg.auraRadius)
                + Math.max(0.0, cfg.auraRadiusPerBoost) * (boost - Math.max(1, cfg.auraStartBoost));
        if (radius <= 0) return;
        float damage = (float) Math.max(0.0, cfg.auraDamage);
        for (class_1309 e : UniqueFieldSupport.occupants(level, b)) {
            if (e == owner) continue;
            if (UniqueFieldSupport.isFriendly(b, type, e)) continue;
            // Squared distances are compared to avoid a square root.
            if (e.method_19538().method_1025(owner.method_19538()) > radius * radius) continue;
            // With zero aura damage, targets still get particles but take no hit.
            if (damage > 0f) {
                e.field_6008 = 0; // pulses every aura tick must actually register
                e.method_5643(TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.HEAT_WAVE, owner),
                        damage);
            }
            level.method_14199(class_2398.field_11240, e.method_23317(), e.method_23318() + e.method_17682() * 0.5,
                    e.method_23321(), 5, 0.3, 0.3, 0.3, 0.03);
        }
        // Heat particles around the owner, spread with the aura radius.
        level.method_14199(class_2398.field_11239, owner.method_23317(),
                owner.method_23318() + owner.method_17682() * 0.5, owner.method_23321(),
                (int) Math.min(40, radius * 3), radius * 0.4, 0.5, radius * 0.4, 0.0);
    }

    /**
     * Max boost burst: heat-wave damage to every living entity near the owner, then the boost is
     * reset and the barrier collapses.
     */
    private static void overheat(class_3218 level, Barrier b, class_1309 owner,
            CustomBarriersConfig.Uniques.Acceleration cfg) {
        class_243 at = owner.method_19538();
        double radius = Math.max(0.0, cfg.overheatRadius);
        float damage = (float) Math.max(0.0, cfg.overheatDamage);
        if (radius > 0f && damage > 0f) {
            // The box pre-selects entities. The predicate then keeps only those inside the sphere.
            class_238 box = owner.method_5829().method_1014(radius);
            for (class_1309 e : level.method_8390(class_1309.class, box,
                    e -> e.method_5805() && e.method_19538().method_1025(at) <= radius * radius)) {
                if (e == owner) continue; // the owner is spared - the burst is a hazard for others
                e.field_6008 = 0;
                e.method_5643(TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.HEAT_WAVE, owner),
                        damage);
            }
        }
        level.method_14199(class_2398.field_11221, at.field_1352, at.field_1351 + 1.0, at.field_1350,
                (int) Math.max(1, radius / 3), radius * 0.3, 1.0, radius * 0.3, 0.0);
        level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_15152.comp_349(),
                class_3419.field_15248, 4.0F, 0.6F);
        if (owner instanceof class_3222 sp) {
            sp.method_7353(class_2561.method_43470("The barrier overheats and bursts!")
                    .method_27692(class_124.field_1061), true);
        }
        // Reset the boost and remove the speed modifier before the barrier is removed.
        setBoost(owner, 0, cfg);
        if (level.method_8503() != null) {
            BarrierPulseHandler.removeImmediately(level.method_8503(), b, BarrierEvents.RemoveCause.COLLAPSED, true);
        }
    }

    // ---- boost level <-> movement-speed modifier bookkeeping -------------------------------

    private static void setBoost(class_1309 owner, int level, CustomBarriersConfig.Uniques.Acceleration cfg) {
        // Keeps the level within 0..max, where max is at least 1. Level 0 or below drops all state
        // for the owner.
        int clamped = Math.max(0, Math.min(level, Math.max(1, cfg.maxBoost)));
        if (clamped <= 0) {
            clear(owner.method_5667());
            removeSpeed(owner);
            return;
        }
        BOOST.put(owner.method_5667(), clamped);
        // Modifier value is level times speedPerBoost, e.g. 3 * 0.02 = 0.06. A negative rate
        // counts as 0.
        applySpeed(owner, clamped * Math.max(0.0, cfg.speedPerBoost));
    }

    private static void clear(UUID id) {
        BOOST.remove(id);
        DECAY_AT.remove(id);
        CRIT_READY.remove(id);
    }

    private static void applySpeed(class_1309 owner, double amount) {
        class_1324 instance = owner.method_5996(class_5134.field_23719);
        if (instance == null) return;
        class_1322 existing = instance.method_6199(SPEED_ID);
        // Exact comparison skips re-adding when the value is unchanged, which is the common case
        // on repeated calls.
        if (existing != null && existing.comp_2449() == amount) return; // already correct
        // An id may be held only once, so the old modifier is removed before the new value is
        // added.
        if (existing != null) instance.method_6200(SPEED_ID);
        instance.method_26835(new class_1322(SPEED_ID, amount, class_1322.class_1323.field_6328));
    }

    private static void removeSpeed(class_1309 owner) {
        class_1324 instance = owner.method_5996(class_5134.field_23719);
        if (instance == null) return;
        if (instance.method_6199(SPEED_ID) != null) instance.method_6200(SPEED_ID);
    }

    private static boolean isMagic(class_1282 source) {
        if (source instanceof TensuraDamageSource tds) {
            // Counts as magic only if it carries a magic type or an ability instance. Every other
            // source is non-magic and gets converted.
            return tds.tensura$getMagicType() != null || tds.tensura$getAbilityInstance() != null;
        }
        return false;
    }

    /** Remove the speed modifier from every boosted entity and clear all boost state. */
    public static void restoreAll(MinecraftServer server) {
        // Iterate over a copy. Entities that cannot be resolved keep their modifier, but their
        // state is still cleared below.
        for (UUID id : List.copyOf(BOOST.keySet())) {
            class_1309 owner = UniqueFieldSupport.resolve(server, id);
            if (owner != null) removeSpeed(owner);
        }
        BOOST.clear();
        CRIT_READY.clear();
        DECAY_AT.clear();
    }
}
