package com.dravovik.events;

import com.dravovik.compat.ClaimCompat;
import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.platform.event.AttackContext;
import com.dravovik.platform.event.BlockBreakContext;
import com.dravovik.platform.event.BlockPlaceContext;
import com.dravovik.platform.event.DamageContext;
import com.dravovik.platform.event.ExplosionContext;
import com.dravovik.platform.event.SpawnCheckContext;
import com.dravovik.platform.event.TeleportContext;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;
import io.github.manasmods.tensura.storage.player.WarpPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1675;
import net.minecraft.class_1676;
import net.minecraft.class_1887;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3738;
import net.minecraft.class_3966;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8046;
import net.minecraft.class_8111;
import net.minecraft.class_8150;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class BarrierEventHandler {
    private BarrierEventHandler() {}

    // ---------------------------------------------------------------------
    // Raw-teleport quarantine.
    //
    // An entity whose teleport was rejected is quarantined for the rest of
    // that game tick: any damage or external effect it causes in that tick
    // is blocked.
    // ---------------------------------------------------------------------

    /**
     * Nesting counter: while > 0 the teleport checks stand down, so
     * {@link #forceTeleport} can move an entity without being rejected.
     */
    private static final ThreadLocal<Integer> TELEPORT_GUARD_BYPASS =
            ThreadLocal.withInitial(() -> 0);

    /** Entity → level game time of the tick its teleport was blocked. */
    private static final Map<class_1309, Long> BLOCKED_TELEPORT_TICKS = new WeakHashMap<>();

    // ---------------------------------------------------------------------
    // Mob-spawn suppression
    // ---------------------------------------------------------------------

    public static void onSpawnPositionCheck(SpawnCheckContext event) {
        class_1308 mob = event.mob();
        class_3218 level = event.level();
        BarriersConfig.get();

        for (Barrier barrier : BarrierManager.at(level, mob.method_19538())) {
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null || !type.suppressHostileSpawns) continue;
            // The first suppressing barrier whose filters match the mob cancels the spawn.
            if (BarrierFilters.matches(barrier, type, mob)) { event.cancel(); return; }
        }
    }

    // ---------------------------------------------------------------------
    // Cross-wall damage
    // ---------------------------------------------------------------------

    /**
     * Cancels damage that crosses a barrier wall (wearing the wall down
     * instead) and applies the damage-taken modifiers of barriers that
     * contain the victim.
     */
    public static void onIncomingDamage(DamageContext event) {
        class_1309 victim = event.victim();
        if (!(victim.method_37908() instanceof class_3218 level)) return;
        BarriersConfig config = BarriersConfig.get();

        // An attacker whose teleport was rejected this tick deals no damage.
        class_1297 attacker = attackerEntity(event.source());
        // This runs before the empty-barrier check, so the quarantine holds even in a level with
        // no barriers.
        if (isTeleportQuarantined(attacker, level)) {
            event.cancel();
            return;
        }

        if (BarrierManager.in(level).isEmpty()) return;

        // Intruders inside an anchored entry-blocking barrier cannot deal damage.
        if (attacker instanceof class_1309 intruder
                && isUnauthorizedAnchorIntruder(level, intruder)) {
            event.cancel();
            return;
        }

        // A damage type in the always-blocked list ignores the barrier bypass level.
        boolean alwaysBlocked = isAlwaysBlocked(event.source(), config);

        // A bypassing hit skips the wall checks and the damage-taken modifiers below.
        if (!alwaysBlocked && config.honorBarrierBypassLevel && bypassesBarriers(event.source())) return;

        // While the victim is reported as substituting, the damage is left alone, modifiers
        // included.
        if (IndestructibleWallHandler.isSubstituting(victim.method_5667())) return;

        class_243 attackerPos = attackerPosition(event);
        class_243 victimPos = hitPosition(victim);
        boolean spatial = isSpatialDamage(event.source(), config);
        boolean melee = isMeleeDamage(event.source());
        boolean soul = isSoulOrMentalDamage(event.source());

        // The first barrier that blocks this kind of damage and stands
        // between attacker and victim takes the wear and cancels the blow.
        for (Barrier barrier : BarrierManager.in(level)) {
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null) continue;
            // Spatial damage is stopped only by distortion fields. Melee and other damage each
            // have their own flag, and the general cross-wall flag covers both.
            boolean blocksThis = alwaysBlocked || (spatial ? type.distortionField
                    : melee ? (type.blockMeleeCrossWall || type.blockCrossWallDamage)
                            : (type.blockRangedCrossWall || type.blockCrossWallDamage));
            if (!blocksThis) continue;

            // With a known attacker position the blow must cross the wall
            // along the line from attacker to victim.
            class_243 hit = null;
            // Without any attack position, only spiritual or mental damage to a victim inside the
            // barrier is blocked.
            if (attackerPos != null) {
                hit = segmentCrossing(barrier, attackerPos,
                        victimPos.method_1020(attackerPos), attackerPos.method_1022(victimPos));
                boolean crossesWall = hit != null;
                // A victim inside the barrier is also shielded from attackers
                // that are not occupants of it.
                if (!crossesWall && barrier.contains(victimPos)
                        && attacker != null
                        && !BarrierPulseHandler.isOccupant(barrier, attacker.method_5667())) {
                    // Occupants of the barrier still hit a victim inside it. When the
                    // victim-inside rule applies, the flare is drawn at the victim.
                    crossesWall = true;
                    hit = victimPos;
                }
                // The owner strikes through their own barrier unless it seals them too.
                boolean sealed = crossesWall
                        && (type.sealOwnerAcrossWall || attacker == null
                                || !barrier.isOwner(attacker.method_5667()));
                // With no attacker entity, any crossing is sealed. A path that neither crosses the
                // wall nor reaches a contained victim is never blocked by this barrier.
                if (!sealed) continue;
            } else if (!(soul && barrier.contains(victim.method_19538()))) {
                continue;
            }

            // Wear is skipped for integrity-sparing types, for aspectual magic on runic barriers
            // and for hits inside the chip cooldown. The blow is cancelled either way.
            if (!sparesIntegrity(event.source(), config)
                    && !turnsAsideAspectual(barrier, event.source())
                    && crossWallChipAllowed(level, config, barrier, attacker)) {
                // Example: 10 damage, wall factor 0.5, piercing 1.6, elemental keep 1 and shape
                // factor 1 wear the wall by 8. A negative wall factor counts as zero.
                double wallDamage = event.amount()
                        * Math.max(0.0, type.wallDamageFactor);
                if (melee && attacker instanceof class_1309 livingAttacker) {
                    wallDamage *= barrierPiercingFactor(livingAttacker, config);
                }
                wallDamage *= ModifierCombatHandler.elementalKeep(type, event.source());
                wallDamage *= BarrierManager.shapeDamageFactor(barrier, melee);
                BarrierManager.damage(barrier, wallDamage, attacker);
            }
            // The reflector reacts even when the wear was skipped.
            if (melee && type.reflector) {
                ReflectorHandler.onBarrierMelee(level, barrier, type, attacker, event.source(), event.amount());
            }
            BarrierVisuals.impactFlare(level, barrier, type,
                    hit != null ? hit : hitPosition(victim));
            event.cancel();
            return;
        }

        // Damage-taken modifiers from barriers containing the victim.
        float multiplier = 1.0f;
        // Modifiers stack multiplicatively over every barrier at the victim's position. A 0.5
        // damage-taken barrier plus a 0.3 jamming barrier gives 0.5 × 0.7 = 0.35. Negative results
        // clamp to zero. Only the damage-taken multiplier goes through the barrier's filters.
        for (Barrier barrier : BarrierManager.at(level, victim.method_19538())) {
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null) continue;
            if (type.damageTakenMultiplier != 1.0
                    && BarrierFilters.matches(barrier, type, victim)) {
                multiplier *= (float) Math.max(0.0, type.damageTakenMultiplier);
            }
            // Aspectual and spiritual magic is reduced inside jamming barriers.
            if (type.magicDamageReduction > 0.0 && isJammableMagic(event.source())) {
                multiplier *= (float) Math.max(0.0, 1.0 - type.magicDamageReduction);
            }
        }
        // The amount is written back only when some modifier changed it.
        if (multiplier != 1.0f) {
            event.setAmount(event.amount() * multiplier);
        }
    }

    /**
     * Player melee: hitting a barrier wall proxy damages the barrier, and
     * swings across a melee-blocking wall are cancelled.
     */
    public static void onAttackEntity(AttackContext event) {
        // Only server players are handled here.
        if (!(event.attacker() instanceof class_3222 attacker)) return;
        if (!(attacker.method_37908() instanceof class_3218 level)) return;

        // Intruders inside an anchored entry-blocking barrier cannot attack.
        if (isUnauthorizedAnchorIntruder(level, attacker)) {
            event.cancel();
            return;
        }

        BarriersConfig config = BarriersConfig.get();

        // Striking the wall proxy entity wears the barrier by the swing's damage.
        if (event.target() instanceof class_8150 wall
                && wall.method_5752().contains("dravovik_wall")) {
            // The hit is cancelled before any lookup, so the proxy itself never takes the swing,
            // even when its barrier is gone.
            event.cancel();
            Barrier barrier = BarrierPulseHandler.barrierForProxy(wall.method_5667());
            BarriersConfig.BarrierType type = barrier == null ? null
                    : BarrierManager.typeDef(barrier);
            // A barrier without a positive maximum integrity takes no wear from swings.
            if (barrier == null || type == null || barrier.maxIntegrity <= 0) return;
            // An owner's swing does not hurt their own barrier.
            if (barrier.isOwner(attacker.method_5667())) return;
            // A living target in front on the same side of the wall is hit instead.
            class_1309 visibleTarget = meleeTargetInFront(attacker);
            if (visibleTarget != null) {
                boolean sameSide = barrier.contains(attacker.method_19538())
                        == barrier.contains(visibleTarget.method_19538());
                if (sameSide) {
                    // The swing goes to that target instead, and the wall takes nothing.
                    attacker.method_7324(visibleTarget);
                    attacker.method_7350();
                    return;
                }
            }
            float charge = attacker.method_7261(0.5f);
            // Wear scales with the square of the charge: an attribute value of 8 at charge 0.5
            // gives 8 × 0.25 = 2 before the wall, piercing and shape factors.
            double damage = attacker.method_45325(class_5134.field_23721) * charge * charge
                    * Math.max(0.0, type.wallDamageFactor)
                    * barrierPiercingFactor(attacker, config);
            damage *= BarrierManager.shapeDamageFactor(barrier, true);
            BarrierManager.damage(barrier, damage, attacker);
            attacker.method_7350();
            if (type.reflector) {
                ReflectorHandler.onBarrierMelee(level, barrier, type, attacker,
                        level.method_48963().method_48802(attacker), damage);
            }
            class_243 hit = wall.method_19538().method_1031(0.0, 1.25, 0.0);
            BarrierVisuals.impactFlare(level, barrier, type, hit);
            // The integrity shown is rounded and grouped, for example "Barrier: 1,250/2,000".
            // Negative integrity shows as 0.
            attacker.method_7353(class_2561.method_43470(String.format(
                            "Barrier: %,.0f/%,.0f",
                            Math.max(0.0, barrier.integrity), barrier.maxIntegrity))
                    .method_27692(class_124.field_1075), true);
            return;
        }

        // Any blocking barrier with attacker and target on different sides cancels the swing.
        // Unlike the damage path, this applies no wear.
        for (Barrier barrier : BarrierManager.in(level)) {
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null || !(type.blockMeleeCrossWall || type.blockCrossWallDamage)) continue;
            if (!type.sealOwnerAcrossWall && barrier.isOwner(attacker.method_5667())) continue;
            if (barrier.contains(attacker.method_19538()) != barrier.contains(event.target().method_19538())) {
                event.cancel();
                return;
            }
        }
    }

    /**
     * Whether a non-owner inside a barrier is swinging at its wall proxy
     * while standing in a foreign claim.
     */
    public static boolean isClaimEscapeSwing(class_3222 attacker, class_1297 target) {
        // This is always false when claim support is inactive. Owners and attackers outside the
        // barrier never count.
        if (!ClaimCompat.isActive()) return false;
        if (!(attacker.method_37908() instanceof class_3218 level)) return false;
        if (!(target instanceof class_8150 wall)
                || !wall.method_5752().contains("dravovik_wall")) return false;
        Barrier barrier = BarrierPulseHandler.barrierForProxy(wall.method_5667());
        if (barrier == null || barrier.maxIntegrity <= 0) return false;
        if (barrier.isOwner(attacker.method_5667()) || !barrier.contains(attacker.method_19538())) return false;
        return ClaimCompat.inForeignClaim(level, attacker.method_24515(), attacker);
    }

    // ---------------------------------------------------------------------
    // Flat stuff
    // ---------------------------------------------------------------------

    /** Tensura's barrier piercing enchantment. */
    private static final class_5321<class_1887> BARRIER_PIERCING =
            class_5321.method_29179(class_7924.field_41265,
                    class_2960.method_60655("tensura", "barrier_piercing"));

    /**
     * Wall damage multiplier from the main-hand barrier piercing level,
     * linear between neutral and the configured ceiling.
     */
    private static double barrierPiercingFactor(class_1309 attacker, BarriersConfig config) {
        double maxMult = config.barrierPiercingMaxMultiplier;
        // The floor of 1 keeps the division below away from zero.
        int maxLevel = Math.max(1, config.barrierPiercingMaxLevel);
        // A ceiling of 1 or less turns the bonus off. The factor is never below 1.
        if (maxMult <= 1.0) return 1.0;
        int level;
        try {
            level = TensuraEnchantmentHelper.getEnchantmentLevel(
                    attacker.method_37908(), BARRIER_PIERCING, attacker.method_6047());
        } catch (Throwable t) {
            return 1.0;
        }
        if (level <= 0) return 1.0;
        int capped = Math.min(level, maxLevel);
        // Example: a ceiling of 2.0 with max level 5 gives 1.6 at level 3, and 2.0 at level 7,
        // which is capped to 5.
        return 1.0 + (maxMult - 1.0) * capped / (double) maxLevel;
    }

    /** The living entity the player is aiming at within reach. */
    @Nullable
    private static class_1309 meleeTargetInFront(class_3222 attacker) {
        double reach = attacker.method_45325(class_5134.field_47759);
        class_243 eye = attacker.method_33571();
        class_243 look = attacker.method_5828(1.0f).method_1021(reach);
        class_243 end = eye.method_1019(look);
        // Candidates must be living, alive, not the attacker, and pass the last check. The search
        // box is the attacker's box stretched along the look vector and grown by 1, and reach is
        // compared squared.
        class_3966 hit = class_1675.method_18075(
                attacker, eye, end, attacker.method_5829().method_18804(look).method_1014(1.0),
                e -> e instanceof class_1309 && e.method_5805()
                        && e != attacker && e.method_5863(), reach * reach);
        return hit != null && hit.method_17782() instanceof class_1309 living ? living : null;
    }

    /** Spiritual or mental damage. */
    private static boolean isSoulOrMentalDamage(class_1282 source) {
        return source.method_48789(TensuraTags.DamageTypes.IS_SPIRITUAL)
                || source.method_48789(TensuraTags.DamageTypes.IS_MENTAL);
    }

    /**
     * Damage types listed under {@code alwaysBlockedDamageTypes} are blocked
     * by every barrier wall regardless of the barrier's blocking flags.
     */
    private static boolean isAlwaysBlocked(class_1282 source, BarriersConfig config) {
        if (config.alwaysBlockedDamageTypes == null || config.alwaysBlockedDamageTypes.isEmpty()) return false;
        // Damage types are matched by their registry id as a "namespace:path" string. A type with
        // no registry key never matches.
        var key = source.method_48793().method_40230().orElse(null);
        return key != null && config.alwaysBlockedDamageTypes.contains(key.method_29177().toString());
    }

    /** Runic barriers take no wear from aspectual magic. */
    public static boolean turnsAsideAspectual(Barrier barrier, class_1282 source) {
        if (!barrier.isRunic()) return false;
        return source instanceof TensuraDamageSource tds
                && tds.tensura$getMagicType() == Magic.MagicType.ASPECTUAL;
    }

    /** Runic barriers take no wear from Tensura's magic projectiles. */
    private static boolean turnsAsideMagicProjectile(Barrier barrier, class_1297 projectile) {
        // This matches by class name prefix, so subpackages count too.
        return barrier.isRunic()
                && projectile.getClass().getName().startsWith("io.github.manasmods.tensura.entity.projectile.magic.");
    }

    /** Damage types listed under {@code noIntegrityDamageTypes} do not wear the wall. */
    private static boolean sparesIntegrity(class_1282 source, BarriersConfig config) {
        if (config.noIntegrityDamageTypes == null || config.noIntegrityDamageTypes.isEmpty()) return false;
        var key = source.method_48793().method_40230().orElse(null);
        return key != null && config.noIntegrityDamageTypes.contains(key.method_29177().toString());
    }

    /** Damage types listed under {@code spatialDamageTypes} are handled by distortion fields. */
    private static boolean isSpatialDamage(class_1282 source, BarriersConfig config) {
        if (config.spatialDamageTypes == null || config.spatialDamageTypes.isEmpty()) return false;
        var key = source.method_48793().method_40230().orElse(null);
        return key != null && config.spatialDamageTypes.contains(key.method_29177().toString());
    }

    private static boolean isMeleeDamage(class_1282 source) {
        return source.method_49708(class_8111.field_42320) || source.method_49708(class_8111.field_42360)
                || source.method_49708(class_8111.field_42319) || source.method_49708(class_8111.field_42359);
    }

    /**
     * Cross-wall chip is throttled per barrier and attacker by
     * {@code crossWallDamageCooldownTicks}.
     */
    private static final Map<Integer, Map<UUID, Long>> LAST_CROSS_WALL_CHIP = new HashMap<>();
    private static final UUID NIL_ATTACKER = new UUID(0L, 0L);

    private static boolean crossWallChipAllowed(class_3218 level, BarriersConfig config,
                                                Barrier barrier, @Nullable class_1297 attacker) {
        int cooldown = config.crossWallDamageCooldownTicks;
        if (cooldown <= 0) return true;
        long now = level.method_8510();
        // All damage without an attacker shares one cooldown slot per barrier.
        UUID key = attacker != null ? attacker.method_5667() : NIL_ATTACKER;
        Map<UUID, Long> perBarrier = LAST_CROSS_WALL_CHIP.computeIfAbsent(
                barrier.id, b -> new HashMap<>());
        // Drop attackers not seen for 200 ticks so the map stays bounded.
        perBarrier.values().removeIf(t -> now - t > 200L);
        Long last = perBarrier.get(key);
        if (last != null && now - last < cooldown) return false;
        // The timestamp is refreshed only when chip is allowed. A hit every tick therefore chips
        // once per cooldown period.
        perBarrier.put(key, now);
        return true;
    }

    private static boolean bypassesBarriers(class_1282 source) {
        return source instanceof TensuraDamageSource tds
                && tds.tensura$getBarrierBypassLevel() > 0.0f;
    }

    /** Aspectual or spiritual magic, or any damage flagged spiritual. */
    private static boolean isJammableMagic(class_1282 source) {
        if (source instanceof TensuraDamageSource tds) {
            Magic.MagicType magicType = tds.tensura$getMagicType();
            return magicType == Magic.MagicType.ASPECTUAL
                    || magicType == Magic.MagicType.SPIRITUAL
                    || tds.tensura$isSpiritual();
        }
        return false;
    }

    /**
     * The attacking entity, with projectiles and other owned entities
     * resolving to their owner; null when the source has no entity.
     */
    @Nullable
    private static class_1297 attackerEntity(class_1282 source) {
        // The causing entity is preferred over the direct one. Only one level of ownership is
        // followed.
        class_1297 cause = source.method_5529();
        if (cause != null) {
            class_1297 owner = ownerOf(cause);
            return owner != null ? owner : cause;
        }
        class_1297 direct = source.method_5526();
        if (direct != null) {
            class_1297 owner = ownerOf(direct);
            return owner != null ? owner : direct;
        }
        return null;
    }

    /** Where the attack originates: the attacker's position, or the source's own position. */
    @Nullable
    private static class_243 attackerPosition(DamageContext event) {
        class_1297 attacker = attackerEntity(event.source());
        if (attacker != null) return attackPosition(attacker);
        // This may be null, which sends the damage handler down its no-position path.
        return event.source().method_5510();
    }

    private static class_243 attackPosition(class_1297 attacker) {
        // Living attackers strike from the eye, others from their position.
        return attacker instanceof class_1309 living ? living.method_33571() : attacker.method_19538();
    }

    /** The middle of the entity's bounding box height. */
    private static class_243 hitPosition(class_1309 entity) {
        return entity.method_19538().method_1031(0.0, entity.method_17682() * 0.5, 0.0);
    }

    /**
     * Whether an effect from {@code actor} (or its owner) on {@code target}
     * crosses a blocking barrier wall; a blocked effect wears the wall.
     */
    public static boolean blocksExternalEffect(class_1309 target,
                                               @Nullable class_1297 actor,
                                               boolean rangedOrSkill, double amount) {
        if (!(target.method_37908() instanceof class_3218 level)) return false;
        // Effects from another level, and effects of an entity on itself, are never blocked.
        if (actor == null || actor == target || actor.method_37908() != target.method_37908()) return false;
        class_1297 attacker = ownerOf(actor);
        if (attacker == null) attacker = actor;
        if (attacker == target) return false;
        // The quarantine blocks before barriers are looked at.
        if (isTeleportQuarantined(attacker, level)) return true;
        if (BarrierManager.in(level).isEmpty()) return false;
        if (attacker instanceof class_1309 livingAttacker
                && isUnauthorizedAnchorIntruder(level, livingAttacker)) return true;
        class_243 from = attackPosition(attacker);
        class_243 to = hitPosition(target);
        for (Barrier barrier : BarrierManager.in(level)) {
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null) continue;
            boolean blocks = rangedOrSkill ? (type.blockRangedCrossWall || type.blockCrossWallDamage)
                    : (type.blockMeleeCrossWall || type.blockCrossWallDamage);
            if (!blocks) continue;
            if (!type.sealOwnerAcrossWall && barrier.isOwner(attacker.method_5667())) continue;
            // The first blocking barrier crossed takes the wear. Unlike the damage path, there is
            // no cooldown, no piercing factor and no victim-inside rule here.
            class_243 hit = segmentCrossing(barrier, from, to.method_1020(from), from.method_1022(to));
            if (hit == null) continue;
            // Example: amount 6 with wall factor 0.5 and shape factor 1 wears the wall by 3.
            double wear = Math.max(0.0, amount)
                    * Math.max(0.0, type.wallDamageFactor)
                    * BarrierManager.shapeDamageFactor(barrier, !rangedOrSkill);
            BarrierManager.damage(barrier, wear, attacker);
            BarrierVisuals.impactFlare(level, barrier, type, hit);
            return true;
        }
        return false;
    }

    /**
     * Whether the entity stands inside an anchored entry-blocking barrier
     * that it is not allowed into.
     */
    private static boolean isUnauthorizedAnchorIntruder(class_3218 level, class_1309 entity) {
        // Only anchored entry-blocking barriers count, and holders of a bypass skill are never
        // intruders.
        for (Barrier barrier : BarrierManager.at(level, entity.method_19538())) {
            if (!barrier.anchored) continue;
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null || !type.blockEntry) continue;
            if (BarrierFilters.hasAnySkill(entity, type.containmentBypassSkills)) continue;
            if (!BarrierFilters.matchesBlockEntry(barrier, type, entity)) continue;
            return true;
        }
        return false;
    }

    /**
     * Barriers grouped by dimension and role, rebuilt when the barrier
     * version or the config instance changes.
     */
    private record WallCache(int barrierVersion, BarriersConfig config,
                             Map<String, List<Barrier>> projectileWalls,
                             Map<String, List<Barrier>> blockProtectors,
                             Map<String, List<Barrier>> entityDestroyers,
                             Set<String> destroyTypes) {}

    @Nullable
    private static volatile WallCache wallCache;

    private static WallCache walls() {
        WallCache cache = wallCache;
        BarriersConfig config = BarriersConfig.get();
        // The config is compared by identity, so a new config instance rebuilds the cache even
        // when its values match.
        if (cache == null || cache.barrierVersion() != BarrierManager.version()
                || cache.config() != config) {
            Map<String, List<Barrier>> projectiles = new HashMap<>();
            Map<String, List<Barrier>> protectors = new HashMap<>();
            Map<String, List<Barrier>> destroyers = new HashMap<>();
            Set<String> destroyTypes = new HashSet<>();
            for (Barrier barrier : BarrierManager.all()) {
                BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
                if (type == null) continue;
                if (type.blockProjectiles || type.reflector) {
                    // Reflector barriers are indexed with the projectile walls even when they do
                    // not block projectiles.
                    projectiles.computeIfAbsent(barrier.dimension, k -> new ArrayList<>()).add(barrier);
                }
                if (type.protectBlocks) {
                    protectors.computeIfAbsent(barrier.dimension, k -> new ArrayList<>()).add(barrier);
                }
                if (!type.destroyForeignEntities.isEmpty()) {
                    destroyers.computeIfAbsent(barrier.dimension, k -> new ArrayList<>()).add(barrier);
                    for (String id : type.destroyForeignEntities) destroyTypes.add(id.trim());
                }
            }
            cache = new WallCache(BarrierManager.version(), config, projectiles, protectors, destroyers, destroyTypes);
            // Readers see either the old record or the complete new one, never a half-built one.
            wallCache = cache;
        }
        return cache;
    }

    private static List<Barrier> projectileWallsIn(class_3218 level) {
        // Keys are dimension id strings, matched against each barrier's dimension field.
        return walls().projectileWalls().getOrDefault(level.method_27983().method_29177().toString(), List.of());
    }

    private static List<Barrier> blockProtectorsIn(class_3218 level) {
        return walls().blockProtectors().getOrDefault(level.method_27983().method_29177().toString(), List.of());
    }

    // ---------------------------------------------------------------------
    // Foreign-entity containment
    // ---------------------------------------------------------------------

    /**
     * Schedules, one tick after a non-player entity joins, adoption of
     * living entities spawned inside a barrier and removal of configured
     * foreign entity types inside barriers that destroy them.
     */
    public static void onEntityJoin(class_1297 entity) {
        // Client-side joins and players are ignored.
        if (entity.method_37908().method_8608()) return;
        if (entity instanceof class_1657) return;
        if (!(entity.method_37908() instanceof class_3218 level) || level.method_8503() == null) return;

        if (entity instanceof class_1309 living) {
            MinecraftServer server = level.method_8503();
            // Adoption runs as a task on the next server tick and is skipped if the entity is no
            // longer alive by then. It uses whatever level the entity is in at that time.
            server.method_18858(new class_3738(server.method_3780() + 1, () -> {
                if (!living.method_5805()) return;
                class_1937 tickLevel = living.method_37908();
                if (tickLevel instanceof class_3218 sl) {
                    BarrierPulseHandler.adoptSpawnedInside(sl, living);
                }
            }));
        }

        WallCache cache = walls();
        if (cache.destroyTypes().isEmpty()) return;
        String typeId = class_7923.field_41177.method_10221(entity.method_5864()).toString();
        // Types that no destroying barrier lists are never scheduled.
        if (!cache.destroyTypes().contains(typeId)) return;

        MinecraftServer server = level.method_8503();
        server.method_18858(new class_3738(server.method_3780() + 1,
                () -> purgeIfForeign(entity, typeId)));
    }

    private static void purgeIfForeign(class_1297 entity, String typeId) {
        if (!entity.method_5805()) return;
        if (!(entity.method_37908() instanceof class_3218 level)) return;
        BarriersConfig.get();
        for (Barrier barrier : walls().entityDestroyers()
                .getOrDefault(level.method_27983().method_29177().toString(), List.of())) {
            if (!BarrierManager.isOperational(level, barrier)) continue;
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null || !type.destroyForeignEntities.contains(typeId)) continue;
            // An entity only partly inside also counts, through its bounding-box sample points.
            boolean inside = barrier.contains(entity.method_19538())
                    || reachesInside(barrier, entity);
            if (!inside) continue;
            // Entities owned by the barrier's owner, or by someone inside it, are allowed.
            class_1297 owner = ownerOf(entity);
            // An entity with no owner is never lawful.
            boolean lawful = owner != null && (barrier.isOwner(owner.method_5667())
                    || barrier.contains(owner.method_19538()));
            // A lawful owner ends the check for every barrier, not only this one. The first
            // barrier that finds the entity inside decides.
            if (lawful) return;
            BarrierVisuals.impactFlare(level, barrier, type,
                    entity.method_19538().method_1031(0.0, entity.method_17682() / 2.0F, 0.0));
            entity.method_31472();
            return;
        }
    }

    /** Whether any corner, edge or face midpoint or the centre of the
     *  entity's bounding box lies inside the barrier. */
    private static boolean reachesInside(Barrier barrier, class_1297 entity) {
        class_238 box = entity.method_5829();
        // A box this small is skipped, since the caller already tested its position.
        if (box.method_995() < 1.0E-4) return false;
        double minX = box.field_1323, maxX = box.field_1320, minY = box.field_1322, maxY = box.field_1325,
                minZ = box.field_1321, maxZ = box.field_1324;
        double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2, cz = (minZ + maxZ) / 2;
        double[] xs = {minX, cx, maxX}, ys = {minY, cy, maxY}, zs = {minZ, cz, maxZ};
        // The 27 samples form a 3×3×3 grid of min, centre and max on each axis.
        for (double x : xs) for (double y : ys) for (double z : zs)
            if (barrier.contains(new class_243(x, y, z))) return true;
        return false;
    }

    /** The owner of a projectile or other owned entity, or null. */
    @Nullable
    private static class_1297 ownerOf(class_1297 entity) {
        if (entity instanceof class_1676 projectile) {
            return projectile.method_24921();
        }
        if (entity instanceof class_8046 traceable) {
            return traceable.method_24921();
        }
        return null;
    }

    /**
     * Projectiles crossing a projectile-blocking barrier wall wear it and
     * are bounced, reflected or removed; stray projectiles deep inside a
     * foreign barrier are purged.
     */
    public static void onEntityTickPre(class_1297 ticking) {
        // Only non-living owned entities.
        boolean owned = ticking instanceof class_1676
                || ticking instanceof class_8046;
        if (!owned) return;
        // Entities that are both living and owned are left alone.
        if (ticking instanceof class_1309) return;
        if (!(ticking.method_37908() instanceof class_3218 level)) return;
        List<Barrier> walls = projectileWallsIn(level);
        if (walls.isEmpty()) return;
        BarriersConfig config = BarriersConfig.get();
        if (purgeStrayInside(level, ticking, walls, config)) return;

        // Owned entities that are not projectiles are subject only to the stray purge.
        if (!(ticking instanceof class_1676 projectile)) return;

        class_243 start = projectile.method_19538();
        class_243 delta = projectile.method_18798();
        // The path tested is this tick's motion from the current position.
        double distance = delta.method_1033();
        // Barriers are tried in index order, and the first one crossed handles the projectile.
        for (Barrier barrier : walls) {
            if (!BarrierManager.isOperational(level, barrier)) continue;
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null) continue;
            // Crossings are tested against the barrier's current position.
            WornShellService.syncPosition(barrier);
            class_243 hit = segmentCrossing(barrier, start, delta, distance);
            if (hit == null) continue;
            class_1297 owner = projectile.method_24921();
            // Projectiles of the barrier's owner, and of shooters with a bypass skill, pass
            // through.
            if (owner != null && barrier.isOwner(owner.method_5667())) continue;
            if (owner instanceof class_1309 shooter && BarrierFilters.hasAnySkill(shooter, type.containmentBypassSkills)) continue;

            // Arrows chip by their base damage, other projectiles by a flat amount.
            double chip = projectile instanceof class_1665 arrow
                    ? Math.max(0.0, arrow.method_7448()) * Math.max(0.0, type.wallDamageFactor)
                    : Math.max(0.0, type.projectileWallDamage);
            // Example: an arrow with base damage 2 and wall factor 1.5 chips 3. Magic projectiles
            // on runic barriers still flare and are still reflected or removed; only their wear is
            // zero.
            if (turnsAsideMagicProjectile(barrier, projectile)) chip = 0.0;
            chip *= BarrierManager.shapeDamageFactor(barrier, false);
            BarrierManager.damage(barrier, chip, owner != null ? owner : projectile);
            BarrierVisuals.impactFlare(level, barrier, type, hit);
            if (type.arroganzLevel > 0) {
                ArroganzHandler.onProjectileAbsorbed(level, barrier, type, owner);
            }
            if (type.reflector) {
                // Reflector barriers bounce the projectile and skip the reflect-or-remove step
                // below.
                ReflectorHandler.bounce(level, barrier, projectile, hit);
                return;
            }
            if (type.reflectProjectiles) {
                // Send it back from the impact point and hand ownership over.
                projectile.method_18799(projectile.method_18798().method_1021(-1.0));
                projectile.method_5814(hit.field_1352, hit.field_1351, hit.field_1350);
                ReflectorHandler.reassignOwner(level, barrier, projectile);
                projectile.field_6007 = true;
            } else {
                projectile.method_31472();
            }
            return;
        }
    }

    /**
     * Removes an owned projectile that sits deep inside a foreign barrier
     * whose owner is outside it.  Shield surfaces, the owner's own barriers
     * and shooters with a bypass skill are skipped.
     */
    private static boolean purgeStrayInside(class_3218 level, class_1297 entity,
                                            List<Barrier> walls, BarriersConfig config) {
        if (!config.purgeStrayProjectilesInside) return false;
        class_1297 owner = ownerOf(entity);
        if (owner == null) return false;
        class_243 pos = entity.method_19538();
        for (Barrier barrier : walls) {
            if (!BarrierManager.isOperational(level, barrier)) continue;
            if (barrier.isShieldSurface()) continue;
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null) continue;
            if (barrier.isOwner(owner.method_5667())) continue;
            if (owner instanceof class_1309 shooter
                    && BarrierFilters.hasAnySkill(shooter, type.containmentBypassSkills)) continue;
            // A projectile whose owner is inside the barrier is never a stray.
            if (barrier.contains(owner.method_19538())
                    || !deepInside(barrier, pos)) continue;
            entity.method_31472();
            return true;
        }
        return false;
    }

    /** The point and all six points {@link #STRAY_PURGE_DEPTH} away along the axes lie inside the barrier. */
    private static boolean deepInside(Barrier barrier, class_243 pos) {
        double d = STRAY_PURGE_DEPTH;
        // With depth 0.5, seven points must be inside, so projectiles within half a block of a
        // face are kept.
        return barrier.contains(pos)
                && barrier.contains(pos.method_1031(d, 0.0, 0.0)) && barrier.contains(pos.method_1031(-d, 0.0, 0.0))
                && barrier.contains(pos.method_1031(0.0, d, 0.0)) && barrier.contains(pos.method_1031(0.0, -d, 0.0))
                && barrier.contains(pos.method_1031(0.0, 0.0, d)) && barrier.contains(pos.method_1031(0.0, 0.0, -d));
    }

    /** How far inside a projectile must be before it counts as a stray. */
    private static final double STRAY_PURGE_DEPTH = 0.5;

    /**
     * The first point a straight path from start to end crosses any
     * barrier's surface, excluding the mover's own barriers, containment
     * rings and barrier floats.
     */
    @Nullable
    public static class_243 firstBarrierCrossing(class_3218 level, @Nullable UUID moverUuid,
                                                 class_243 start, class_243 end) {
        class_243 delta = end.method_1020(start);
        double distance = delta.method_1033();
        // Paths of 1e-7 blocks or less never cross.
        if (distance <= 1.0e-7) return null;
        for (Barrier barrier : BarrierManager.in(level)) {
            if (moverUuid != null && barrier.isOwner(moverUuid)) continue;
            if (barrier.isContainmentRings() || barrier.isBarrierFloat()) continue;
            class_243 hit = segmentCrossing(barrier, start, delta, distance);
            // This is the crossing of the first barrier in list order, which is not necessarily
            // the nearest along the path.
            if (hit != null) return hit;
        }
        return null;
    }

    /**
     * Crossing of the segment start→start+delta over the barrier's surface.
     * Cubes and panels are clipped as boxes, spheres and shield surfaces are
     * solved analytically, triangles are sampled along the segment.
     */
    @Nullable
    private static class_243 segmentCrossing(Barrier barrier, class_243 start, class_243 delta, double distance) {
        // Zero-length paths never cross anything.
        if (distance <= 1.0e-7 || delta.method_1027() <= 1.0e-12) return null;
        if (barrier.isCube()) {
            class_243 c1 = barrier.points.get(0), c2 = barrier.points.get(1);
            class_238 aabb = new class_238(
                    Math.min(c1.field_1352, c2.field_1352), Math.min(c1.field_1351, c2.field_1351),
                    Math.min(c1.field_1350, c2.field_1350),
                    Math.max(c1.field_1352, c2.field_1352), Math.max(c1.field_1351, c2.field_1351),
                    Math.max(c1.field_1350, c2.field_1350));
            // From inside, the exit face is found by clipping back from the end point.
            if (aabb.method_1006(start)) {
                class_243 end = start.method_1019(delta);
                // Both ends inside the box means no crossing.
                if (aabb.method_1006(end)) return null;
                return aabb.method_992(end, start).orElse(null);
            }
            // From outside, clipping start to end yields the entry point. A segment that misses
            // the box or stops short of it yields null.
            return aabb.method_992(start, start.method_1019(delta)).orElse(null);
        }
        if (barrier.isPanel()) {
            // The panel is clipped as a slab 1.5 blocks thick along its normal axis.
            class_243 c1 = barrier.points.get(0), c2 = barrier.points.get(1);
            int n = barrier.panelNormalAxis();
            double[] mins = {Math.min(c1.field_1352, c2.field_1352), Math.min(c1.field_1351, c2.field_1351),
                    Math.min(c1.field_1350, c2.field_1350)};
            double[] maxs = {Math.max(c1.field_1352, c2.field_1352), Math.max(c1.field_1351, c2.field_1351),
                    Math.max(c1.field_1350, c2.field_1350)};
            double mid = (Barrier.comp(c1, n) + Barrier.comp(c2, n)) * 0.5;
            // The slab spans 0.75 either side of the mean of the two corners on the normal axis.
            // For example, corners at z = 10 give 9.25 to 10.75, and the box is then grown by 1e-6
            // on every side.
            mins[n] = mid - 0.75;
            maxs[n] = mid + 0.75;
            class_238 slab = new class_238(
                    mins[0], mins[1], mins[2], maxs[0], maxs[1], maxs[2]).method_1014(1.0e-6);
            return slab.method_992(start, start.method_1019(delta)).orElse(null);
        }
        if (!barrier.isTriangle()) {
            class_243 origin = start.method_1020(barrier.center());
            class_243 dir = delta;
            // Shield surfaces solve the sphere equation in their warped frame.
            boolean shield = barrier.isShieldSurface();
            if (shield) { origin = barrier.rhoAiasWarp(origin); dir = barrier.rhoAiasWarp(dir); }
            double a = dir.method_1027();
            if (a <= 1.0e-12) return null;
            double halfB = origin.method_1026(dir);
            double c = origin.method_1027() - barrier.radius * barrier.radius;
            // This solves a·t² + 2·halfB·t + c = 0 for the path parameter t. Example: centre at
            // the origin, radius 5, start (-10,0,0) and delta (20,0,0) give a = 400, halfB = -200,
            // c = 75 and disc = 10000, so t1 = 0.25 and the hit is (-5,0,0).
            double disc = halfB * halfB - a * c;
            if (disc < 0) return null;
            double sqrt = Math.sqrt(disc);
            double t1 = (-halfB - sqrt) / a;
            double t2 = (-halfB + sqrt) / a;
            if (shield) {
                // Only the half of the surface on the positive side of the shield axis counts.
                class_243 axis = barrier.rhoAiasAxis();
                // Roots are tried nearest first, and the first one on the positive side of the
                // axis is returned. A path can therefore pass through the excluded half and still
                // hit the far side.
                for (double t : new double[]{Math.min(t1, t2), Math.max(t1, t2)}) {
                    if (validSegmentRoot(t)) {
                        // The candidate is taken on the unwarped segment, using the t found in the
                        // warped frame.
                        class_243 candidate = start.method_1019(delta.method_1021(t));
                        class_243 rel = candidate.method_1020(barrier.center());
                        if (rel.method_1026(axis) >= 0) return candidate;
                    }
                }
            } else {
                // Since a > 0, t1 ≤ t2, so the nearer root inside the segment wins. A start inside
                // the sphere has t1 < 0, and t2 then gives the exit point.
                double t = validSegmentRoot(t1) ? t1 : validSegmentRoot(t2) ? t2 : Double.NaN;
                if (Double.isNaN(t)) return null;
                return start.method_1019(delta.method_1021(t));
            }
            return null;
        }

        // Triangles: step along the segment in quarter-block steps (at most 4096)
        // until containment changes.
        boolean startInside = barrier.contains(start);
        // Example: a 10-block path takes 40 steps of 0.25. A 2000-block path is capped at 4096
        // steps of about 0.49 blocks.
        int steps = Math.min(4096, Math.max(1, (int) Math.ceil(distance / 0.25)));
        class_243 step = delta.method_1021(1.0 / steps);
        class_243 previous = start;
        for (int i = 1; i <= steps; i++) {
            class_243 current = previous.method_1019(step);
            // The returned point is the first sample on the other side, up to one step past the
            // true surface.
            if (barrier.contains(current) != startInside) return current;
            previous = current;
        }
        return null;
    }

    private static boolean validSegmentRoot(double t) {
        // This accepts t in (1e-7, 1 + 1e-7]. A path starting exactly on the surface does not hit
        // it at its own start.
        return t > 1.0e-7 && t <= 1.0 + 1.0e-7;
    }

    // ---------------------------------------------------------------------
    // Explosions
    // ---------------------------------------------------------------------

    public static void onExplosion(ExplosionContext event) {
        class_3218 level = event.level();
        BarriersConfig.get();
        class_243 center = event.center();
        double power = event.radius();

        for (Barrier barrier : BarrierManager.in(level)) {
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            // Barriers with no explosion factor, or with no positive maximum integrity, are
            // skipped.
            if (type == null || type.explosionDamageFactor <= 0.0 || barrier.maxIntegrity <= 0) continue;
            double distance = Math.sqrt(center.method_1025(barrier.center()));
            // A barrier is touched when the blast centre is inside it, or when the blast's
            // distance from the barrier centre is within power + 1 of the radius. Example: radius
            // 10 with a blast 13 away at power 4 gives |13 − 10| = 3 ≤ 5. Wear is power × factor,
            // with no falloff.
            boolean touches = barrier.contains(center) || Math.abs(distance - barrier.radius) <= power + 1.0;
            if (touches) {
                BarrierManager.damage(barrier, power * type.explosionDamageFactor);
            }
        }

        // Block-protecting barriers keep their blocks out of the explosion.
        if (!blockProtectorsIn(level).isEmpty()) {
            // Each block is tested at its centre. The explosion's source entity is the breaker for
            // the owner and ally exemptions.
            event.affectedBlocks().removeIf(pos -> isBlockProtected(level,
                    class_243.method_24953(pos), event.source()));
        }
    }

    /** Whether an operational block-protecting barrier covers the spot (or
     *  the point 1.5 blocks above it), ignoring barriers owned by or allied
     *  with the breaker. */
    private static boolean isBlockProtected(class_3218 level, class_243 blockCenter,
                                            @Nullable class_1297 breaker) {
        for (Barrier barrier : blockProtectorsIn(level)) {
            if (!BarrierManager.isOperational(level, barrier)) continue;
            if (breaker != null && barrier.isOwner(breaker.method_5667())) continue;
            if (breaker != null && BarrierManager.isAlly(barrier.owner, breaker.method_5667())) continue;
            if (barrier.contains(blockCenter) || barrier.contains(blockCenter.method_1031(0.0, 1.5, 0.0))) return true;
        }
        return false;
    }

    /** Block placement inside a protecting barrier; operators are exempt. */
    public static void onBlockPlace(BlockPlaceContext event) {
        class_3218 level = event.level();
        if (blockProtectorsIn(level).isEmpty()) return;
        class_1297 placer = event.placer();
        class_3222 player = placer instanceof class_3222 p ? p : null;
        // Permission level 2, or the second player check, exempts the player before any barrier
        // test.
        if (player != null && (player.method_5687(2) || player.method_56992())) return;
        // Placers that are not players are still tested; only players get the message.
        if (isBlockProtected(level, class_243.method_24953(event.pos()), placer)) {
            event.cancel();
            if (player != null) {
                player.method_7353(class_2561.method_43470("The barrier protects this ground!")
                        .method_27692(class_124.field_1064), true);
            }
        }
    }

    /** Skill-driven block griefing inside a protecting barrier. */
    public static EventResult onSkillGrief(
            ManasSkillInstance skill,
            class_1937 level, class_1297 caster, double x, double y, double z) {
        if (!(level instanceof class_3218 sl)) return EventResult.pass();
        if (blockProtectorsIn(sl).isEmpty()) return EventResult.pass();
        if (isBlockProtected(sl, new class_243(x, y, z), caster)) {
            // interruptFalse stops the grief; otherwise the event passes on.
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    /** Block breaking inside a protecting barrier; operators are exempt. */
    public static void onBlockBreak(BlockBreakContext event) {
        class_3218 level = event.level();
        if (blockProtectorsIn(level).isEmpty()) return;
        class_3222 player = event.player() instanceof class_3222 serverPlayer ? serverPlayer : null;
        if (player != null && (player.method_5687(2) || player.method_56992())) return;
        if (isBlockProtected(level, class_243.method_24953(event.pos()), player)) {
            event.cancel();
            if (player != null) {
                player.method_7353(class_2561.method_43470("The barrier protects this ground!")
                        .method_27692(class_124.field_1064), true);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Teleports
    // ---------------------------------------------------------------------

    public static void onEntityTeleport(TeleportContext event) {
        if (!(event.entity() instanceof class_1309 entity)) return;
        if (!(entity.method_37908() instanceof class_3218)) return;
        if (shouldBlockRawTeleport(entity, event.target())) {
            event.cancel();
        }
    }

    /** Tensura spatial movement: blocked by the same checks as raw teleports. */
    public static EventResult onSpatialMovement(class_1297 movingEntity,
            class_1297 caster, Changeable<class_243> destination,
            WarpPoint.TransmissionType transmissionType) {
        if (!(movingEntity instanceof class_1309 entity)) return EventResult.pass();
        class_243 to = destination.get();
        // A null destination passes unchecked.
        if (to == null) return EventResult.pass();
        if (shouldBlockRawTeleport(entity, to)) return EventResult.interruptFalse();
        if (entity.method_37908() instanceof class_3218 level) {
            // The caster handler runs only for movements that were allowed.
            TravelerHandler.onCasterTeleport(level, entity, to);
        }
        return EventResult.pass();
    }

    /**
     * Same-dimension teleport gate: blocked when containment seals the
     * entity or the move crosses a spatial-lock barrier it is subject to.
     */
    public static boolean shouldBlockRawTeleport(class_1309 entity, class_243 to) {
        // Inside forceTeleport the gate always allows.
        if (TELEPORT_GUARD_BYPASS.get() > 0) return false;
        if (!(entity.method_37908() instanceof class_3218 level)) return false;
        // Containment is checked before any crossing, and every rejection records the quarantine
        // tick.
        if (ContainmentService.sealsTeleport(entity)) {
            rejectTeleport(level, entity);
            return true;
        }
        class_243 startPos = entity.method_19538();
        if (crossingSealed(level, entity, startPos, to)) {
            rejectTeleport(level, entity);
            return true;
        }
        // This runs only for teleports that were allowed.
        BarrierPulseHandler.onTeleportAcross(level, entity, startPos, to);
        return false;
    }

    /**
     * Teleport gate that may change dimension; stands down during the tick
     * of an operator command.  Across dimensions, a spatial lock at either
     * end blocks the teleport.
     */
    public static boolean blocksTeleportTo(class_1309 entity, class_3218 destination, class_243 target) {
        if (TELEPORT_GUARD_BYPASS.get() > 0) return false;
        if (!(entity.method_37908() instanceof class_3218 level)) return false;
        if (inOperatorCommand(level)) return false;
        if (ContainmentService.sealsTeleport(entity)) {
            rejectTeleport(level, entity);
            return true;
        }
        // Moves within the same dimension use the raw teleport gate.
        if (level.method_27983().equals(destination.method_27983())) {
            return shouldBlockRawTeleport(entity, target);
        }
        // Across dimensions only the start point and the target are checked, not a path between
        // them.
        if (!sealedAt(level, entity, entity.method_19538()) && !sealedAt(destination, entity, target)) {
            return false;
        }
        rejectTeleport(level, entity);
        return true;
    }

    /** Game time of the tick in which an operator command ran; {@link #blocksTeleportTo}
     *  stands down during that tick. */
    private static volatile long commandBypassTick = -1L;

    public static void onOperatorCommand(class_3218 level) {
        commandBypassTick = level.method_8510();
    }

    private static boolean inOperatorCommand(class_3218 level) {
        // -1 marks no command. Only the exact tick of the last command matches, and one value is
        // shared by all levels.
        return commandBypassTick >= 0 && level.method_8510() == commandBypassTick;
    }

    private static boolean sealedAt(class_3218 level, class_1309 entity, class_243 point) {
        for (Barrier barrier : BarrierManager.in(level)) {
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null || !type.spatialLock || !barrier.contains(point)) continue;
            if (BarrierFilters.hasAnySkill(entity, type.containmentBypassSkills)) continue;
            if (BarrierFilters.matches(barrier, type, entity)) return true;
        }
        return false;
    }

    private static void rejectTeleport(class_3218 level, class_1309 entity) {
        // A later rejection overwrites the recorded tick.
        BLOCKED_TELEPORT_TICKS.put(entity, level.method_8510());
        if (entity instanceof class_3222 player) {
            player.method_7353(class_2561.method_43470("The barrier rejects your passage")
                    .method_27692(class_124.field_1064), true);
        }
    }

    private static boolean isTeleportQuarantined(@Nullable class_1297 entity, class_3218 level) {
        if (!(entity instanceof class_1309 living)) return false;
        Long blockedTick = BLOCKED_TELEPORT_TICKS.get(living);
        if (blockedTick == null) return false;
        // The quarantine lasts only while the level's game time equals the recorded tick. A stale
        // entry is removed on the first lookup after that.
        if (blockedTick == level.method_8510()) return true;
        BLOCKED_TELEPORT_TICKS.remove(living);
        return false;
    }

    public static void resetRuntimeState() {
        BLOCKED_TELEPORT_TICKS.clear();
        LAST_CROSS_WALL_CHIP.clear();
        // remove() clears only the calling thread's counter.
        TELEPORT_GUARD_BYPASS.remove();
        commandBypassTick = -1L;
    }

    /** Teleports the entity with the teleport checks suspended. */
    static void forceTeleport(class_1309 entity, class_243 target) {
        int depth = TELEPORT_GUARD_BYPASS.get();
        TELEPORT_GUARD_BYPASS.set(depth + 1);
        try {
            entity.method_5859(target.field_1352, target.field_1351, target.field_1350);
        } finally {
            // The outer depth is restored on exit, even on exceptions. At depth 0 the value is
            // removed so no counter lingers on the thread.
            if (depth == 0) {
                TELEPORT_GUARD_BYPASS.remove();
            } else {
                TELEPORT_GUARD_BYPASS.set(depth);
            }
        }
    }

    private static boolean crossingSealed(class_3218 level, class_1309 entity, class_243 from, class_243 to) {
        for (Barrier barrier : BarrierManager.in(level)) {
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null || !type.spatialLock) continue;
            boolean fromIn = barrier.contains(from);
            boolean toIn = barrier.contains(to);
            // When both ends are on the same side, the move is still sealed if the straight path
            // passes through the barrier.
            if (fromIn == toIn) {
                // Both ends on the same side: the path may still pass through the barrier.
                class_243 exit = segmentCrossing(barrier, from, to.method_1020(from), from.method_1022(to));
                if (exit == null || BarrierFilters.hasAnySkill(entity, type.containmentBypassSkills)
                        || !BarrierFilters.matches(barrier, type, entity)) continue;
                return true;
            }
            // Ends on different sides always cross, so only bypass skills and filters decide.
            if (BarrierFilters.hasAnySkill(entity, type.containmentBypassSkills)
                    || !BarrierFilters.matches(barrier, type, entity)) continue;
            return true;
        }
        return false;
    }
}
