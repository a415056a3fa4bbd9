package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1676;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_8103;

/**
 * The Reflector's mechanics. All tunables come from
 * {@link com.dravovik.config.CustomBarriersConfig#get()}{@code .uniques.reflector}
 * (read on every call).
 *
 * <ul>
 *   <li><b>Melee</b> — {@link #onBarrierMelee}: when a living attacker strikes a Reflector
 *       barrier, deals {@code meleeReturnFraction} of that hit back to the striker. The return
 *       damage is dodge-proof ({@link #dodgeBypassing}).</li>
 *   <li><b>Projectiles</b> — {@link #bounce}: we <b>reverse</b> the projectile's velocity and
 *       re-own it, scale its damage, and record it in {@link #RETURNING} so
 *       {@link #onProjectileTick} can <b>home</b> it back at its original shooter for
 *       {@code homingTicks}.</li>
 * </ul>
 */
public final class ReflectorHandler {

    private ReflectorHandler() {}

    // ---- melee reflection ------------------------------------------------------------

    /**
     * A melee hit landed on a Reflector barrier — strike the attacker with a fraction of it.
     */
    public static void onBarrierMelee(class_3218 world, Barrier barrier, BarriersConfig.BarrierType type,
                                      class_1297 attacker, class_1282 source, double damage) {
        // Only a living attacker that passes method_5805() is struck back, and only when the type
        // has reflector set; a null type returns nothing.
        if (type == null || !type.reflector || !(attacker instanceof class_1309 hit) || !hit.method_5805()) return;
        if (source != null && source.method_48789(class_8103.field_42242)) return;   // damage in this tag is not returned
        CustomBarriersConfig.Baseline baseline = CustomBarriersConfig.get().baseline;
        // The fraction is floored at 0, so a negative setting returns nothing. For example, a hit
        // of 10 at 0.5 returns 5.
        float ret = (float) (damage * Math.max(0.0, CustomBarriersConfig.get().uniques.reflector.meleeReturnFraction));
        // A zero fraction or a zero hit exits here, before any flash is shown.
        if (ret <= 0f) return;
        class_1282 back = dodgeBypassing(source, world);
        hit.field_6008 = 0;                 // don't let the return be eaten by post-hit invulnerability
        hit.method_5643(back, ret);
        flash(world, hit.method_19538().method_1031(0, hit.method_17682() * 0.5, 0));
    }

    // ---- projectile bounce (reverse velocity + re-own) -------------------------------

    /**
     * A projectile hit a Reflector barrier: redirect it back the way it came and re-own it so
     * it damages enemies. Always returns {@code true} to keep it flying. Projectiles with a shooter
     * are recorded for {@link #onProjectileTick} homing.
     */
    public static boolean bounce(class_3218 world, Barrier barrier, class_1676 projectile, class_243 hit) {
        CustomBarriersConfig.Baseline baseline = CustomBarriersConfig.get().baseline;
        // The owner is read before reassignOwner replaces it, because it is the homing target.
        class_1297 origin = projectile.method_24921();
        // Reverse the velocity, then scale its speed.
        class_243 reflected = projectile.method_18798().method_22882()
                .method_1021(Math.max(0.1, CustomBarriersConfig.get().uniques.reflector.projectileSpeedMultiplier));
        // Place it at the impact point, send it back the way it came and re-own it.
        projectile.method_5814(hit.field_1352, hit.field_1351, hit.field_1350);
        // The reversed velocity was scaled by at least 0.1, so a zero or negative multiplier can't
        // stop it or send it forward again.
        projectile.method_18799(reflected);
        projectile.field_6007 = true;
        // From here the projectile is owned by the barrier owner or by itself, never by origin.
        reassignOwner(world, barrier, projectile);
        // Scale damage.
        double dm = Math.max(0.0, CustomBarriersConfig.get().uniques.reflector.projectileDamageMultiplier);
        if ((Object) projectile instanceof TensuraFlyingProjectile magic) {
            magic.setDamage((float) (magic.getDamage() * dm));
        } else if (projectile instanceof class_1665 arrow) {
            arrow.method_7438(arrow.method_7448() * dm);
        }
        // Home it at the original shooter for a limited time.
        if (origin != null) {
            // Ownerless projectiles are reversed but never home. For example, at tick 1000 with
            // homingTicks 40 the window expires at 1040, and a homingTicks below 1 still gives one
            // tick. Expired records, including those of projectiles that hit something or were
            // discarded and no longer tick, are dropped here, so the map holds no more than the
            // live homing windows.
            RETURNING.values().removeIf(h -> world.method_8510() > h.expiresAtTick);
            RETURNING.put(projectile.method_5667(),
                    new Homing(origin.method_5667(), world.method_8510() + Math.max(1, CustomBarriersConfig.get().uniques.reflector.homingTicks)));
        }
        flash(world, hit);
        return true;
    }

