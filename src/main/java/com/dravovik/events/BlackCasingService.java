/*
 * Runs the Black Casing barrier for each player. It tracks a hold that must be refreshed every
 * tick, an active casing tied to a worn barrier, and the last magicule value it wrote. While a
 * caster is holding or has a casing up, the skill hooks block other skills. raise() creates the
 * dome. tick() first releases stale holds. It then ends each casing if its barrier is gone, the
 * barrier's integrity is spent, the caster is offline, dead or in another dimension, the hold
 * limit has passed, or the drain can't be paid. end() clears state, removes the barrier and
 * notifies BlackCasingMagic. reset() clears every map.
 */
package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.ability.BarrierMagicConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.magic.BlackCasingMagic;
import com.dravovik.skill.BarrierSkills;
import com.dravovik.util.BodyLocks;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class BlackCasingService {

    private BlackCasingService() {}

    /**
     * barrierId is the key looked up through BarrierManager.byId. dimension holds the level id
     * string that tick compares against the caster's current level. raisedAt is the caster level's
     * game time at raise. mastered is passed on to onCasingEnded.
     */
    private record Casing(UUID caster, int barrierId, String dimension,
                          long raisedAt, boolean mastered) {}

    /**
     * Keyed by caster UUID. raise refuses while a key exists, so each caster has at most one
     * casing here.
     */
    private static final Map<UUID, Casing> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Maps a caster to the game time of their latest holding() call. tick releases any entry more
     * than two ticks older than now.
     */
    private static final Map<UUID, Long> HOLDING = new ConcurrentHashMap<>();

    /**
     * The magicule value drain last wrote for each caster. It is cleared by end and when the drain
     * reaches zero.
     */
    private static final Map<UUID, Double> MAGICULE_CEILING = new ConcurrentHashMap<>();

    /**
     * The same id is passed to BodyLocks.root and BodyLocks.unroot, so unroot lifts only this
     * lock.
     */
    private static final class_2960 ROOT_ID =
            class_2960.method_60655("dravovik", "black_casing_root");

    /**
     * Only BROKEN changes what end does to the barrier: it shatters instead of being dispelled.
     */
    private enum End { RELEASED, BROKEN, EXPIRED, INVALID, DRAINED }

    /**
     * The last entry also becomes the grid colour in buildType.
     */
    private static final List<String> COLOURS = List.of("#050507", "#0B0B10", "#FFFFFF");

    public static boolean isUp(UUID caster) { return ACTIVE.containsKey(caster); }

    public static boolean isHolding(UUID caster) {
        // Also true while a casing is active with no hold entry, so the skill restrictions cover
        // the whole life of the casing.
        return HOLDING.containsKey(caster) || ACTIVE.containsKey(caster);
    }

    /**
     * While a caster is holding Black Casing, block every skill activation
     * except Black Casing itself.
     */
    public static EventResult onActivateSkill(Changeable<ManasSkillInstance> cast,
                                              class_1309 entity, int keyNumber, int mode) {
        if (entity instanceof class_3222 player && isHolding(player.method_5667())) {
            ManasSkillInstance instance = cast.get();
            // A null instance passes, and so does Black Casing itself, so the caster can still
            // drive or release it.
            if (instance == null || isBlackCasing(instance)) return EventResult.pass();
            player.method_7353(
                    class_2561.method_43470(
                            "You can't use other skills while holding Black Casing.")
                            .method_27692(class_124.field_1061), true);
            // interruptFalse stops the activation after the player has been told why.
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    /**
     * Same restriction as activation, but for toggles: while holding, no other
     * skill that is currently off may be switched on. Black Casing itself and
     * switching a skill off are exempt.
     */
    public static EventResult onToggleSkill(Changeable<ManasSkillInstance> cast,
                                            class_1309 entity) {
        if (entity instanceof class_3222 player && isHolding(player.method_5667())) {
            ManasSkillInstance instance = cast.get();
            // isToggled() true means this toggle would switch the skill off, which stays allowed.
            if (instance == null || instance.isToggled() || isBlackCasing(instance)) {
                return EventResult.pass();
            }
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    private static boolean isBlackCasing(ManasSkillInstance instance) {
        return instance.getSkill() == BarrierSkills.BLACK_CASING.get();
    }

    /**
     * Must be called about every tick while the key is held. The stored time comes from the
     * caster's level, and tick compares it with the time from server.method_30002(). Root and
     * ground are reapplied on each call.
     */
    public static void holding(class_3222 caster) {
        HOLDING.put(caster.method_5667(), caster.method_51469().method_8510());
        BodyLocks.root(caster, ROOT_ID);
        BodyLocks.ground(caster);
    }

    /**
     * Returns false when a casing is already active or BarrierManager.createWorn returns null. The
     * dome is centred at half the caster's height, with radius at least 1, so a configured 0.5
     * becomes 1.0.
     */
    public static boolean raise(class_3222 caster, boolean mastered) {
        if (ACTIVE.containsKey(caster.method_5667())) return false;

        BarrierMagicConfig.BlackCasing config = config();
        class_3218 level = caster.method_51469();
        Barrier dome = BarrierManager.createWorn(level, caster,
                caster.method_19538().method_1031(0, caster.method_17682() / 2.0, 0),
                Math.max(1.0, config.radius), buildType(config));
        if (dome == null) return false;

        ACTIVE.put(caster.method_5667(),
                new Casing(caster.method_5667(), dome.id, dome.dimension,
                        level.method_8510(), mastered));
        BarrierManager.playFormation(level, dome);
        return true;
    }

    /**
     * Also works with no active casing, because end returns on null. The caster is unrooted either
     * way.
     */
    public static void released(UUID caster) {
        HOLDING.remove(caster);
        end(ACTIVE.get(caster), End.RELEASED);
        unroot(caster);
    }

    public static void tick(MinecraftServer server) {
        // Skips the time lookup and both loops when nothing is tracked.
        if (HOLDING.isEmpty() && ACTIVE.isEmpty()) return;
        long now = server.method_30002().method_8510();

        // A hold that hasn't been refreshed for more than two ticks counts as
        // released.
        for (Map.Entry<UUID, Long> held : List.copyOf(HOLDING.entrySet())) {
            // Example: with the last hold at tick 100, ticks 101 and 102 keep it and tick 103
            // releases it. Copying the entries is needed because released() removes from HOLDING.
            if (now - held.getValue() <= 2) continue;
            released(held.getKey());
        }

        BarrierMagicConfig.BlackCasing config = config();

        // Iterates a copy because end() removes entries from ACTIVE during the loop.
        for (Casing casing : List.copyOf(ACTIVE.values())) {
            Barrier dome = BarrierManager.byId(casing.barrierId());
            if (dome == null) {
                end(casing, End.INVALID);
                continue;
            }
            // Integrity ran out: the casing is broken rather than expired.
            if (dome.maxIntegrity > 0 && dome.integrity <= 0) {
                end(casing, End.BROKEN);
                continue;
            }
            // A caster who logged out, died or changed level ends the casing as EXPIRED.
            class_3222 caster = server.method_3760().method_14602(casing.caster());
            if (caster == null || !caster.method_5805()
                    || !caster.method_37908().method_27983().method_29177().toString()
                    .equals(casing.dimension())) {
                end(casing, End.EXPIRED);
                continue;
            }
            // Seconds are converted to ticks. For example, 30 seconds ends the casing at raisedAt
            // + 600. A value of 0 or less turns the limit off.
            if (config.maxHoldSeconds > 0
                    && now - casing.raisedAt() >= config.maxHoldSeconds * 20.0) {
                end(casing, End.EXPIRED);
                continue;
            }
            // The drain is charged once per tick for each casing still standing after the checks
            // above.
            if (!drain(caster, config)) end(casing, End.DRAINED);
        }
    }

    private static boolean drain(class_3222 caster, BarrierMagicConfig.BlackCasing config) {
        // Returns true without charging anything when method_56992() is true or the player has no
        // existence storage.
        if (caster.method_56992()) return true;

        IExistence existence = TensuraStorages.getExistenceFrom(caster);
        if (existence == null) return true;

        double max = EnergyHelper.getMaxMagicule(caster);
        // Per-tick cost is a share of max magicules. For example, max 1000 at 2 percent per second
        // gives 1000 * 2 / 100 / 20 = 1.0 per tick. A negative percent is clamped to 0.
        double perTick = max * Math.max(0, config.magiculeDrainPercentPerSecond) / 100.0 / 20.0;

        double current = existence.getMagicule();
        Double ceiling = MAGICULE_CEILING.get(caster.method_5667());
        // Drain from the lower of the current value and our last write, so
        // regeneration while the casing is up doesn't offset the drain.
        double next = (ceiling == null ? current : Math.min(current, ceiling)) - perTick;

        // Reaching zero or below sets magicules to 0, forgets the ceiling and returns false, which
        // makes tick end the casing as DRAINED.
        if (next <= 0) {
            existence.setMagicule(0);
            MAGICULE_CEILING.remove(caster.method_5667());
            caster.method_7353(class_2561.method_43470("Not enough magicules")
                    .method_27692(class_124.field_1061), true);
            return false;
        }

        // Skips the write when nothing changed, for example a zero cost with no lower ceiling.
        if (next != current) existence.setMagicule(next);
        MAGICULE_CEILING.put(caster.method_5667(), next);
        return true;
    }

    /**
     * Only the call that actually removes the ACTIVE entry goes on, so the barrier teardown and
     * onCasingEnded happen once per casing even if end is reached twice.
     */
    private static void end(@Nullable Casing casing, End reason) {
        if (casing == null) return;
        if (ACTIVE.remove(casing.caster()) == null) return;
        MAGICULE_CEILING.remove(casing.caster());

        Barrier dome = BarrierManager.byId(casing.barrierId());
        if (dome != null) {
            // A broken casing shatters (or is removed outright if it can't);
            // any other ending dispels it.
            if (reason == End.BROKEN) {
                if (!BarrierManager.beginShatter(dome)) BarrierManager.remove(dome.id);
            } else {
                BarrierManager.dispel(dome);
            }
        }
        // Called even when the barrier was already gone, as in the INVALID case.
        BlackCasingMagic.onCasingEnded(casing.caster(), casing.mastered());
    }

    /**
     * Does nothing if BarrierManager has no server or the caster is offline.
     */
    private static void unroot(UUID caster) {
        MinecraftServer server = BarrierManager.server();
        if (server == null) return;
        class_3222 player = server.method_3760().method_14602(caster);
        if (player != null) BodyLocks.unroot(player, ROOT_ID);
    }

    /**
     * A fresh type is built on every raise. Cast cost, upkeep, cooldown, integrity regen and
     * contact drain are all zero, so the per-tick drain in tick is the casing's only magicule
     * cost.
     */
    private static BarriersConfig.BarrierType buildType(BarrierMagicConfig.BlackCasing config) {
        BarriersConfig.BarrierType type = new BarriersConfig.BarrierType();
        type.shape = "black_casing";
        type.integritySizeExponent = 0;
        type.upkeepSizeExponent = 0;
        type.maxIntegrity = 0;
        type.magiculeCastCost = 0;
        type.magiculeUpkeepPerSecond = 0;
        type.castCooldownSeconds = 0;
        type.maxPerPlayer = 0;
        type.layers = 1;
        // The copy keeps the type's target list separate from BarrierFilters.DEFAULT_TARGETS.
        type.filter.targets = new ArrayList<>(BarrierFilters.DEFAULT_TARGETS);
        /* Seals both directions. */
        type.containment = true;
        type.blockEntry = true;
        type.sealsOwnSide = true;
        type.sealsEntryForOwnSide = true;
        type.protectBlocks = true;
        type.spatialLock = true;
        type.blockProjectiles = true;
        type.blockMeleeCrossWall = true;
        type.blockRangedCrossWall = true;
        type.blockCrossWallDamage = true;
        type.distortionField = true;
        type.sealOwnerAcrossWall = true;
        type.meleeHittable = false;
        type.integrityRegenPerSecond = 0;
        type.contactDrainPerEntity = 0;
        type.contactDrainPercentPerSecond = 0;
        /* Opaque glass sphere cycling the dark palette, with no particles. */
        type.glassShell = true;
        type.glassRipple = true;
        // Copied into a mutable list because List.of in COLOURS is immutable.
        type.glassColors = new ArrayList<>(COLOURS);
        type.gridColor = COLOURS.get(COLOURS.size() - 1);
        type.glassAlpha = 1.0F;
        type.glassColorCycleSeconds = 4.0;
        type.particle = "";
        type.particleCount = 0;
        return type;
    }

    private static BarrierMagicConfig.BlackCasing config() {
        return BarrierMagicConfig.get().BlackCasing;
    }

    /**
     * Only clears the maps. It does not dispel barriers, unroot casters or call onCasingEnded.
     */
    public static void reset() {
        ACTIVE.clear();
        HOLDING.clear();
        MAGICULE_CEILING.clear();
    }
}
