/*
 * Invasion spell that opens a temporary aperture in another caster's barrier. A press picks the
 * barrier in sight and stores its id in the skill tag under BARRIER_TAG, where 0 means no mark.
 * Holding reads that mark to draw a circle at the doorway point. Release checks the mark again
 * and, if allowed, opens the aperture. Because hold and release only read the mark, a cast needs a
 * fresh press first, and a successful release clears the mark.
 */
package com.dravovik.magic;

import com.dravovik.config.ability.BarrierMagicConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.events.BarrierPulseHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Invasion: aim at another barrier, hold the cast key (a ring shows the doorway through it),
 * release, and for a few seconds its wall opens an aperture on the side facing the caster.
 *
 * <p>Anchored, unique-modified and your-own walls refuse, and so does a wall whose owner's
 * max EP outweighs the caster's by the configured requirement.</p>
 */
public class InvasionMagic extends BarrierSpell {
    /**
     * Holds the marked barrier's id in the skill tag; marked() treats 0 as no mark.
     */
    private static final String BARRIER_TAG = "InvasionBarrierID";

    private static BarrierMagicConfig.Invasion config() { return BarrierMagicConfig.get().Invasion; }

    @Override
    public int getDefaultCastTime() { return Math.max(1, config().castTime); }

    @Override
    public boolean isInstantCast(ManasSkillInstance instance, class_1309 entity) {
        return config().allowInstantCast && super.isInstantCast(instance, entity);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) { return "invasion"; }

    @Override
    public int getMaxMastery() { return MAGIC_CONFIG.AspectualMagic.masteryHigh; }

    @Override
    public double getMagiculeCost(class_1309 entity, ManasSkillInstance instance, int mode) {
        var cfg = config();
        // Costs nothing until a player has a valid mark, so the price follows whichever wall is
        // marked.
        if (!(entity instanceof class_3222 player)) return 0.0;
        Barrier barrier = marked(player, instance);
        if (barrier == null) return 0.0;
        // Priced by the target wall's owner's max EP, per remaining layer.
        double fraction = instance.isMastered(entity) ? cfg.epCostFractionPerLayerMastered
                : cfg.epCostFractionPerLayer;
        // For example, an owner with 10000 max EP, a fraction of 0.01 and 3 layers left gives 300;
        // zero layers are priced as one.
        return SpellTargeting.maxEp(owner(player.method_51469(), barrier)) * fraction
                * Math.max(1, barrier.layersRemaining);
    }

    @Override
    public class_2960 getSkillIcon() {
        return class_2960.method_60655("tensura", "textures/magic/aspectual/escape.png");
    }

