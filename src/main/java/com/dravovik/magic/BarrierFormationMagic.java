/*
 * Casts a barrier formation that shells either the caster alone or nearby allies, and lets a later
 * press inspect or drop a formation that is already up. The key press records whether this is a
 * party cast and checks for an active formation. The hold draws one spell circle per covered
 * entity while charging. The release, after the full cast time and an energy check, hands the
 * covered list and a shield cap to WornShellService. Two flags in the instance tag link these
 * phases: PARTY_TAG picks the covered set and the cost, and SKIP_TAG makes a press that dealt with
 * an existing formation end without casting. When the formation ends, onFormationEnded starts the
 * cooldown.
 */
package com.dravovik.magic;

import com.dravovik.config.ability.BarrierMagicConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.events.WornShellService;
import com.dravovik.skill.BarrierSkills;
import com.dravovik.util.BarrierAttributes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class BarrierFormationMagic extends BarrierSpell {
    /**
     * Written by onPressed; when true, covered() asks WornShellService for candidates and
     * getMagiculeCost charges per candidate instead of for the full cap.
     */
    private static final String PARTY_TAG = "FormationParty";
    /** Set when the key-down already handled an active formation, so the matching release is ignored. */
    private static final String SKIP_TAG = "FormationSkip";

    public BarrierFormationMagic() {
        super(AspectualMagic.AspectualType.BARRIER);
    }

    /**
     * Looks up the formation section of the config on every call rather than keeping a copy.
     */
    private static BarrierMagicConfig.BarrierFormation config() {
        return BarrierMagicConfig.get().BarrierFormation;
    }

    @Override
    public int getDefaultCastTime() {
        // A configured cast time of 0 or less becomes 1 tick.
        return Math.max(1, config().castTime);
    }

    @Override
    public int getMaxMastery() {
        return MAGIC_CONFIG.AspectualMagic.masteryLow;
    }

    /** Party casts pay per covered ally; otherwise the cost assumes the full cap. */
    @Override
    public double getMagiculeCost(class_1309 entity, ManasSkillInstance instance, int mode) {
        // Example: with magiculeCostPerAlly 100, a cost factor of 1.0 and 3 allies in range, a
        // party cast costs 300; with no candidates the max(1, …) still charges for one.
        BarrierMagicConfig.BarrierFormation config = config();
        double cost = BarrierAttributes.cost(entity);
        // Only a class_3222 caster with PARTY_TAG set pays per actual ally; any other case is
        // priced as if maxCovered allies were covered.
        if (entity instanceof class_3222 player && instance.getOrCreateTag().method_10577(PARTY_TAG)) {
            return config.magiculeCostPerAlly * Math.max(1, covered(instance, player).size()) * cost;
        }
        // A maxCovered of 0 or less still counts as one ally, so the cost never drops to zero this
        // way.
        return config.magiculeCostPerAlly * Math.max(1, config.maxCovered) * cost;
    }

    /**
     * The allies this cast covers: just the caster (Personal), or the candidates within
     * range up to the cap (Party).
     */
    private static List<class_1309> covered(ManasSkillInstance instance, class_3222 player) {
        // Without the party flag the result is a one-element list holding the caster, so the
        // release shells only them.
        if (!instance.getOrCreateTag().method_10577(PARTY_TAG)) {
            return List.of(player);
        }
        BarrierMagicConfig.BarrierFormation config = config();
        // Which candidates are picked and in what order is left to WornShellService; range and
        // maxCovered come from config.
        return WornShellService.candidates(player, config.range, config.maxCovered);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "barrier_formation";
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, class_1309 entity) {
        // The base learning checks run first; the Simple Barrier requirement is only considered
        // once they pass.
        if (!super.canLearnSkill(instance, entity)) {
            return false;
        }
        SimpleBarrierMagic simple = (SimpleBarrierMagic) BarrierSkills.SIMPLE_BARRIER.get();
        // Learning proceeds when Simple Barrier is disabled in config or when the entity has
        // already mastered it.
        if (!BarrierMagicConfig.get().SimpleBarrier.enabled || SkillUtils.isSkillMastered(entity, simple)) {
            return true;
        }
        // On failure the instance gets the learning-fail cooldown, and a class_1657 learner also
        // gets a fail sound and a formatted failed-mastery message naming both skills.
        instance.setCoolDowns(TensuraSkill.BASE_CONFIG.Learning.learningFailCooldown);
        if (entity instanceof class_1657 player) {
            player.method_17356(TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
                    TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
            player.method_7353(class_2561.method_43469(
                    "tensura.skill.learn_points.failed_mastery",
                    instance.getChatDisplayName(false),
                    simple.getChatDisplayName(false))
                    .method_27692(class_124.field_1061), true);
        }
        return false;
    }

    @Override
    public class_2960 getSkillIcon() {
        return class_2960.method_60655("tensura", "textures/magic/aspectual/barrier.png");
    }

    @Override
    public void onPressed(ManasSkillInstance instance, class_1309 entity, int keyNumber, int mode) {
        class_2487 tag = instance.getOrCreateTag();
        // Reset the skip flag and remember whether this cast covers the party.
        tag.method_10556(SKIP_TAG, false);
        // The party choice is fixed at key-down from method_5715, so changing it mid-hold does not
        // change the covered set or the cost.
        tag.method_10556(PARTY_TAG, entity.method_5715());
        // Marks the instance changed so the two tag writes above are kept.
        instance.markDirty();
        // Non-player entities stop here with SKIP_TAG false; onRelease returns early for them
        // anyway.
        if (!(entity instanceof class_3222 player)) {
            return;
        }

        // With no formation up, the press falls through to the normal charge.
        if (!WornShellService.formationUp(player.method_5667())) {
            return;
        }

        // Set before either branch, so the matching onHeld returns false and onRelease clears the
        // flag without casting.
        tag.method_10556(SKIP_TAG, true);
        // A formation is up: sneaking reports the caster's shell health, otherwise the
        // formation is dropped.
        if (player.method_5715()) {
            // Looks up the caster's own shell from the formation source; a null result reports
            // nothing.
            Barrier shell = WornShellService.shellOn(player.method_5667(),
                    WornShellService.Source.FORMATION, player.method_5667());
            if (shell != null) {
                WornShellService.reportHealth(player, shell);
            }
            return;
        }
        // A press without sneaking drops the whole formation and plays the break sound at the
        // caster.
        WornShellService.dropFormation(player.method_5667());
        entity.method_37908().method_43128(null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
                TensuraSoundEvents.BARRIER_BREAK.get(), TensuraSkill.ABILITY_SOUND, 0.6F, 1.4F);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, class_1309 entity, int tick, int mode) {
        // Each early false ends the charge: config disabled, a press already handled on key-down,
        // a cooldown that cannot be ignored, a blocked cast, or a cast from an item.
        if (!config().enabled) {
            return false;
        }
        if (instance.getOrCreateTag().method_10577(SKIP_TAG)) {
            return false;
        }
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        }
        // Blocking is only tested on tick 0, so a charge already under way is not cut off by it.
        if (tick == 0 && isCastingBlocked(instance, entity)) {
            return false;
        }
        if (castFromItem(instance, entity)) {
            return false;
        }

        if (entity instanceof class_3222 player) {
            BarrierMagicConfig.BarrierFormation config = config();
            int castTime = getCastingTime(instance, entity);
            // Example: tick 10 of a 20-tick cast gives progress 0.5, and the value keeps rising
            // past 1.0 if the key stays held.
            double progress = (double) tick / castTime;
            // The covered list is rebuilt every tick, so allies moving in or out of range change
            // which circles are shown.
            List<class_1309> covered = covered(instance, player);
            for (int i = 0; i < covered.size(); i++) {
                class_1309 ally = covered.get(i);
                // Each ally gets circle index i at its position, sized at twice its method_17681
                // with a floor of 1.5; for example 0.6 gives 1.2, which is raised to 1.5.
                SpellCircle.show(player, i, ally.method_19538(),
                        Math.max(1.5F, ally.method_17681() * 2.0F),
                        MagicCircleVariant.BARRIER, false, castTime, progress);
            }
            applyCastingVisual(instance, entity, tick, mode);
            return true;
        }
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, class_1309 entity, int tick, int keyCode, int mode) {
        if (!(entity instanceof class_3222 player)) {
            return;
        }
        // Circles are hidden on every player release, including skipped and failed casts.
        SpellCircle.hide(player);
        if (instance.getOrCreateTag().method_10577(SKIP_TAG)) {
            // This press was handled on key-down. Clear the flag and stop.
            instance.getOrCreateTag().method_10556(SKIP_TAG, false);
            instance.markDirty();
            return;
        }
        if (!config().enabled) {
            return;
        }
        // A release before the full cast time does nothing further.
        if (tick < getCastingTime(instance, entity)) {
            return;
        }
        // The cast stops here if EnergyHelper reports too little energy for this instance and
        // mode.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }

        BarrierMagicConfig.BarrierFormation config = config();
        boolean mastered = instance.isMastered(entity);
        // Example: maxIntegrity 40 with a boost of 1.5 gives a 60-point cap; mastery switches the
        // base to maxIntegrityMastered.
        double maxShield = (mastered ? config.maxIntegrityMastered : config.maxIntegrity)
                * BarrierAttributes.boost(player);

        // The covered list is computed again at release, so it can differ from the circles last
        // drawn; cover returns how many shells were placed.
        int shelled = WornShellService.cover(player, covered(instance, player), mastered, maxShield);
        // Zero shells means no sound, no swing and no mastery point.
        if (shelled <= 0) {
            return;
        }

        entity.method_37908().method_43128(null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
                TensuraSoundEvents.CAST_LIGHT.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        entity.method_23667(class_1268.field_5808, true);
        // Mastery is gained only on a cast that placed at least one shell.
        instance.addMasteryPoint(entity);
    }

    /**
     * The formation has ended: start the cooldown so the skill isn't recast the instant it ends.
     */
    public static void onFormationEnded(UUID playerId) {
        // Only an id is passed, so the player is looked up on the current server; with no server,
        // or with the player not found, no cooldown is set.
        MinecraftServer server = BarrierManager.server();
        if (server == null) {
            return;
        }
        class_3222 player = server.method_3760().method_14602(playerId);
        if (player == null) {
            return;
        }
        try {
            // Any exception from the skill lookup or update is swallowed, so this hook never
            // throws to its caller.
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Optional<ManasSkillInstance> optional =
                    storage.getSkill(((BarrierFormationMagic) BarrierSkills.BARRIER_FORMATION.get()).getRegistryName());
            if (optional.isEmpty()) {
                return;
            }
            ManasSkillInstance instance = optional.get();
            // A negative cooldownSeconds is clamped to 0; the cooldown is set for mode 0 and then
            // written back through updateSkill.
            instance.setCoolDown(Math.max(0, config().cooldownSeconds), 0);
            storage.updateSkill(instance, true);
        } catch (Exception ignored) {
        }
    }
}
