package com.dravovik.magic;

import com.dravovik.config.ability.BarrierMagicConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.events.ContainmentService;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Aspectual barrier magic that dispels what the caster aims at: a barrier cast by someone else, an imprisoned
 * or bound entity, a jail, or any other entity such as a projectile. The magicule cost scales with the EP of
 * whoever upholds the target and is lower once the spell is mastered.
 *
 * <p>With {@code requireMasteryForPrison} enabled, freeing an imprisoned entity needs the spell mastered.
 *
 * <p>Targeting uses {@link SpellTargeting}.
 */
public class BarrierDispelMagic extends BarrierSpell {
    /**
     * At most one of these tags holds a target at a time. A stored 0 means no target of that kind.
     */
    private static final String BARRIER_TAG = "DispelBarrierID";
    private static final String ENTITY_TAG = "DispelEntityID";

    public BarrierDispelMagic() {
        super(AspectualMagic.AspectualType.BARRIER);
    }

    private static BarrierMagicConfig.BarrierDispel config() {
        return BarrierMagicConfig.get().BarrierDispel;
    }

    @Override
    public int getDefaultCastTime() {
        // Floors the cast time at 1 even when the config gives 0 or less.
        return Math.max(1, config().castTime);
    }

    @Override
    public boolean isInstantCast(ManasSkillInstance instance, class_1309 entity) {
        // The config can only turn instant casting off, never force it on.
        return config().allowInstantCast && super.isInstantCast(instance, entity);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "barrier_dispel";
    }

    @Override
    public int getMaxMastery() {
        return MAGIC_CONFIG.AspectualMagic.masteryHigh;
    }

    @Override
    public double getMagiculeCost(class_1309 entity, ManasSkillInstance instance, int mode) {
        if (entity instanceof class_3222 player) {
            Marked marked = marked(player, instance);
            // Nothing marked costs nothing.
            return marked == null ? 0 : marked.cost();
        }
        return 0;
    }

    @Override
    public class_2960 getSkillIcon() {
        return class_2960.method_60655("tensura", "textures/magic/aspectual/anti_magic_area.png");
    }

