package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.ability.BarrierSkillConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.skill.BarrierMasterSkill;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Barrier Float: a flat barrier disc that follows its caster, granting flight while it is up.
 * Toggling starts or stops the ride; the disc is moved to the caster every tick.
 */
public final class BarrierFloatService {
    private BarrierFloatService() {}

    // Disc colours, cycled one colour at a time.
    private static final List<String> DISC_COLOURS = BarrierMasterSkill.PALETTE;
    /**
     * Alpha 0.4, so the disc is mostly see-through.
     */
    private static final float DISC_ALPHA = 0.4f;          // ~2/5 opaque
    /** Colour cycle time of the disc, in seconds. */
    private static final double DISC_CYCLE_SECONDS = 3.0;

    /**
     * One ride per player. The disc is tracked by barrier id and fetched again each tick.
     */
    private static final class Platform {
        final java.util.UUID player;
        final int barrierId;
        final String dimension;
        /** Whether the ride granted flight permission, so it is taken back on stop. */
        final boolean grantedFlight;
        /** Overworld game time when the ride started, for the duration cap. */
        final long startTick;
        final boolean mastered;
        Platform(java.util.UUID player, int barrierId, String dimension, boolean grantedFlight, long startTick, boolean mastered) {
            this.startTick = startTick; this.mastered = mastered;
            this.player = player; this.barrierId = barrierId; this.dimension = dimension; this.grantedFlight = grantedFlight;
        }
    }

    /**
     * tick() walks a copy of the values, so end() may remove entries during the loop.
     */
    private static final Map<java.util.UUID, Platform> ACTIVE = new ConcurrentHashMap<>();

    public static boolean isUp(java.util.UUID player) { return ACTIVE.containsKey(player); }

    /** Start the ride, or end the active one. Returns false when it cannot start. */
    public static boolean toggle(net.minecraft.class_3222 player) {
        // A second toggle ends the ride as not broken, which still applies the cooldown.
        if (ACTIVE.containsKey(player.method_5667())) { end(ACTIVE.get(player.method_5667()), false); return true; }
        return start(player);
    }

    private static boolean start(net.minecraft.class_3222 player) {
        BarrierSkillConfig.BarrierFloat config = BarrierSkillConfig.get().BarrierMaster.barrierFloat();
        if (!config.enabled) return false;
        // Cost is scaled by the kept fraction. A cast cost of 100 with a costReduction of 0.25
        // charges 75.
        double cost = config.magiculeCastCost * costKeep(player);
        // The magicule check is skipped under the same method_56992() condition that spend() uses.
        if (!player.method_56992() && cost > 0) {
            io.github.manasmods.tensura.storage.ep.IExistence existence =
                    io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(player);
            if (existence == null || existence.getMagicule() < cost) {
                tell(player, "Not enough magicules for Barrier Float.", net.minecraft.class_124.field_1061);
                return false;
            }
        }
        Barrier disc = BarrierManager.createBarrierWalk(
                player.method_51469(), player,
                new net.minecraft.class_243(player.method_23317(), player.method_23318(), player.method_23321()),
                Math.max(0.5, config.radius), buildType(player, config));
        if (disc == null) return false; // creation refused - charge nothing
        // Charged only after the disc exists. The check above makes the clamp in spend() a no-op
        // here.
        spend(player, cost);
        // grantFlight runs before the ride is stored, so grantedFlight records whether flight was
        // already allowed. Mastery is read once, and it fixes this ride's cap and cooldown.
        ACTIVE.put(player.method_5667(), new Platform(player.method_5667(), disc.id, disc.dimension, grantFlight(player),
                player.field_13995.method_30002().method_8510(),
                CustomBarrierService.isMastered(player, "dravovik:barrier_master")));
        // Lift runs after registration, and it moves the disc together with the player.
        lift(player, disc, config);
        BarrierManager.playFormation(player.method_51469(), disc);
        return true;
    }

