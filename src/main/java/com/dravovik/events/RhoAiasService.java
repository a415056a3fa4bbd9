package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.ability.BarrierSkillConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.skill.BarrierMasterSkill;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The <b>Rho Aias</b> — a Barrier Master skill. A held, flat barrier plate projected ahead of the
 * caster along their look direction.
 *
 * <p>While the channel runs, the plate follows the caster's aim every tick, the caster is slowed,
 * and magicule upkeep is drawn. The channel ends when dismissed, when the plate breaks, when
 * magicule runs out, when {@code maxHoldSeconds} is reached, or when the caster dies, leaves or
 * changes dimension; ending it applies the configured skill cooldown.
 */
public final class RhoAiasService {

    private RhoAiasService() {}

    /** Shades used while the Rho Aias is actively maintained. */
    private static final List<String> GUARD_COLOURS = BarrierMasterSkill.PALETTE;
    private static final float GUARD_ALPHA = 0.45f;
    private static final double GUARD_CYCLE_SECONDS = 2.5;

    /** A running channel: the owner keeps the plate aimed. */
    private record Channel(UUID player, int barrierId, String dimension, long startTick) {}

    private static final Map<UUID, Channel> ACTIVE = new ConcurrentHashMap<>();

    private enum End { DISMISSED, BROKEN, EXHAUSTED, EXPIRED, INVALID }

    // ---- public API -------------------------------------------------------------------

    /** Whether this player currently has a Rho Aias channel running. */
    public static boolean isUp(UUID player) { return ACTIVE.containsKey(player); }

    /** Toggle: cast if idle, dismiss if channelling. */
    public static void toggle(class_3222 player) {
        if (ACTIVE.containsKey(player.method_5667())) {
            Channel ch = ACTIVE.get(player.method_5667());
            end(ch, End.DISMISSED);
        } else {
            start(player);
        }
    }

    /** Cast the Rho Aias along the caster's aim. @return true if it went up. */
    public static boolean start(class_3222 player) {
        BarrierSkillConfig.RhoAias cfg = BarrierSkillConfig.get().BarrierMaster.rhoAias();
        if (!cfg.enabled) return false;
        if (ACTIVE.containsKey(player.method_5667())) return false;          // one plate at a time
        if (BarrierFloatService.isUp(player.method_5667())) return false;    // can't cast from a float
        long now = player.field_13995.method_30002().method_8510();
        // For example, a cast cost of 50 with a keep of 0.8 costs 40. A reduction above 1 gives a
        // negative cost, which charges nothing.
        double cost = cfg.magiculeCastCost * costKeep(player);
        if (!player.method_56992() && cost > 0.0) {
            IExistence ep = TensuraStorages.getExistenceFrom(player);
            // Affordability is checked here, but magicule is spent only after the plate exists, so
            // a refused creation costs nothing.
            if (ep == null || ep.getMagicule() < cost) {
                tell(player, "Not enough magicules for Rho Aias.", class_124.field_1061);
                return false;
            }
        }
        // Place the flat plate ahead of the caster, facing the way they look.
        class_243 eye = player.method_33571();
        class_243 look = player.method_5720();
        // The standoff is floored at 0.5 and the radius at 1. tick() applies the same standoff
        // floor, so the plate keeps its distance when re-aimed.
        class_243 centre = eye.method_1019(look.method_1021(Math.max(0.5, cfg.standoff)));
        double radius = Math.max(1.0, cfg.radius);
        Barrier plate = BarrierManager.createRhoAias(player.method_51469(), player, centre, look,
                radius, cfg.flatness, buildType(player, cfg));
        if (plate == null) return false;                                  // creation refused
        spend(player, cost);
        ACTIVE.put(player.method_5667(), new Channel(player.method_5667(), plate.id,
                plate.dimension, now));
        applySlow(player, cfg.movementPenalty);
        BarrierManager.playFormation(player.method_51469(), plate);
        return true;
    }

    // Slow the channelling caster via a modifier on the movement speed attribute.
    private static final class_2960 SLOW_ID =
            class_2960.method_60655("dravovik", "rho_aias_guard");

