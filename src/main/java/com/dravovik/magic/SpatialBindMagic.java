package com.dravovik.magic;

import com.dravovik.config.ability.BarrierMagicConfig;
import com.dravovik.data.BarrierManager;
import com.dravovik.events.BarrierEventHandler;
import com.dravovik.events.ContainmentService;
import com.dravovik.skill.BarrierSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Spatial Bind: a space magic that binds the marked target through {@link ContainmentService#castOn}
 * (or, with no target marked, through {@link ContainmentService#cast}) under the
 * {@link ContainmentService.Seals#SPELL} seal. Its cooldown starts once the bind ends.
 */
public class SpatialBindMagic extends BarrierSpell {

    /** NBT key for the marked target entity id (0 = none). */
    private static final String TARGET_TAG = "TargetID";

    /**
     * Uses the space aspect, matching the space magic circle shown while charging.
     */
    public SpatialBindMagic() {
        super(AspectualMagic.AspectualType.SPACE);
    }

    /** Colours passed to the bind's terms. */
    private static final List<String> SPELL_COLOURS =
            List.of("#B48CFF", "#7A4BFF", "#E8DBFF");

    private static BarrierMagicConfig.SpatialBind config() {
        return BarrierMagicConfig.get().SpatialBind;
    }

    @Override
    public int getDefaultCastTime() {
        // A configured cast time of zero or less becomes 1 tick.
        return Math.max(1, config().castTime);
    }

    @Override
    public int getMasteryCastTime() {
        return Math.max(1, config().castTimeMastered);
    }

    @Override
    public boolean isInstantCast(ManasSkillInstance instance, class_1309 entity) {
        // Instant casting needs both the config switch and the base class's own conditions. If
        // either is false, the normal cast time applies.
        return config().allowInstantCast && super.isInstantCast(instance, entity);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "spatial_bind";
    }

    @Override
    public int getMaxMastery() {
        return MAGIC_CONFIG.AspectualMagic.masteryMedium;
    }

    @Override
    public double getMagiculeCost(class_1309 entity, ManasSkillInstance instance, int mode) {
        return config().magiculeCost;
    }

    @Override
    public class_2960 getSkillIcon() {
        return class_2960.method_60655("tensura", "textures/magic/aspectual/spatial_storage.png");
    }

    @Override
    public void onPressed(ManasSkillInstance instance, class_1309 entity, int keyNumber, int mode) {
        class_2487 data = instance.getOrCreateTag();
        // Reset the previously marked target
        data.method_10569(TARGET_TAG, 0);

        // The reset above runs before this check, so a press while the spell is disabled still
        // clears an earlier mark.
        if (!config().enabled) return;

        // Mark a reachable, living entity for binding; the actual seal happens on release.
        class_1309 target = ObjectSelectionHelper.getTargetingEntity(entity, config().range, false, true);
        // The wall test runs from the caster's eye to the target's mid-height point. It runs only
        // on a server level.
        if (target != null && entity.method_37908() instanceof class_3218 sl && BarrierEventHandler.firstBarrierCrossing(sl, entity.method_5667(), entity.method_33571(), target.method_19538().method_1031(0.0, target.method_17682() / 2.0F, 0.0)) != null)
            target = null; // never mark through a barrier wall

        if (target != null && target.method_5805()) {
            data.method_10569(TARGET_TAG, target.method_5628());
            instance.markDirty();
            return;
        }

        // With no usable target, the cleared id 0 is still saved, so release falls back to the
        // general cast.
        instance.markDirty();
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, class_1309 entity, int ticksHeld, int mode) {
        if (!config().enabled) return false;

        // A running cooldown ends the hold unless the instance may ignore it.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        }

        // The cast block is only checked on the first held tick.
        if (ticksHeld == 0 && isCastingBlocked(instance, entity)) return false;

        // Stop here when the spell was stored in an item instead.
        if (castFromItem(instance, entity)) return false;

        // Only server players get the circle and keep the hold going. Any other caster gets false.
        if (entity instanceof class_3222 serverPlayer) {
            class_1309 target = markedTarget(instance, entity);

            // Show the spell circle at the marked target's feet, or in front of the caster
            int castTime = getCastingTime(instance, entity);
            // Progress is the held fraction of the cast time: 30 of 60 ticks gives 0.5.
            // SpellCircle clamps it to 0..1.
            double progress = (double) ticksHeld / castTime;
            if (target != null) {
                // The circle is twice the target's width. A 0.6-wide target gives 1.2, which
                // SpellCircle raises to its 1.5 floor.
                SpellCircle.show(serverPlayer, target.method_19538(), target.method_17681() * 2.0F, MagicCircleVariant.SPACE, false, castTime, progress);
            } else {
                // A mark that no longer resolves is cleared here, so release does not try it
                // again.
                instance.getOrCreateTag().method_10569(TARGET_TAG, 0);
                // A 1-block upright circle sits 0.75 along the look vector from the eye.
                class_243 placement = entity.method_33571().method_1019(entity.method_5720().method_1021(0.75));
                SpellCircle.show(serverPlayer, placement, 1.0F, MagicCircleVariant.SPACE, true, castTime, progress);
            }

            applyCastingVisual(instance, entity, ticksHeld, mode);

            return true;
        }
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, class_1309 entity, int ticksHeld, int keyNumber, int mode) {
        if (!(entity instanceof class_3222 serverPlayer)) return;

        // The circle is hidden before any check, so every release path removes it, including the
        // early returns.
        SpellCircle.hide(serverPlayer);

        if (!config().enabled) return;

        // A release before the full cast time casts nothing and keeps the mark.
        if (ticksHeld < getCastingTime(instance, entity)) return;

        // Only one containment per caster at a time. A second one plays the fail sound and keeps
        // the mark.
        if (ContainmentService.isUp(serverPlayer.method_5667())) {
            fail(serverPlayer);
            return;
        }
        // Running out of energy returns silently, without the fail sound.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        // Mastery picks the mastered capture fraction and bind duration.
        boolean mastered = instance.isMastered(entity);
        BarrierMagicConfig.SpatialBind c = config();
        // The same fraction fills both capture fields of the terms.
        double fraction = mastered ? c.captureEpFractionMastered : c.captureEpFraction;
        ContainmentService.Terms terms = new ContainmentService.Terms(
                mastered ? c.bindSecondsMastered : c.bindSeconds,
                fraction,
                fraction,
                c.lawManipResistChance, 0.0, c.blind,
                true,
                ContainmentService.Seals.SPELL, SPELL_COLOURS);

        // Bind the marked target if there is one; otherwise fall back to the general cast.
        class_1309 marked = markedTarget(instance, entity);
        if (marked != null) {
            // A non-null result is a refusal. A blank one only plays the fail sound. Any other
            // text is also shown to the caster in red.
            String refusal = ContainmentService.castOn(serverPlayer, marked, terms);
            if (refusal != null) {
                if (!refusal.isBlank()) serverPlayer.method_7353(class_2561.method_43470(refusal).method_27692(class_124.field_1061), true);
                fail(serverPlayer);
                return;
            }
        } else if (!ContainmentService.cast(serverPlayer, terms)) {
            return;
        }

        entity.method_37908().method_43128(null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
                (class_3414) TensuraSoundEvents.CAST_SPACE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        entity.method_23667(class_1268.field_5808, true);

        // The mastery point and the clearing below only follow a bind that went through.
        instance.addMasteryPoint(entity);

        // Clear the marked target
        instance.getOrCreateTag().method_10569(TARGET_TAG, 0);
        instance.markDirty();
    }

    /** The marked bind target, re-resolved by id (null if cleared, gone, behind a barrier wall, or beyond {@link BarrierMagicConfig.SpatialBind#range}). */
    @Nullable
    private class_1309 markedTarget(ManasSkillInstance instance, class_1309 caster) {
        int id = instance.getOrCreateTag().method_10550(TARGET_TAG);
        if (id == 0) return null;
        class_1297 found = caster.method_37908().method_8469(id);
        if (!(found instanceof class_1309 le) || !le.method_5805()) return null;
        // Never seal a body through a barrier wall.
        if (caster.method_37908() instanceof class_3218 sl && BarrierEventHandler.firstBarrierCrossing(sl, caster.method_5667(), caster.method_33571(), le.method_19538().method_1031(0.0, le.method_17682() / 2.0F, 0.0)) != null)
            return null;
        double range = config().range;
        // Squared distance is compared with range squared: range 16 allows up to 256.
        return le.method_5858(caster) <= range * range ? le : null;
    }

    /**
     * Starts the caster's Spatial Bind cooldown when a bind ends, using the mastered cooldown if the
     * skill is mastered.
     */
    public static void onBindEnded(UUID casterId) {
        // This runs outside any cast. With no server, or the caster offline, no cooldown is set.
        MinecraftServer server = BarrierManager.server();
        if (server == null) return;
        class_3222 caster = server.method_3760().method_14602(casterId);
        if (caster == null) return;
        // Any failure while looking up or updating the skill is swallowed and leaves no cooldown.
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom(caster);
            // The cast assumes the registered SPATIAL_BIND skill is this class. Otherwise the cast
            // error is swallowed below.
            Optional<ManasSkillInstance> found = storage.getSkill(((SpatialBindMagic) BarrierSkills.SPATIAL_BIND.get()).getRegistryName());
            if (found.isEmpty()) return;
            ManasSkillInstance s = found.get();
            var c = config();
            int cd = s.isMastered(caster) ? c.cooldownSecondsMastered : c.cooldownSeconds;
            // A negative configured cooldown becomes 0. The cooldown is set on mode 0.
            s.setCoolDown(Math.max(0, cd), 0);
            storage.updateSkill(s, true);
        } catch (Exception ignored) {
        }
    }

    /** Plays the cast-fail sound at the caster. */
    private static void fail(class_3222 caster) {
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(), caster.method_23321(),
                (class_3414) TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 0.5F, 0.5F);
    }
}
