/*
 * Charges a defensive wall while the key is held, raises it through DefensiveWallService on
 * release, and lets a press dismiss a wall that is already up. DISMISSED_TAG carries the key-down
 * outcome to the later phases: onPressed clears it and sets it only after dismissing a wall, and
 * onHeld and onRelease then do nothing further for that press. Otherwise the release dismisses a
 * wall found up at that moment, or, after a full charge and an energy check, raises a new one.
 * onWallEnded starts the cooldown, with separate lengths for mastered and normal casts.
 */
package com.dravovik.magic;

import com.dravovik.config.ability.BarrierMagicConfig;
import com.dravovik.data.BarrierManager;
import com.dravovik.events.DefensiveWallService;
import com.dravovik.skill.BarrierSkills;
import com.dravovik.util.BarrierAttributes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.magic.AspectualMagics;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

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

/**
 * Hold to charge the defensive wall, which is raised on key-up; pressing while a wall is up
 * dismisses it.
 *
 * <p>Learning it can require Magic Wall to be mastered first.
 */
public class DefensiveWallMagic extends BarrierSpell {
    /**
     * Set when this press already dismissed the wall, so that cast does nothing further.
     */
    private static final String DISMISSED_TAG = "DefensiveWallDismissed";

    public DefensiveWallMagic() {
        super(AspectualMagic.AspectualType.BARRIER);
    }

    private static BarrierMagicConfig.DefensiveWall config() {
        return BarrierMagicConfig.get().DefensiveWall;
    }

    @Override
    public int getDefaultCastTime() {
        // A configured cast time of 0 or less becomes 1 tick.
        return Math.max(1, config().castTime);
    }

    @Override
    public int getMasteryCastTime() {
        // The mastered cast time is clamped the same way.
        return Math.max(1, config().castTimeMastered);
    }

    @Override
    public boolean isInstantCast(ManasSkillInstance instance, class_1309 entity) {
        // Instant casting needs both the config switch and the base class's own instant-cast
        // condition.
        return config().allowInstantCast && super.isInstantCast(instance, entity);
    }

    @Override
    public int getMaxMastery() {
        return MAGIC_CONFIG.AspectualMagic.masteryLow;
    }

    @Override
    public double getMagiculeCost(class_1309 entity, ManasSkillInstance instance, int mode) {
        // Flat configured cost scaled by the entity's BarrierAttributes.cost factor; for example,
        // 150 with a factor of 2.0 gives 300.
        return config().magiculeCost * BarrierAttributes.cost(entity);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "defensive_wall";
    }