    /** Lifts the caster by {@code liftBlocks} when there is headroom, moving the disc with them. */
    private static void lift(net.minecraft.class_3222 player, Barrier disc, BarrierSkillConfig.BarrierFloat config) {
        // A negative lift clamps to 0, and 0 skips the lift entirely.
        double up = Math.max(0.0, config.liftBlocks);
        if (up <= 0.0 || !headroom(player, up)) return;
        net.minecraft.class_243 to = player.method_19538().method_1031(0, up, 0);
        BarrierEventHandler.forceTeleport(player, to);
        BarrierManager.moveBarrierFloat(disc, to);
    }

    /** Whether {@code up} blocks above the player, checked in 0.5-block steps, are clear of collision. */
    private static boolean headroom(net.minecraft.class_3222 player, double up) {
        net.minecraft.class_3218 level = player.method_51469();
        // Checks 0.5, 1.0, … up to up. The epsilon keeps the last step when up is 1.5. With up at
        // 1.2, only 0.5 and 1.0 are tested.
        for (double stepY = 0.5; stepY <= up + 1e-6; stepY += 0.5) {
            net.minecraft.class_238 test = player.method_5829().method_989(0, stepY, 0);
            if (!level.method_8587(player, test)) return false;
        }
        return true;
    }

    /** Grant flight for the duration of the ride. Returns whether we newly granted it, so
     *  {@link #revokeFlight} only takes back what we gave. The fly speed is the configured flight speed. */
    private static boolean grantFlight(net.minecraft.class_3222 player) {
        net.minecraft.class_1656 abilities = player.method_31549();
        // When field_7478 was already set, granted is false, so revokeFlight later leaves both
        // flags alone.
        boolean granted = !abilities.field_7478;
        if (granted) abilities.field_7478 = true;   // allow flight
        abilities.field_7479 = true;                // and engage it
        // Configured speeds below 0.005 are raised to 0.005.
        abilities.method_7248((float) Math.max(0.005, BarrierSkillConfig.get().BarrierMaster.barrierFloat().flightSpeed));
        player.method_7355();
        return granted;
    }

    /** Take the ride's flight back: always reset the speed to the vanilla default; only clear the
     *  allow/fly flags if the ride granted them. The change is synced to the client. */
    private static void revokeFlight(net.minecraft.class_3222 player, boolean grantedFlight) {
        net.minecraft.class_1656 abilities = player.method_31549();
        // The speed is reset to 0.05 even when the player had a different speed before the ride.
        abilities.method_7248(0.05f);
        if (grantedFlight) { abilities.field_7478 = false; abilities.field_7479 = false; }
        player.method_7355();
    }

    /** Ends the player's float, if any. */
    public static void stop(java.util.UUID player) { end(ACTIVE.get(player), false); }

    public static void tick(net.minecraft.server.MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        BarrierSkillConfig.BarrierFloat config = BarrierSkillConfig.get().BarrierMaster.barrierFloat();
        for (Platform platform : java.util.List.copyOf(ACTIVE.values())) {
            net.minecraft.class_3222 player = server.method_3760().method_14602(platform.player);
            Barrier disc = BarrierManager.byId(platform.barrierId);
            // The dimension is compared against the string id recorded when the disc was created.
            if (player == null || disc == null || !player.method_5805()
                    || !player.method_37908().method_27983().method_29177().toString().equals(platform.dimension)) {
                // Rider gone, dead or in another dimension: end the ride, as broken if the disc
                // has no integrity left.
                end(platform, disc != null && disc.maxIntegrity > 0.0 && disc.integrity <= 0.0);
                continue;
            }
            if (disc.maxIntegrity > 0.0 && disc.integrity <= 0.0) {      // broken while riding
                end(platform, true);
                continue;
            }
            // A positive hold cap ends the ride after that many seconds.
            double rideCap = platform.mastered ? config.maxHoldSecondsMastered : config.maxHoldSeconds;
            // The cap converts seconds to ticks: 30 s gives 600 ticks. A zero or negative cap
            // means no limit. The start tick came from this same method_30002() level.
            if (rideCap > 0 && server.method_30002().method_8510() - platform.startTick >= rideCap * 20.0) {
                tell(player, "Barrier Float faded.", net.minecraft.class_124.field_1080);
                end(platform, false);
                continue;
            }
            // Upkeep drains the caster who is carrying the disc.
            double upkeep = config.magiculeUpkeepPerSecond * costKeep(player) / 20.0;
            // Per-tick upkeep is per-second / 20. At 10/s with a 0.2 costReduction, that is 0.4
            // per tick. A caster who is short is drained to 0 and the ride ends.
            if (!charge(player, upkeep)) {
                tell(player, "Out of magicules - Barrier Float dropped.", net.minecraft.class_124.field_1080);
                end(platform, false);
                continue;
            }
            // Re-engage flight if it was switched off while airborne.
            if (!player.method_31549().field_7479 && !player.method_24828()) {
                player.method_31549().field_7479 = true;
                player.method_7355();
            }
            // The disc follows the player.
            BarrierManager.moveBarrierFloat(
                    disc, new net.minecraft.class_243(player.method_23317(), player.method_23318(), player.method_23321()));
        }
        // Fading discs keep following their caster; the entry is dropped once the disc or caster is gone.
        for (var chase : java.util.Map.copyOf(FADING).entrySet()) {
            // Only non-broken endings are added to FADING. Entries leave only when the disc or its
            // caster can no longer be found.
            Barrier disc = BarrierManager.byId(chase.getKey());
            net.minecraft.class_3222 caster = server.method_3760().method_14602(chase.getValue());
            if (disc == null || caster == null) { FADING.remove(chase.getKey()); continue; }
            BarrierManager.moveBarrierFloat(
                    disc, new net.minecraft.class_243(caster.method_23317(), caster.method_23318(), caster.method_23321()));
        }
    }

