package com.dravovik.magic;

import com.dravovik.config.ability.BarrierMagicConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.events.BarrierFilters;
import com.dravovik.events.WornShellService;
import com.dravovik.skill.BarrierSkills;
import com.dravovik.util.BarrierAttributes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Simple Barrier: raises a worn shell around the caster or one marked ally. Casting again while
 * sheltered drops the shell; mastering the spell teaches Barrier Formation.
 */
public class SimpleBarrierMagic extends BarrierSpell {
    private static final String TARGET_TAG = "TargetID";
    private static final String SKIP_TAG = "SimpleBarrierSkip";

    public SimpleBarrierMagic() {
        super(AspectualMagic.AspectualType.BARRIER);
    }

    private static BarrierMagicConfig.SimpleBarrier config() {
        return BarrierMagicConfig.get().SimpleBarrier;
    }

    @Override
    public int getDefaultCastTime() {
        return Math.max(1, config().castTime);
    }

    @Override
    public int getMasteryCastTime() {
        return Math.max(1, config().castTimeMastered);
    }

    @Override
    public boolean isInstantCast(ManasSkillInstance instance, class_1309 entity) {
        return config().allowInstantCast && super.isInstantCast(instance, entity);
    }

    @Override
    public int getMaxMastery() {
        return MAGIC_CONFIG.AspectualMagic.masteryLow;
    }

    @Override
    public double getMagiculeCost(class_1309 entity, ManasSkillInstance instance, int mode) {
        // Scales with the caster's barrier cost factor. Example: a config cost of 50 at a factor
        // of 0.8 gives 40.
        return config().magiculeCost * BarrierAttributes.cost(entity);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "simple_barrier";
    }

    @Override
    public class_2960 getSkillIcon() {
        return class_2960.method_60655("tensura", "textures/magic/aspectual/magic_barrier.png");
    }

    /**
     * Mastering this spell teaches Barrier Formation, when that spell is enabled.
     */
    @Override
    public void onSkillMastered(ManasSkillInstance instance, class_1309 entity) {
        super.onSkillMastered(instance, entity);
        // Sub-instances don't grant it.
        if (instance.isSubInstance()) return;
        if (!BarrierMagicConfig.get().BarrierFormation.enabled) return;
        // The cast assumes the registered Barrier Formation entry is a BarrierFormationMagic.
        BarrierFormationMagic formation = (BarrierFormationMagic) BarrierSkills.BARRIER_FORMATION.get();
        SkillHelper.learnSkill(entity, formation.createLearningInstance(entity));
    }