    private static void applySlow(class_3222 player, double penalty) {
        // The penalty is clamped to 0..0.95, so the amount never goes below -0.95; for example,
        // 1.2 becomes -0.95. A penalty of 0 adds no modifier.
        double amount = -Math.max(0.0, Math.min(0.95, penalty));
        if (amount == 0.0) return;
        class_1324 speed = player.method_5996(class_5134.field_23719);
        if (speed == null) return;
        // Any modifier already under SLOW_ID is removed first, so at most one is present.
        if (speed.method_6199(SLOW_ID) != null) speed.method_6200(SLOW_ID);
        speed.method_26835(new class_1322(
                SLOW_ID, amount, class_1322.class_1323.field_6331));
    }

    private static void clearSlow(class_3222 player) {
        class_1324 speed = player.method_5996(class_5134.field_23719);
        if (speed != null && speed.method_6199(SLOW_ID) != null) speed.method_6200(SLOW_ID);
    }

    /** Dismiss this player's Rho Aias (if any). */
    public static void stop(UUID player) {
        // If no channel exists, end() ignores the null.
        end(ACTIVE.get(player), End.DISMISSED);
    }

    // ---- upkeep loop ------------------------------------------------------------------

    /** Advance every active channel: keep the wall aimed, draw upkeep, end on time-out/break. */
    public static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        BarrierSkillConfig.RhoAias cfg = BarrierSkillConfig.get().BarrierMaster.rhoAias();
        // This iterates a copy because end() removes entries from ACTIVE.
        for (Channel ch : List.copyOf(ACTIVE.values())) {
            class_3222 player = server.method_3760().method_14602(ch.player());
            Barrier plate = BarrierManager.byId(ch.barrierId());
            // Gone player / gone barrier / dead caster / crossed dimension ends the channel.
            if (player == null || plate == null || !player.method_5805()
                    || !player.method_37908().method_27983().method_29177().toString().equals(ch.dimension())) {
                // A missing plate ends as INVALID, and a gone, dead or relocated caster ends as
                // EXPIRED. Neither shatters the plate.
                end(ch, plate == null ? End.INVALID : End.EXPIRED);
                continue;
            }
            // A plate whose integrity is used up ends the channel as broken.
            if (plate.maxIntegrity > 0 && plate.integrity <= 0.0) {
                end(ch, End.BROKEN);
                continue;
            }
            // Elapsed ticks are taken from the same method_30002() time start() recorded. For
            // example, a maxHoldSeconds of 10 ends the channel at 200 ticks.
            long ticks = server.method_30002().method_8510() - ch.startTick();
            if (cfg.maxHoldSeconds > 0 && ticks >= cfg.maxHoldSeconds * 20.0) {
                end(ch, End.EXPIRED);
                continue;
            }
            // For example, 6 per second × a keep of 0.8 / 20 = 0.24 per tick.
            double upkeep = cfg.magiculeUpkeepPerSecond * costKeep(player) / 20.0;
            // A short pool is drained to 0 before the channel ends.
            if (!charge(player, upkeep)) {
                end(ch, End.EXHAUSTED);
                continue;
            }
            // Keep the plate aimed where the caster looks.
            class_243 look = player.method_5720();
            class_243 centre = player.method_33571().method_1019(look.method_1021(Math.max(0.5, cfg.standoff)));
            BarrierManager.aimRhoAias(plate, centre, look);
            // Repel entities that stray into the plate.
            if (cfg.solid) pushOut(player, plate, centre, cfg.solidPushMargin);
        }
    }

    /**
     * Push every non-owner living entity touching the plate on its front side out to a rest
     * position {@code margin} past the surface (plus the entity's half-width). Velocity into the
     * plate is cancelled so momentum can't carry the entity back in.
     */
    static void pushOut(class_3222 caster, Barrier plate, class_243 centre, double margin) {
        double reach = plate.radius;
        // For example, a radius of 3 and a margin of 0.4 give a probe of 1.0, so the box spans 4.0
        // each way from the centre.
        double probe = 0.6 + Math.max(0.0, margin);
        class_243 axis = plate.rhoAiasAxis();
        class_238 box = new class_238(
                centre.field_1352 - reach - probe, centre.field_1351 - reach - probe, centre.field_1350 - reach - probe,
                centre.field_1352 + reach + probe, centre.field_1351 + reach + probe, centre.field_1350 + reach + probe);
        for (class_1309 entity : caster.method_51469().method_8390(class_1309.class, box,
                RhoAiasService::pushable)) {
            if (plate.isOwner(entity.method_5667())) continue;
            if (entity == caster.method_5854() || entity.method_5854() == caster) continue;
            double half = entity.method_17682() / 2.0;
            class_243 feet = entity.method_19538().method_1031(0.0, half, 0.0);
            class_243 rel = feet.method_1020(centre);
            // Only entities on the side the axis points to are pushed.
            if (rel.method_1026(axis) < 0.0) continue;                        // behind the plate: not our problem
            class_243 r = plate.rhoAiasWarp(rel);                             // warped space: plate becomes a sphere
            double d = r.method_1033();
            // At the exact centre there is no direction, so the entity is left in place.
            if (d < 1e-4) continue;
            // Keep the entity's body (at least 0.3 half-width) clear of the surface by the margin.
            double bodyR = Math.max(entity.method_17681() / 2.0, 0.3);
            // With a radius of 3, a probe of 1.0 and a bodyR of 0.3, an entity is pushed when its
            // warped distance lies between 1.7 and 4.3, and moved out to 4.3.
            double stanoff = reach + probe + bodyR;                           // contact distance
            if (d >= stanoff || d <= reach - probe - bodyR) continue;         // not touching the surface
            class_243 rest = plate.rhoAiasUnwarp(r.method_1021(stanoff / d)); // slide to the standoff surface
            class_243 push = rest.method_1020(rel);
            // When the entity already sits at rest, the warped radial direction stands in for the
            // push direction.
            class_243 out = push.method_1027() < 1e-8 ? r.method_1029() : push.method_1029();
            // rest is measured from the body centre, so half the height is taken off again to
            // place the feet.
            class_243 dest = centre.method_1019(rest).method_1023(0.0, half, 0.0);   // feet placement
            dest = com.dravovik.events.BarrierPulseHandler.avoidSuffocation(
                    caster.method_51469(), entity, dest);
            BarrierEventHandler.forceTeleport(entity, dest);
            class_243 v = entity.method_18798();
            double into = v.method_1026(out);
            // A negative into means the entity is moving against out. Subtracting out × into
            // zeroes only that part and keeps any motion along the surface.
            if (into < 0.0) {
                entity.method_18799(v.method_1020(out.method_1021(into)));  // cancel only the inward part
                entity.field_6037 = true;
            }
        }
    }

    private static boolean pushable(class_1309 e) {
        if (!e.method_5805()) return false;
        if (e instanceof class_3222 p) return !p.method_7325();
        return true;
    }

    private static void end(@Nullable Channel channel, End why) {
        // stop() passes null when the player has no channel.
        if (channel == null) return;
        // The channel is removed before anything else, so isUp reports false while the plate is
        // torn down.
        ACTIVE.remove(channel.player());
        BarrierSkillConfig.RhoAias cfg = BarrierSkillConfig.get().BarrierMaster.rhoAias();
        MinecraftServer server = BarrierManager.server();
        // Remove the barrier: a broken plate shatters, any other end dispels it cleanly.
        Barrier plate = BarrierManager.byId(channel.barrierId());
        if (plate != null) {
            if (why == End.BROKEN) {
                // If a shatter can't begin, the plate is removed outright so a broken plate never
                // stays.
                if (!BarrierManager.beginShatter(plate)) BarrierManager.remove(plate.id);
            } else {
                BarrierManager.dispel(plate);
            }
        }
        // With no server or an offline caster, the plate is still removed, but the slow and the
        // cooldown are left untouched.
        if (server == null) return;
        class_3222 player = server.method_3760().method_14602(channel.player());
        if (player == null) return;
        clearSlow(player);
        // The cooldown is rounded up to whole seconds, so 2.5 becomes 3, and a negative value
        // becomes 0.
        applyCooldown(player, (int) Math.ceil(Math.max(0.0, cfg.cooldownSeconds)));
    }

    /** Set the Barrier Master cooldown to {@code seconds}. */
    private static void applyCooldown(class_3222 player, int seconds) {
        BarrierMasterSkill.applyCooldown(player, 0, seconds);
    }

    // ---- cast assembly ---------------------------------------------------------------

    /**
     * Map the config onto a transient {@link BarriersConfig.BarrierType}: a flat plate with no
     * owner seal, a glass shell in the guard palette, and regen, drains and own costs zeroed
     * (costs are charged by this service instead). Built per cast.
     */
    private static BarriersConfig.BarrierType buildType(class_3222 player, BarrierSkillConfig.RhoAias cfg) {
        BarriersConfig.BarrierType t = new BarriersConfig.BarrierType();
        t.shape = "rho_aias";
        t.radius = Math.max(1, cfg.radius);
        t.maxRadius = Math.max(1, cfg.radius);
        t.integritySizeExponent = 0.0;                                // not scaled by size
        t.upkeepSizeExponent = 0.0;
        // For example, 100 with a healthBonus of 0.25 gives 125.
        t.maxIntegrity = Math.max(0.0, cfg.maxIntegrity) * healthBoost(player);
        t.magiculeCastCost = 0.0;                                     // costs are charged by the holder
        t.magiculeUpkeepPerSecond = 0.0;
        t.castCooldownSeconds = 0.0;
        t.maxPerPlayer = 0;
        t.layers = 1;
        t.blockMeleeCrossWall = cfg.blocksMelee;
        t.blockRangedCrossWall = true;
        t.blockProjectiles = cfg.blocksProjectiles;
        t.sealOwnerAcrossWall = false;                                // no sides on a single wall face
        t.sealsOwnSide = false;
        t.containment = false;
        t.blockEntry = false;
        t.wallDamageFactor = Math.max(0.0, cfg.wallDamageFactor);
        t.projectileWallDamage = Math.max(0.0, cfg.projectileWallDamage);
        // Held, never rebuilt: no regen or drains.
        t.integrityRegenPerSecond = 0.0;
        t.integrityDrainPerEP = 0.0;
        t.contactDrainPerEntity = 0.0;
        t.contactDrainPercentPerSecond = 0.0;
        t.meleeHittable = false;
        // Rendered as a rippling glass shell cycling through the guard palette.
        t.glassShell = true;
        t.glassRipple = true;
        // The colours are a copy, so the type's list doesn't share PALETTE. gridColor takes the
        // first entry, so PALETTE must not be empty.
        t.glassColors = new ArrayList<>(GUARD_COLOURS);
        t.gridColor = GUARD_COLOURS.get(0);
        t.glassAlpha = GUARD_ALPHA;
        t.glassColorCycleSeconds = GUARD_CYCLE_SECONDS;
        t.particle = "";
        t.particleCount = 0;
        return t;
    }

    /** Integrity multiplier from the caster's skill perks. */
    private static double healthBoost(class_3222 player) {
        return 1.0 + CustomBarrierService.skillPerks(player).healthBonus();
    }

    /** Magicule-cost keep-fraction from the caster's skill perks. */
    private static double costKeep(class_3222 player) {
        return 1.0 - CustomBarrierService.skillPerks(player).costReduction();
    }

    // ---- magicule accounting (creative bypasses) --------------------------------------

    /** Deduct {@code amount} from the player's magicule pool. @return false if short (drained to 0). */
    private static boolean charge(class_3222 player, double amount) {
        // Nothing is charged when nothing is due, in creative mode, or without existence data.
        if (amount <= 0.0 || player.method_56992()) return true;
        IExistence ep = TensuraStorages.getExistenceFrom(player);
        if (ep == null) return true;   // no existence data -> nothing to charge
        // A short pool is emptied and the call returns false, which makes tick() end the channel
        // as exhausted.
        if (ep.getMagicule() < amount) {
            ep.setMagicule(0.0);
            return false;
        }
        ep.setMagicule(ep.getMagicule() - amount);
        return true;
    }

    /** Deduct cast cost, flooring at 0. */
    private static void spend(class_3222 player, double amount) {
        if (amount <= 0.0 || player.method_56992()) return;
        IExistence ep = TensuraStorages.getExistenceFrom(player);
        if (ep == null) return;
        ep.setMagicule(Math.max(0.0, ep.getMagicule() - amount));
    }

    private static void tell(class_3222 player, String msg, class_124 color) {
        player.method_7353(class_2561.method_43470(msg).method_27692(color), true);
    }

    /** Reset all channels. */
    public static void reset() {
        ACTIVE.clear();
    }

    /**
     * The casting player's entity id while this plate is channelled, else {@code -1}
     * (also {@code -1} when the caster is offline).
     */
    public static int casterEntityId(MinecraftServer server, Barrier plate) {
        for (Channel ch : ACTIVE.values()) {
            // The first channel on this plate decides the result, so an offline caster returns -1
            // without any other channel being checked.
            if (ch.barrierId() != plate.id) continue;
            class_3222 player = server.method_3760().method_14602(ch.player());
            return player == null ? -1 : player.method_5628();
        }
        return -1;
    }
}