    /** Float-disc id -> caster, for discs still fading after their ride ended. */
    private static final Map<Integer, java.util.UUID> FADING = new ConcurrentHashMap<>();

    /**
     * A null platform is a no-op, so stop() is harmless for players without a ride.
     */
    private static void end(@Nullable Platform platform, boolean brokenCooldown) {
        if (platform == null) return;
        // Removed from ACTIVE before the disc is touched, so a tick running later no longer
        // handles this ride.
        ACTIVE.remove(platform.player);
        // Broken discs are not added, so a shattering disc is not moved by this class.
        if (!brokenCooldown) FADING.put(platform.barrierId, platform.player);
        BarrierSkillConfig.BarrierFloat config = BarrierSkillConfig.get().BarrierMaster.barrierFloat();
        MinecraftServer server = BarrierManager.server();
        Barrier disc = BarrierManager.byId(platform.barrierId);
        if (disc != null) {
            // A broken disc begins a shatter; otherwise the disc is dispelled.
            if (brokenCooldown && BarrierManager.beginShatter(disc))
                BarrierManager.markDirty();
            else BarrierManager.dispel(disc);
        }
        // With no server, or with the player offline, neither flight revocation nor the cooldown
        // happens.
        if (server == null) return;
        net.minecraft.class_3222 player = server.method_3760().method_14602(platform.player);
        if (player == null) return;
        revokeFlight(player, platform.grantedFlight);
        // Only a shatter is announced.
        if (brokenCooldown) {
            tell(player, "Barrier Float shattered.", net.minecraft.class_124.field_1080);
        }
        // Mastered riders use their own cooldown.
        double cooldownSecs = platform.mastered ? config.cooldownSecondsMastered : config.cooldownSeconds;
        // Rounded up and floored at 0. A cooldown of 2.3 s becomes 3.
        applyCooldown(player, (int) Math.ceil(Math.max(0.0, cooldownSecs)));
    }

    /** Puts the float on cooldown through the Barrier Master skill. */
    private static void applyCooldown(net.minecraft.class_3222 player, int seconds) {
        BarrierMasterSkill.applyCooldown(player, 1, seconds);
    }

