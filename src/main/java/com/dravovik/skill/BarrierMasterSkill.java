package com.dravovik.skill;

import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.config.ability.BarrierSkillConfig;
import com.dravovik.events.BarrierFloatService;
import com.dravovik.events.ContainmentService;
import com.dravovik.events.CustomBarrierService;
import com.dravovik.events.RhoAiasService;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Barrier Master - one skill cycling through Rho Aias, Barrier Float and Containment in config order; any
 * ability disabled in the config is removed from the cycle. Rho Aias is raised on press and lowered on release,
 * Barrier Float toggles.
 */
public class BarrierMasterSkill extends Skill {

    /**
     * Ability ids, not mode indexes. Disabling an ability shifts the modes after it, and
     * abilityFor maps one to the other.
     */
    public static final int MODE_RHO_AIAS = 0;
    public static final int MODE_BARRIER_FLOAT = 1;
    public static final int MODE_CONTAINMENT = 2;

    public static final List<String> PALETTE = List.of("#FF5AD8", "#B44BFF", "#FF9CE8");

    public BarrierMasterSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, class_1309 entity) {
        return true;
    }

    /** One mode per enabled ability. */
    @Override
    public int getModes(ManasSkillInstance instance) {
        // Returns 0 when all three are disabled; nextMode and abilityFor both handle that.
        BarrierSkillConfig.BarrierMaster master = BarrierSkillConfig.get().BarrierMaster;
        return (master.rhoAias().enabled ? 1 : 0) + (master.barrierFloat().enabled ? 1 : 0)
                + (master.containment().enabled ? 1 : 0);
    }

    /** Mode order = enabled abilities, in the config's listing order: Rho Aias, Float, Containment. */
    private int abilityFor(int mode) {
        List<Integer> live = liveAbilities();
        // floorMod keeps any mode in range. For example, mode 4 with two live abilities gives
        // index 0. With none live, every mode reads as Rho Aias.
        return live.isEmpty() ? MODE_RHO_AIAS : live.get(Math.floorMod(mode, live.size()));
    }

    private static List<Integer> liveAbilities() {
        BarrierSkillConfig.BarrierMaster master = BarrierSkillConfig.get().BarrierMaster;
        List<Integer> live = new ArrayList<>(3);
        if (master.rhoAias().enabled) live.add(MODE_RHO_AIAS);
        if (master.barrierFloat().enabled) live.add(MODE_BARRIER_FLOAT);
        if (master.containment().enabled) live.add(MODE_CONTAINMENT);
        return live;
    }

    /** Puts the given ability's mode of this player's Barrier Master on cooldown. */
    public static void applyCooldown(class_3222 player, int ability, int seconds) {
        if (seconds <= 0) return;
        // Cooldowns are per mode index, so the ability's current position is used. For example,
        // with Float disabled, Containment sits at position 1. A disabled ability gets no
        // cooldown.
        int position = liveAbilities().indexOf(ability);
        if (position < 0) return;
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Optional<ManasSkillInstance> instance = storage.getSkill(BarrierSkills.BARRIER_MASTER.get().getRegistryName());
            if (instance.isEmpty()) return;
            ManasSkillInstance manasSkillInstance = instance.get();
            manasSkillInstance.setCoolDown(seconds, position);
            storage.updateSkill(manasSkillInstance, true);
        } catch (Exception ignored) {
            // best effort: nothing to set if the skill storage is unavailable
        }
    }

    // The skill itself costs no magicules.
    @Override
    public double getMagiculeCost(class_1309 livingEntity, ManasSkillInstance manasSkillInstance, int mode) {
        return 0.0D;
    }

    /** Float and Containment ignore the cooldown while they are up. */
    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, class_1309 entity, int mode) {
        // Rho Aias never ignores the cooldown.
        return entity instanceof class_3222 player && switch (abilityFor(mode)) {
            case MODE_BARRIER_FLOAT -> BarrierFloatService.isUp(player.method_5667());
            case MODE_CONTAINMENT -> ContainmentService.isUp(player.method_5667());
            default -> false;
        };
    }

    /** Rho Aias is held: allow a long hold. */
    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, class_1309 entity) {
        return 72000;
    }

    @Override
    public int nextMode(class_1309 entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // max(1, ...) keeps the modulo defined when every ability is disabled; mode 0 is then
        // always returned.
        int count = Math.max(1, getModes(instance));
        return reverse ? (currentMode - 1 + count) % count : (currentMode + 1) % count;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (abilityFor(mode)) {
            case MODE_BARRIER_FLOAT -> "barrier_master.barrier_float";
            case MODE_CONTAINMENT -> "barrier_master.containment";
            default -> "barrier_master.rho_aias";
        };
    }

    @Override
    public class_2561 getModeName(ManasSkillInstance instance, int mode) {
        String key = switch (abilityFor(mode)) {
            case MODE_BARRIER_FLOAT -> "dravovik.skill.mode.barrier_float";
            case MODE_CONTAINMENT -> "dravovik.skill.mode.containment";
            default -> "dravovik.skill.mode.rho_aias";
        };
        return class_2561.method_43471(key).method_27692(class_124.field_1080);
    }

    @Override
    public class_2960 getSkillIcon() {
        return class_2960.method_60655("tensura", "textures/skill/unique/guardian.png");
    }

    /**
     * On learning, grants every skill listed in the config that the player does not own yet.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, class_1309 entity) {
        super.onLearnSkill(instance, entity);
        if (!(entity instanceof class_1657 player)) {
            return;
        }
        // This reads CustomBarriersConfig, while the modes read BarrierSkillConfig.
        CustomBarriersConfig.BarrierMaster config = CustomBarriersConfig.get().barrierMaster;
        if (!config.enabled) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (String id : config.grantsSkills) {
            // Null and blank ids are skipped, and the rest are trimmed before parsing.
            if (id == null || id.isBlank()) {
                continue;
            }
            // A bad id skips only that entry; the rest of the list is still granted.
            try {
                class_2960 skillId = class_2960.method_60654(id.trim());
                // Skills the player already owns are skipped.
                if (storage.getSkill(skillId).isPresent()) {
                    continue;
                }
                ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
                if (skill != null) {
                    SkillHelper.learnSkill(player, skill);
                }
            } catch (Exception ignored) {
                // skip ids that are malformed or not registered
            }
        }
    }

    // Press fires the selected ability; Rho Aias is lowered again in onRelease.
    @Override
    public void onPressed(ManasSkillInstance instance, class_1309 livingEntity, int keyNumber, int mode) {
        if (!(livingEntity instanceof class_3222 player)) {
            return;
        }
        int ability = abilityFor(mode);
        // Containment always earns a mastery point; Float and Rho Aias earn one only when their
        // service reports success.
        if (ability == MODE_CONTAINMENT) {
            ContainmentService.press(player);
            addMasteryPoint(instance, livingEntity);
            return;
        }
        if (ability == MODE_BARRIER_FLOAT) {
            // Float is a toggle, not a hold.
            if (BarrierFloatService.toggle(player)) addMasteryPoint(instance, livingEntity);
            return;
        }
        // With every ability disabled, abilityFor falls back to Rho Aias, so the enabled check
        // inside canRaiseWall is what stops a cast then.
        if (!canRaiseWall(player)) return;
        if (RhoAiasService.start(player)) addMasteryPoint(instance, livingEntity);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, class_1309 entity, int heldTicks, int keyNumber, int mode) {
        // Runs on any release in the Rho Aias mode, whether or not start succeeded.
        if (abilityFor(mode) == MODE_RHO_AIAS) RhoAiasService.stop(entity.method_5667());
    }

    /** Enable check and mastery gate for Rho Aias. */
    private boolean canRaiseWall(class_3222 player) {
        BarrierSkillConfig.RhoAias rho = BarrierSkillConfig.get().BarrierMaster.rhoAias();
        if (!rho.enabled) return false;
        // The id matches the "barrier_master" entry registered under "dravovik" in
        // BarrierSkills.
        if (rho.requireMastery && !CustomBarrierService.isMastered(player, "dravovik:barrier_master")) {
            player.method_7353(class_2561.method_43470("Rho Aias needs Barrier Master mastered.")
                    .method_27692(class_124.field_1061), true);
            return false;
        }
        return true;
    }

}