    @Override
    public void onPressed(ManasSkillInstance instance, class_1309 entity, int keyNumber, int mode) {
        // Cleared before any check, so a target from an earlier press is never reused, even when
        // the spell is disabled or this press finds nothing.
        class_2487 tag = instance.getOrCreateTag();
        tag.method_10569(BARRIER_TAG, 0);
        tag.method_10569(ENTITY_TAG, 0);
        instance.markDirty();

        if (!config().enabled || !(entity instanceof class_3222 player)) {
            return;
        }
        double range = config().range;

        // A restrained entity in sight takes precedence over anything else.
        class_1309 restrained = SpellTargeting.restrainedInSight(player, range);
        if (restrained != null) {
            tag.method_10569(ENTITY_TAG, restrained.method_5628());
            instance.markDirty();
            return;
        }

        // Otherwise a barrier cast by someone else, then a jail entity.
        Barrier barrier = SpellTargeting.barrierInSight(player, range, true);
        if (barrier != null) {
            tag.method_10569(BARRIER_TAG, barrier.id);
            instance.markDirty();
            return;
        }
        class_1297 jail = jailInSight(player, range);
        if (jail != null) {
            tag.method_10569(ENTITY_TAG, jail.method_5628());
            instance.markDirty();
            return;
        }

        // Nothing to dispel: telling an own barrier apart from an empty aim lets the feedback explain why
        Barrier own = SpellTargeting.barrierInSight(player, range, false);
        player.method_7353(class_2561.method_43471(own != null
                ? "dravovik.magic.barrier_dispel.own" : "dravovik.magic.barrier_dispel.nothing")
                .method_27692(class_124.field_1061), true);
        fail(player);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, class_1309 entity, int heldTicks, int mode) {
        if (!config().enabled) {
            return false;
        }
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        }
        // The casting-block check runs only on the first held tick.
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) {
            return false;
        }
        if (castFromItem(instance, entity)) {
            return false;
        }
        if (entity instanceof class_3222 player) {
            // Show the casting circle over the marked target while charging
            Marked marked = marked(player, instance);
            if (marked == null) {
                return false;
            }
            // The circle is at least 1.5 wide. Progress is held ticks over cast time, e.g. 10 of
            // 20 gives 0.5.
            SpellCircle.show(player, marked.at(), (float) Math.max(1.5D, marked.size()), MagicCircleVariant.SPACE,
                    marked.upright(), getCastingTime(instance, entity),
                    (double) heldTicks / (double) getCastingTime(instance, entity));
            applyCastingVisual(instance, entity, heldTicks, mode);
            return true;
        }
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, class_1309 entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity instanceof class_3222 player)) {
            return;
        }
        // The circle is drawn whether or not the cast takes hold, so it is hidden unconditionally
        SpellCircle.hide(player);

        if (!config().enabled) {
            return;
        }
        // An early release does nothing and gives no feedback.
        if (heldTicks < getCastingTime(instance, entity)) {
            return;
        }
        Marked marked = marked(player, instance);
        if (marked == null) {
            player.method_7353(class_2561.method_43471("dravovik.magic.barrier_dispel.nothing")
                    .method_27692(class_124.field_1061), true);
            fail(player);
            return;
        }
        // Runs before the energy check, so a refused prison release never reaches it.
        if (config().requireMasteryForPrison && marked.prison() && !mastered(instance, entity)) {
            player.method_7353(class_2561.method_43471("dravovik.magic.barrier_dispel.needs_mastery")
                    .method_27692(class_124.field_1061), true);
            fail(player);
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }

        // The undo runs only after every check above has passed.
        marked.undo().run();
        entity.method_37908().method_43128(null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
                TensuraSoundEvents.CAST_SPACE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 0.8F);
        entity.method_23667(class_1268.field_5808, true);
        instance.addMasteryPoint(entity);

        // A negative configured cooldown becomes 0.
        instance.setCoolDown(Math.max(0, config().cooldownSeconds), mode);
        // Cleared only after a successful dispel. On the failure paths the mark stays until the
        // next press clears it.
        class_2487 tag = instance.getOrCreateTag();
        tag.method_10569(BARRIER_TAG, 0);
        tag.method_10569(ENTITY_TAG, 0);
        instance.markDirty();
    }

    /**
     * What the cast would dispel: where, how wide, at what cost, which way the circle stands, whether it frees
     * an imprisoned entity, and the action that undoes it.
     */
    private record Marked(class_243 at, double size, double cost, boolean upright, boolean prison, Runnable undo) {}

    /**
     * The target recorded when the key was pressed: a barrier cast by someone else, an imprisoned or bound
     * living entity, or any other entity (a jail or a projectile). Null when nothing can be dispelled.
     */
    @Nullable
    private Marked marked(class_3222 player, ManasSkillInstance instance) {
        // Null outside a server level.
        if (!(player.method_37908() instanceof class_3218 serverLevel)) {
            return null;
        }
        class_2487 tag = instance.getOrCreateTag();
        BarrierMagicConfig.BarrierDispel config = config();

        // The barrier mark is read before the entity mark, since onPressed stores at most one of
        // them.
        int barrierId = tag.method_10550(BARRIER_TAG);
        if (barrierId != 0) {
            Barrier prepared = BarrierManager.byId(barrierId);
            // The barrier may have gone or stopped operating since the press.
            if (prepared == null || !BarrierManager.isOperational(prepared)) {
                return null;
            }
            // The caster's own barriers are not dispelled
            if (prepared.isOwner(player.method_5667())) {
                return null;
            }
            // Nor a barrier the caster is standing inside
            if (prepared.contains(player.method_19538())) {
                // Rechecked at release time, since the caster may have walked in after marking it.
                return null;
            }
            // Cost is the owner's max EP times the fraction, e.g. 10000 × 0.1 = 1000.
            double cost = SpellTargeting.maxEp(owner(serverLevel, prepared))
                    * (mastered(instance, player) ? config.barrierEpFractionMastered : config.barrierEpFraction);
            // The circle size is the radius clamped to 3–24, e.g. a radius of 40 draws at 24.
            return new Marked(prepared.center(), Math.max(3.0, Math.min(prepared.radius, 24.0)), cost, true,
                    false, () -> BarrierManager.dispel(prepared));
        }

        int entityId = tag.method_10550(ENTITY_TAG);
        if (entityId == 0) {
            return null;
        }
        // The entity may have died or left the level since the press.
        if (!((Object) serverLevel.method_8469(entityId) instanceof class_1297 marked) || !marked.method_5805()) {
            return null;
        }
        boolean mastered = mastered(instance, player);

        // Imprisonment is tested before binding. An entity that is both is handled as imprisoned,
        // and only the effect is removed.
        if (marked instanceof class_1309 living && SpellTargeting.isImprisoned(living)) {
            double fraction = mastered ? config.prisonEpFractionMastered : config.prisonEpFraction;
            // Sums the caster's and the target's max EP, e.g. (4000 + 6000) × 0.05 = 500.
            double cost = (SpellTargeting.maxEp(player) + SpellTargeting.maxEp(living)) * fraction;
            return new Marked(living.method_19538(), living.method_17681() * 2.0F, cost, false, true,
                    () -> living.method_6016(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT)));
        }
        if (marked instanceof class_1309 bound && ContainmentService.isBound(bound.method_5667())) {
            double fraction = mastered ? config.restrictionEpFractionMastered : config.restrictionEpFraction;
            // The binder lookup can be null when the binder is unknown or offline.
            double binder = SpellTargeting.maxEp(binder(serverLevel, bound));
            double cost = (binder + SpellTargeting.maxEp(bound)) * fraction;
            return new Marked(bound.method_19538(), bound.method_17681() * 2.0F, cost, false, false,
                    () -> ContainmentService.release(bound.method_5667()));
        }
        // Anything else is discarded; for a projectile the cost scales with whoever shot it
        double maker = marked instanceof class_1676 projectile
                && projectile.method_24921() instanceof class_1309 shooter ? SpellTargeting.maxEp(shooter) : 0;
        double cost = maker * (mastered ? config.barrierEpFractionMastered : config.barrierEpFraction);
        // The circle is at least 2 wide.
        return new Marked(marked.method_19538(), Math.max(2.0F, marked.method_17681()), cost, false, false,
                marked::method_31472);
    }

    private static boolean mastered(ManasSkillInstance instance, class_1309 caster) {
        return instance.isMastered(caster);
    }

    /** The online player who bound the entity. Null when unknown or logged off. */
    @Nullable
    private static class_1309 binder(class_3218 level, class_1309 bound) {
        UUID id = ContainmentService.binderOf(bound.method_5667());
        return id == null ? null : level.method_8503().method_3760().method_14602(id);
    }

    @Nullable
    private static class_1309 owner(class_3218 level, Barrier barrier) {
        return barrier.owner == null ? null : level.method_8503().method_3760().method_14602(barrier.owner);
    }

    /** The nearest living, non-spectator entity within the jail's bounds. */
    @Nullable
    private static class_1309 nearestInside(class_3218 level, class_1297 jail) {
        class_1309 best = null;
        double nearest = Double.MAX_VALUE;
        for (class_1309 candidate : level.method_8390(class_1309.class, jail.method_5829().method_1014(0.5),
                e -> e.method_5805() && !e.method_7325())) {
            double distance = candidate.method_5858(jail);
            if (distance < nearest) {
                nearest = distance;
                best = candidate;
            }
        }
        return best;
    }

    /** Ray trace `range` blocks ahead for a live jail entity. */
    @Nullable
    private static class_1297 jailInSight(class_3222 caster, double range) {
        class_243 from = caster.method_33571();
        // The ray end is the eye position plus the look vector scaled to range.
        class_243 reach = from.method_1019(caster.method_5720().method_1021(range));
        // The search box around the ray is widened by 2. A candidate counts only if its own box,
        // widened by 0.3, meets the segment. The first hit found is returned, which is not
        // necessarily the nearest.
        for (class_1297 entity : caster.method_37908().method_8333(caster, new class_238(from, reach).method_1014(2.0),
                e -> e.method_5805() && isJail(e))) {
            if (entity.method_5829().method_1014(0.3).method_992(from, reach).isPresent()) {
                return entity;
            }
        }
        return null;
    }

    private static boolean isJail(class_1297 entity) {
        return (Object) entity instanceof BarrierEntity;
    }

    /** The miss cue -- the cast took hold on nothing. */
    private static void fail(class_3222 player) {
        player.method_37908().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 0.5F, 0.5F);
    }
}