    /** Builds the transient barrier type for the disc; it is never written into the config. */
    private static BarriersConfig.BarrierType buildType(net.minecraft.class_3222 player,
                                                        BarrierSkillConfig.BarrierFloat config) {
        // A fresh type is built per cast, so config edits apply from the next cast.
        BarriersConfig.BarrierType type = new BarriersConfig.BarrierType();
        type.shape = "barrier_float";
        type.radius = Math.max(0.5, config.radius);
        // Radius and maxRadius share the same 0.5 floor, so the disc cannot grow.
        type.maxRadius = Math.max(0.5, config.radius);   // flat disc - no growth
        type.integritySizeExponent = 0.0;
        type.upkeepSizeExponent = 0.0;
        // Integrity scales with the skill's health bonus.
        type.maxIntegrity = Math.max(0.0, config.maxIntegrity) * (1.0 + CustomBarrierService.skillPerks(player).healthBonus());
        type.magiculeCastCost = 0.0;            // the ride charges the skill's flat cast cost instead
        type.magiculeUpkeepPerSecond = 0.0;     // and the skill's own upkeep
        type.castCooldownSeconds = 0.0;
        type.maxPerPlayer = 0;
        type.layers = 1;                        // a single layer
        type.blockMeleeCrossWall = false;
        type.blockRangedCrossWall = false;
        type.blockProjectiles = false;
        type.sealOwnerAcrossWall = false;
        type.containment = false;
        type.blockEntry = false;
        type.wallDamageFactor = Math.max(0.0, config.wallDamageFactor);
        type.integrityRegenPerSecond = 0.0;
        type.integrityDrainPerEP = 0.0;
        type.contactDrainPerEntity = 0.0;
        type.contactDrainPercentPerSecond = 0.0;
        type.meleeHittable = false;
        // Rippling glass shell cycling through the disc colours.
        type.glassShell = true;
        type.glassRipple = true;
        type.glassColors = new java.util.ArrayList<>(DISC_COLOURS);
        type.gridColor = DISC_COLOURS.get(0);
        type.glassAlpha = DISC_ALPHA;
        type.glassColorCycleSeconds = DISC_CYCLE_SECONDS;
        type.particle = "";
        type.particleCount = 0;
        return type;
    }

    /**
     * Returns -1 when the barrier is no active float disc or its caster is offline. Fading discs
     * are not found here.
     */
    public static int casterEntityId(net.minecraft.server.MinecraftServer server, Barrier barrier) {
        for (Platform platform : ACTIVE.values()) {
            if (platform.barrierId != barrier.id) continue;
            net.minecraft.class_3222 caster = server.method_3760().method_14602(platform.player);
            return caster == null ? -1 : caster.method_5628();
        }
        return -1;
    }

    // ----- Magicule costs -----

    private static double costKeep(net.minecraft.class_3222 player) {
        // A costReduction of 1 makes the float free. Values above 1 make the factor negative.
        return 1.0 - CustomBarrierService.skillPerks(player).costReduction();
    }

    private static boolean charge(net.minecraft.class_3222 player, double amount) {
        // A non-positive amount, the method_56992() case, and a missing storage (below) all
        // succeed without charging.
        if (amount <= 0 || player.method_56992()) return true;
        io.github.manasmods.tensura.storage.ep.IExistence existence =
                io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(player);
        if (existence == null) return true;
        // When short, the pool is emptied and the charge reports failure.
        if (existence.getMagicule() < amount) { existence.setMagicule(0.0); return false; }
        existence.setMagicule(existence.getMagicule() - amount);
        return true;
    }

    /** Charge a flat magicule cost: deduct it, draining to empty rather than going negative. */
    private static void spend(net.minecraft.class_3222 player, double amount) {
        if (amount <= 0 || player.method_56992()) return;
        io.github.manasmods.tensura.storage.ep.IExistence existence =
                io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(player);
        if (existence == null) return;
        existence.setMagicule(Math.max(0.0, existence.getMagicule() - amount));
    }

    private static void tell(net.minecraft.class_3222 player, String message, net.minecraft.class_124 color) {
        player.method_7353(net.minecraft.class_2561.method_43470(message).method_27692(color), true);
    }

    /**
     * Flight is revoked for online riders only. No cooldown is applied and no disc is dispelled
     * here.
     */
    public static void reset() {
        FADING.clear();
        net.minecraft.server.MinecraftServer server = BarrierManager.server();
        if (server != null) {
            for (Platform platform : ACTIVE.values()) {
                net.minecraft.class_3222 caster = server.method_3760().method_14602(platform.player);
                if (caster != null) revokeFlight(caster, platform.grantedFlight);
            }
        }
        // ACTIVE is cleared only after the loop has read each grantedFlight.
        ACTIVE.clear();
    }
}