    @Override
    public void onPressed(ManasSkillInstance instance, class_1309 entity, int keyNumber, int mode) {
        // Every press starts with no target and no skip, so state from an earlier cast can't carry
        // over.
        class_2487 tag = instance.getOrCreateTag();
        tag.method_10569(TARGET_TAG, 0);
        tag.method_10556(SKIP_TAG, false);
        instance.markDirty();
        if (!config().enabled) return;

        // Casting without crouching while sheltered drops the shell; the skip flag keeps
        // hold and release from doing anything else.
        if (!entity.method_5715() && entity instanceof class_3222 sp
                && WornShellService.sheltered(sp.method_5667()) != null) {
            WornShellService.unshelter(sp.method_5667());
            entity.method_37908().method_43128(null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
                    TensuraSoundEvents.BARRIER_BREAK.get(), TensuraSkill.ABILITY_SOUND, 0.6f, 1.4f);
            // Without the flag, release would find the caster no longer sheltered and raise a new
            // shell.
            tag.method_10556(SKIP_TAG, true);
            instance.markDirty();
            return;
        }
        // Not crouching and not sheltered: no mark is taken, so the cast shields the caster.
        if (!entity.method_5715()) return;

        // Crouching while wearing an own simple shell reports its health instead of casting.
        if (entity instanceof class_3222 sp) {
            // Only a simple shell the caster raised on themselves counts here. A shell from
            // someone else still allows casting.
            Barrier own = WornShellService.shellOn(sp.method_5667(), WornShellService.Source.SIMPLE, sp.method_5667());
            if (own != null) {
                WornShellService.reportHealth(sp, own);
                tag.method_10556(SKIP_TAG, true);
                return;
            }
        }

        // Mark a living, non-hostile target in range; otherwise the caster is shielded.
        class_1309 target = ObjectSelectionHelper.getTargetingEntity(entity, config().range, false, true);
        // The caster is never marked. A dead or hostile target is ignored, and the caster is
        // shielded instead.
        if (target != null && target.method_5805() && target != entity
                && !BarrierFilters.isHostileTo(entity, target)) {
            tag.method_10569(TARGET_TAG, target.method_5628());
            instance.markDirty();
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, class_1309 entity, int heldTicks, int mode) {
        if (!config().enabled) return false;
        if (instance.getOrCreateTag().method_10577(SKIP_TAG)) return false;
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) return false;
        if (castFromItem(instance, entity)) return false;
        if (entity instanceof class_3222 player) {
            // While sheltered there is nothing to charge; release drops the shell.
            if (WornShellService.sheltered(player.method_5667()) != null) return true;
            class_1309 target = target(instance, entity);
            int castTicks = getCastingTime(instance, entity);
            // The circle covers whoever will be raised under it.
            SpellCircle.show(player, target.method_19538(),
                    Math.max(1.5f, target.method_17681() * 2f),
                    MagicCircleVariant.BARRIER, false, castTicks, (double) heldTicks / castTicks);
            applyCastingVisual(instance, entity, heldTicks, mode);
            return true;
        }
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, class_1309 entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity instanceof class_3222 player)) return;
        SpellCircle.hide(player);
        class_2487 tag = instance.getOrCreateTag();
        if (tag.method_10577(SKIP_TAG)) {
            // Cleared here so only the press that set the flag is skipped.
            instance.getOrCreateTag().method_10556(SKIP_TAG, false);
            instance.markDirty();
            return;
        }
        if (!config().enabled) return;

        // Releasing while sheltered drops the shell.
        if (WornShellService.sheltered(player.method_5667()) != null) {
            WornShellService.unshelter(player.method_5667());
            entity.method_37908().method_43128(null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
                    TensuraSoundEvents.BARRIER_BREAK.get(), TensuraSkill.ABILITY_SOUND, 0.6f, 1.4f);
            return;
        }

        if (heldTicks < getCastingTime(instance, entity)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        BarrierMagicConfig.SimpleBarrier config = config();
        boolean mastered = instance.isMastered(entity);
        // Mastery raises integrity and duration; integrity scales with the caster's barrier boost.
        boolean raised = WornShellService.shelter(player, target(instance, entity),
                (mastered ? config.maxIntegrityMastered : config.maxIntegrity) * BarrierAttributes.boost(player),
                mastered ? config.durationSecondsMastered : config.durationSeconds, config.sizeMultiplier);
        // No shell raised: no sound, no mastery, no cleanup.
        if (!raised) return;
        entity.method_37908().method_43128(null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
                TensuraSoundEvents.CAST_LIGHT.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);
        entity.method_23667(class_1268.field_5808, true);
        // The mark is cleared only after a raised shell. A failed raise leaves it for the next
        // press to reset.
        instance.addMasteryPoint(entity);
        // The cooldown is set when the shell ends (see onShellEnded).
        instance.getOrCreateTag().method_10569(TARGET_TAG, 0);
        instance.markDirty();
    }

    /**
     * Called when a caster's shell ends: starts the spell's cooldown, chosen by mastery.
     * Does nothing if the caster is offline or no longer knows the spell.
     */
    public static void onShellEnded(UUID casterId) {
        // Static, so it works from the caster's id alone and fetches the live instance from the
        // caster's skill storage.
        MinecraftServer server = BarrierManager.server();
        if (server == null) return;
        class_3222 caster = server.method_3760().method_14602(casterId);
        // An offline caster gets no cooldown.
        if (caster == null) return;
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom(caster);
            Optional<ManasSkillInstance> found = storage.getSkill(((SimpleBarrierMagic) BarrierSkills.SIMPLE_BARRIER.get()).getRegistryName());
            // A caster who no longer knows the spell is left alone.
            if (found.isEmpty()) return;
            ManasSkillInstance live = found.get();
            BarrierMagicConfig.SimpleBarrier config = config();
            // Mastery is read when the shell ends, not when it was cast.
            int seconds = live.isMastered(caster)
                    ? config.cooldownSecondsMastered : config.cooldownSeconds;
            // A negative configured value clamps to 0. The cooldown is set on mode 0.
            live.setCoolDown(Math.max(0, seconds), 0);
            // Written back to storage so the changed instance takes effect.
            storage.updateSkill(live, true);
        } catch (Exception ignored) { // the cooldown is best-effort
        }
    }

    /**
     * The marked ally, or the caster. A stale mark (dead target, or out of range since the
     * press) shields the caster instead.
     */
    private class_1309 target(ManasSkillInstance instance, class_1309 caster) {
        int id = instance.getOrCreateTag().method_10550(TARGET_TAG);
        // 0 means no ally was marked at press.
        if (id == 0) return caster;
        // Looked up by numeric entity id in the caster's level. A target that is gone gives null
        // and falls back to the caster.
        class_1297 marked = caster.method_37908().method_8469(id);
        if (marked instanceof class_1309 ally && ally.method_5805()) {
            double range = config().range;
            // Squared distance from the caster: a range of 8 allows up to 64.
            return ally.method_5858(caster) <= range * range ? ally : caster;
        }
        return caster;
    }
}
