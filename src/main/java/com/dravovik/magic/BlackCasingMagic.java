/*
 * Raises a casing at the end of a charge and keeps it only while the key stays held. RAISED_TAG
 * splits onHeld into two phases. Before it is set, each tick runs the cooldown, block and item
 * checks and draws the circle until the cast time passes, then raises the casing through
 * BlackCasingService. After it is set, each tick only confirms the casing is still up. onPressed
 * and onRelease both clear the flag, and onCasingEnded starts a cooldown whose length depends on
 * mastery.
 */
package com.dravovik.magic;

import com.dravovik.config.ability.BarrierMagicConfig;
import com.dravovik.data.BarrierManager;
import com.dravovik.events.BlackCasingService;
import com.dravovik.skill.BarrierSkills;
import com.dravovik.util.BarrierAttributes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Held barrier spell: charging raises the casing, which stays while the key is held and ends on
 * release.
 *
 * <p>All the rules live in {@link BlackCasingService}; this class only drives the charge and the
 * cooldown.
 */
public class BlackCasingMagic extends BarrierSpell {
    /**
     * True from a successful raise until the next press or release; while it is true, onHeld skips
     * every cast check.
     */
    private static final String RAISED_TAG = "CasingRaised";

    public BlackCasingMagic() {
        super(AspectualMagic.AspectualType.BARRIER);
    }

    private static BarrierMagicConfig.BlackCasing config() {
        return BarrierMagicConfig.get().BlackCasing;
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
        return MAGIC_CONFIG.AspectualMagic.masteryMedium;
    }

    @Override
    public double getMagiculeCost(class_1309 entity, ManasSkillInstance instance, int mode) {
        // Flat configured cost scaled by the entity's BarrierAttributes.cost factor; for example,
        // 200 with a factor of 0.5 gives 100.
        return config().magiculeCost * BarrierAttributes.cost(entity);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "black_casing";
    }

    @Override
    public class_2960 getSkillIcon() {
        return class_2960.method_60655("tensura", "textures/magic/aspectual/reinforced_barrier.png");
    }

    @Override
    public void onPressed(ManasSkillInstance instance, class_1309 entity, int keyNumber, int mode) {
        // A fresh press always starts from the charge, even if the flag was left set.
        instance.getOrCreateTag().method_10556(RAISED_TAG, false);
        instance.markDirty();
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, class_1309 entity, int tick, int mode) {
        // A disabled config or a non-player entity ends the hold in either phase.
        if (!config().enabled || !(entity instanceof class_3222 player)) {
            return false;
        }
        boolean raised = instance.getOrCreateTag().method_10577(RAISED_TAG);

        if (!raised) {
            // These checks guard only the charging phase, so a cooldown or block that starts later
            // does not drop a raised casing.
            if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
                return false;
            }
            if (tick == 0 && isCastingBlocked(instance, entity)) {
                return false;
            }
            if (castFromItem(instance, entity)) {
                return false;
            }
        } else if (!BlackCasingService.isUp(player.method_5667())) {
            // Raised, but the casing is gone: stop holding.
            return false;
        }
        // Both charging and holding a raised casing report the hold to the service.
        BlackCasingService.holding(player);

        // Already raised: nothing more to do while held.
        if (raised) {
            return true;
        }

        // Example: with a 20-tick cast, ticks 0 to 19 draw the circle at progress tick/20, and
        // tick 20 is the first to try raising.
        int castTime = getCastingTime(instance, entity);
        if (tick < castTime) {
            // The circle radius is three quarters of the configured radius, never below 3; radius
            // 8 gives 6, while radius 2 gives 1.5, which is raised to 3.
            SpellCircle.show(player, player.method_19538(),
                    (float) Math.max(3, config().radius * 0.75), MagicCircleVariant.BARRIER,
                    false, castTime, (double) tick / castTime);
            applyCastingVisual(instance, entity, tick, mode);
            return true;
        }
        // Hidden before the energy and raise checks, so the circle goes away even when raising
        // fails.
        SpellCircle.hide(player);

        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return false;
        }
        // If the service refuses, the hold ends with the flag still false, and no sound or mastery
        // point is given.
        if (!BlackCasingService.raise(player, instance.isMastered(entity))) {
            return false;
        }
        // Setting the flag only after a successful raise is what moves later ticks into the
        // holding branch.
        instance.getOrCreateTag().method_10556(RAISED_TAG, true);
        instance.markDirty();
        entity.method_37908().method_43128(null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
                TensuraSoundEvents.CAST_DARK.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 0.8F);
        entity.method_23667(class_1268.field_5808, true);
        instance.addMasteryPoint(entity);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, class_1309 entity, int tick, int keyNumber, int mode) {
        if (!(entity instanceof class_3222 player)) {
            return;
        }
        SpellCircle.hide(player);
        // Every player release tells the service the key is up, whether or not a casing was
        // raised, and clears the flag for the next press.
        BlackCasingService.released(player.method_5667());
        instance.getOrCreateTag().method_10556(RAISED_TAG, false);
        instance.markDirty();
    }

    /**
     * The casing has ended: start the cooldown.
     */
    public static void onCasingEnded(UUID playerId, boolean mastered) {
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
            // Any exception from the skill lookup or update is swallowed.
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Optional<ManasSkillInstance> optional =
                    storage.getSkill(((BlackCasingMagic) BarrierSkills.BLACK_CASING.get()).getRegistryName());
            if (optional.isEmpty()) {
                return;
            }
            ManasSkillInstance instance = optional.get();
            // The caller's mastered flag picks the cooldown length, and a negative value is
            // clamped to 0 before it is set for mode 0.
            int seconds = mastered
                    ? config().cooldownSecondsMastered : config().cooldownSeconds;
            instance.setCoolDown(Math.max(0, seconds), 0);
            storage.updateSkill(instance, true);
        } catch (Exception ignored) {
        }
    }
}