    /**
     * Each tick, curve any reflected projectile toward its original shooter, keeping its
     * (boosted) speed. Removes the record when the projectile dies, the target is gone, or the
     * homing window ends.
     */
    public static void onProjectileTick(class_1297 e) {
        // This exits early when nothing is homing, so untracked projectiles cost one map check.
        if (RETURNING.isEmpty() || !(e instanceof class_1676 p) || !(p.method_37908() instanceof class_3218 world)) return;
        Homing rec = RETURNING.get(p.method_5667());
        if (rec == null) return;
        // The record is kept through the expiry tick itself and dropped on the tick after it.
        if (!p.method_5805() || world.method_8510() > rec.expiresAtTick) {
            RETURNING.remove(p.method_5667());
            return;
        }
        class_1297 target = world.method_14190(rec.target);
        if (!(target instanceof class_1309 living) || !living.method_5805()) {
            RETURNING.remove(p.method_5667());
            return;
        }
        class_243 toT = living.method_19538().method_1031(0, living.method_17682() * 0.5, 0).method_1020(p.method_19538());
        // Within 0.01 blocks of the aim point there is no direction to steer, so the current
        // velocity is kept.
        if (toT.method_1027() < 1.0e-4) return;
        // Speed is floored at 0.2 so a slowed projectile still closes in on its target.
        double speed = Math.max(0.2, p.method_18798().method_1033());
        p.method_18799(toT.method_1029().method_1021(speed));
        p.field_6007 = true;
    }

    // ---- mechanical helpers ----------------------------------------------------------

    /** Re-own a redirected projectile to the live barrier's owner (if online), else itself. */
    public static void reassignOwner(class_3218 world, Barrier barrier, class_1676 projectile) {
        class_1309 owner = UniqueFieldSupport.ownerIn(world, barrier);
        // When no owner is found, or the owner is already the shooter, the projectile becomes its
        // own owner and is detached from its shooter.
        projectile.method_7432(owner != null && owner != projectile.method_24921() ? owner : projectile);
    }

    /**
     * A <b>dodge-proof</b> view of a melee damage source: Tensura's dodge is bypassed. Returns the
     * source unchanged for vanilla types, and a generic level source when there is none.
     */
    private static class_1282 dodgeBypassing(class_1282 source, class_3218 world) {
        // With no source, a generic one is used so the return hit still lands.
        if (source == null) return world.method_48963().method_48831();
        if (source instanceof TensuraDamageSource tds) return tds.tensura$setDodgeBypass();
        return source;
    }

    private static void flash(class_3218 world, class_243 p) {
        world.method_14199(class_2398.field_11207, p.field_1352, p.field_1351, p.field_1350, 12, 0.2, 0.2, 0.2, 0.05);
        world.method_43128(null, p.field_1352, p.field_1351, p.field_1350, class_3417.field_15150, class_3419.field_15248, 0.8f, 1.6f);
    }

    // ---- homing state ----------------------------------------------------------------

    private record Homing(UUID target, long expiresAtTick) {}

    /**
     * Entries are keyed by projectile UUID and removed only in onProjectileTick or by reset().
     */
    private static final Map<UUID, Homing> RETURNING = new HashMap<>();

    /** Clear reflector state. */
    public static void reset() { RETURNING.clear(); }
}