    @Override
    public class_2960 getSkillIcon() {
        return class_2960.method_60655("tensura", "textures/magic/aspectual/magic_wall.png");
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, class_1309 entity) {
        if (!super.canLearnSkill(instance, entity)) {
            return false;
        }
        // With requireMagicWallMastery off, passing the base checks is enough to learn.
        if (!config().requireMagicWallMastery) {
            return true;
        }
        if (SkillUtils.isSkillMastered(entity, AspectualMagics.MAGIC_WALL.get())) {
            return true;
        }
        // On failure the instance gets the learning-fail cooldown, and a class_1657 learner also
        // gets a fail sound and a formatted message naming Magic Wall.
        instance.setCoolDowns(TensuraSkill.BASE_CONFIG.Learning.learningFailCooldown);
        if (entity instanceof class_1657 player) {
            player.method_17356(TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
                    TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
            player.method_7353(class_2561.method_43469(
                    "tensura.skill.learn_points.failed_mastery",
                    instance.getChatDisplayName(false),
                    AspectualMagics.MAGIC_WALL.get().getChatDisplayName(false))
                    .method_27692(class_124.field_1061), true);
        }
        return false;
    }

    // -----------------------------------------------------------------
    // Pressing the key dismisses; releasing it raises.
    // -----------------------------------------------------------------

    @Override
    public void onPressed(ManasSkillInstance instance, class_1309 entity, int keyNumber, int mode) {
        class_2487 tag = instance.getOrCreateTag();
        // Reset the flag so only a dismissal by this press skips the release.
        tag.method_10556(DISMISSED_TAG, false);
        instance.markDirty();
        // A disabled config or a non-player entity returns with the flag left false, so nothing is
        // dismissed on key-down.
        if (!config().enabled) {
            return;
        }
        if (!(entity instanceof class_3222 player)) {
            return;
        }

        // With no wall up, the press only leads into a normal charge.
        if (!DefensiveWallService.isUp(player.method_5667())) {
            return;
        }
        DefensiveWallService.dismiss(player.method_5667());
        entity.method_37908().method_43128(null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
                TensuraSoundEvents.BARRIER_BREAK.get(), TensuraSkill.ABILITY_SOUND, 0.6F, 1.4F);
        // Set after dismissing, so onHeld stops charging and onRelease clears the flag instead of
        // raising a new wall.
        tag.method_10556(DISMISSED_TAG, true);
        instance.markDirty();
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, class_1309 entity, int tick, int mode) {
        if (!config().enabled) {
            return false;
        }
        // A press that dismissed a wall never charges a new one during the same hold.
        if (instance.getOrCreateTag().method_10577(DISMISSED_TAG)) {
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
            // A wall is already up: keep the hold without charging.
            if (DefensiveWallService.isUp(player.method_5667())) {
                return true;
            }
            BarrierMagicConfig.DefensiveWall config = config();
            boolean mastered = instance.isMastered(entity);
            int castTime = getCastingTime(instance, entity);
            // The circle is drawn at method_33571 offset by method_5720 scaled by 2.0, with radius
            // 4 when mastered and 2 otherwise; progress is tick over cast time, such as 0.25 at
            // tick 5 of 20.
            SpellCircle.show(player, entity.method_33571().method_1019(entity.method_5720().method_1021(2.0)),
                    mastered ? 4.0F : 2.0F, MagicCircleVariant.BARRIER, true, castTime,
                    (double) tick / castTime);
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
        // Circles are hidden on every player release, including dismissals and early releases.
        SpellCircle.hide(player);

        class_2487 tag = instance.getOrCreateTag();
        if (tag.method_10577(DISMISSED_TAG)) {
            // The wall was dismissed on key-down; this is that press's release. Clear it and stop.
            tag.method_10556(DISMISSED_TAG, false);
            instance.markDirty();
            return;
        }
        if (!config().enabled) {
            return;
        }

        // A wall found up here is dismissed rather than a second one raised, so the release never
        // stacks walls.
        if (DefensiveWallService.isUp(player.method_5667())) {
            // A wall is up: releasing dismisses it.
            DefensiveWallService.dismiss(player.method_5667());
            entity.method_37908().method_43128(null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
                    TensuraSoundEvents.BARRIER_BREAK.get(), TensuraSkill.ABILITY_SOUND, 0.6F, 1.4F);
            return;
        }

        // Example: released at tick 15 of a 20-tick cast, nothing is raised and no energy is
        // checked.
        if (tick < getCastingTime(instance, entity)) {
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }

        // The service decides whether the wall can go up; on refusal there is no sound and no
        // mastery point.
        if (!DefensiveWallService.raise(player, instance.isMastered(entity))) {
            return;
        }
        entity.method_37908().method_43128(null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
                TensuraSoundEvents.CAST_LIGHT.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        entity.method_23667(class_1268.field_5808, true);
        // Mastery is gained only when a wall was actually raised.
        instance.addMasteryPoint(entity);
    }

    /**
     * The wall has ended: start the cooldown.
     */
    public static void onWallEnded(UUID playerId, boolean mastered) {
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
                    storage.getSkill(((DefensiveWallMagic) BarrierSkills.DEFENSIVE_WALL.get()).getRegistryName());
            if (optional.isEmpty()) {
                return;
            }
            ManasSkillInstance instance = optional.get();
            BarrierMagicConfig.DefensiveWall config = config();
            // The caller's mastered flag picks the cooldown length, and a negative value is
            // clamped to 0 before it is set for mode 0.
            int seconds = mastered ? config.cooldownSecondsMastered : config.cooldownSeconds;
            instance.setCoolDown(Math.max(0, seconds), 0);
            storage.updateSkill(instance, true);
        } catch (Exception ignored) {
        }
    }
}