    @Override
    public void onPressed(ManasSkillInstance instance, class_1309 entity, int keyNumber, int mode) {
        // Clears any earlier mark first, so a failed press leaves no stale target for hold and
        // release.
        class_2487 tag = instance.getOrCreateTag();
        tag.method_10569(BARRIER_TAG, 0);
        instance.markDirty();
        if (!config().enabled || !(entity instanceof class_3222 player)) return;

        Barrier barrier = SpellTargeting.barrierInSight(player, config().range);
        if (barrier == null) {
            player.method_7353(class_2561.method_43471("dravovik.magic.invasion.no_wall")
                    .method_27692(class_124.field_1061), true);
            fail(player);
            return;
        }
        String refusal = refuses(player, barrier);
        if (refusal != null) {
            player.method_7353(class_2561.method_43471(refusal).method_27692(class_124.field_1061), true);
            fail(player);
            return;
        }
        tag.method_10569(BARRIER_TAG, barrier.id);
        instance.markDirty();
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, class_1309 entity, int heldTicks, int mode) {
        if (!config().enabled) return false;
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) return false;
        if (castFromItem(instance, entity)) return false;
        if (entity instanceof class_3222 player) {
            Barrier barrier = marked(player, instance);
            // Without a mark from the press, holding does nothing and shows no circle.
            if (barrier == null) return false;
            int castTicks = getCastingTime(instance, entity);
            // The circle is at least 2 wide, while the aperture opened on release uses the raw
            // doorwayWidth.
            float width = (float) Math.max(2.0, config().doorwayWidth);
            // Progress is the held fraction of the cast time: 10 of 20 ticks gives 0.5.
            SpellCircle.show(player, doorway(player, barrier), width, MagicCircleVariant.SPACE,
                    true, castTicks, (double) heldTicks / castTicks);
            applyCastingVisual(instance, entity, heldTicks, mode);
            return true;
        }
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, class_1309 entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity instanceof class_3222 player)) return;
        // Hidden before any early return, so the circle never lingers after a short or disabled
        // release.
        SpellCircle.hide(player);
        if (!config().enabled) return;
        // An early release cancels without cost and leaves the mark in the tag.
        if (heldTicks < getCastingTime(instance, entity)) return;

        // Checked again because while the key was held the wall may have stopped working, gone out
        // of range, or started to refuse.
        Barrier barrier = marked(player, instance);
        if (barrier == null) {
            player.method_7353(class_2561.method_43471("dravovik.magic.invasion.no_wall")
                    .method_27692(class_124.field_1061), true);
            fail(player);
            return;
        }
        String refusal = refuses(player, barrier);
        if (refusal != null) {
            player.method_7353(class_2561.method_43471(refusal).method_27692(class_124.field_1061), true);
            fail(player);
            return;
        }
        // Runs after the refusal checks, so a refused cast never reaches the energy check.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        long now = player.method_51469().method_8510();
        // An aperture on the side of the wall facing the caster, open for the configured time.
        class_243 facing = doorway(player, barrier).method_1020(barrier.center());
        // The open time is floored at 1 second and converted at 20 ticks per second, so 2.5
        // seconds gives 50 ticks.
        barrier.openAperture(facing, config().doorwayWidth, now, (long) (Math.max(1.0, config().openSeconds) * 20.0));
        BarrierManager.markDirty();
        BarrierManager.touch();
        // Records the change with the manager and flags this barrier for the pulse handler.
        BarrierPulseHandler.markFast(barrier.id);

        entity.method_37908().method_43128(null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
                TensuraSoundEvents.CAST_SPACE.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.2f);
        entity.method_23667(class_1268.field_5808, true);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(Math.max(0, config().cooldownSeconds), mode);
        // Clearing the mark means the next cast needs a fresh press.
        instance.getOrCreateTag().method_10569(BARRIER_TAG, 0);
        instance.markDirty();
    }

    /**
     * Returns the lang key of the reason this barrier can't be invaded, or null if allowed.
     */
    @Nullable
    private String refuses(class_3222 caster, Barrier barrier) {
        // Cheap flag checks run before the owner lookup and EP comparison.
        if (barrier.anchored) return "dravovik.magic.invasion.anchored";
        // Only walls outside the caster can be invaded.
        if (barrier.contains(caster.method_19538())) return "dravovik.magic.invasion.inside";
        if (!barrier.uniqueModifiers.isEmpty()) return "dravovik.magic.invasion.unique";
        if (barrier.isOwner(caster.method_5667())) return "dravovik.magic.invasion.own_wall";
        // Measured against the wall owner's max EP.
        double holderEp = SpellTargeting.maxEp(owner(caster.method_51469(), barrier));
        // If the owner has 0 max EP, for example when no online owner is found, the strength check
        // is skipped. Otherwise, with 1000 owner EP and a requirement of 0.8, the caster needs at
        // least 800 max EP.
        if (holderEp > 0 && SpellTargeting.maxEp(caster) < holderEp * config().epRequirement) {
            return "dravovik.magic.invasion.too_weak";
        }
        return null;
    }

    /**
     * The point on the barrier's surface facing the caster's eyes. When the eyes sit at the
     * center, the reverse look direction is used instead.
     */
    private static class_243 doorway(class_3222 caster, Barrier barrier) {
        class_243 center = barrier.center();
        class_243 caster2 = caster.method_33571();
        class_243 outward = caster2.method_1020(center);
        // A squared length under 1e-9 means the eyes sit at the center, and normalizing that
        // vector would give no direction.
        if (outward.method_1027() < 1.0E-9) outward = caster.method_5720().method_1021(-1.0);
        // Center plus the unit direction times the radius: with the center at (0,64,0), eyes at
        // (10,64,0) and radius 5, the result is (5,64,0).
        return center.method_1019(outward.method_1029().method_1021(barrier.radius));
    }

    @Nullable
    private static Barrier marked(class_3222 player, ManasSkillInstance instance) {
        // A missing key reads as 0, so an untouched tag counts as unmarked.
        int id = instance.getOrCreateTag().method_10550(BARRIER_TAG);
        if (id == 0) return null;
        Barrier barrier = BarrierManager.byId(id);
        if (barrier == null || !BarrierManager.isOperational(barrier)) return null;
        double range = config().range;
        // Compares squared distances against the range plus the radius: with range 16 and radius
        // 8, the center must lie within 24 blocks, which is 576 squared.
        return barrier.center().method_1025(player.method_19538()) <= (range + barrier.radius) * (range + barrier.radius)
                ? barrier : null;
    }

    @Nullable
    private static class_1309 owner(class_3218 level, Barrier barrier) {
        // Resolves the owner only among online players, so an offline or absent owner gives null.
        return barrier.owner == null ? null : level.method_8503().method_3760().method_14602(barrier.owner);
    }

    private static void fail(class_3222 player) {
        // A quieter, lower-pitched cast-fail sound played at the caster's position.
        player.method_37908().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 0.5f, 0.5f);
    }
}
