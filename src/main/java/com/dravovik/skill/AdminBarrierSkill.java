/*
 * Operator-gated barrier skill whose key press routes to CustomBarrierService. Acquiring, learning
 * and slotting each require a player for whom method_5687(2) passes, and magicule cost, aura cost
 * and cooldown are all waived. The mode list comes from PresetModes: it is stamped onto the
 * instance when learned and counted for getModes and cycling. slotAt maps each mode back to a slot
 * number before any label or action is chosen. On the creation slot a press opens the editor; on a
 * preset slot, crouching shows its stats and otherwise casts it, each call passing true.
 */
package com.dravovik.skill;

import com.dravovik.events.CustomBarrierService;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Operator-only barrier skill, slottable as an Extra skill: three preset slots plus a creation slot that opens the
 * editor. No magicule, no aura, no cooldown.
 */
public class AdminBarrierSkill extends Skill {

    /**
     * Slot numbers as returned by PresetModes.slotAt, not raw mode indices; only MODE_CREATION is
     * matched by name below, the three presets by their literal values.
     */
    public static final int MODE_PRESET_1 = 0;
    public static final int MODE_PRESET_2 = 1;
    public static final int MODE_PRESET_3 = 2;
    public static final int MODE_CREATION = 3;

    public AdminBarrierSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public boolean checkAcquiringRequirement(class_1657 player, double ep) {
        return player != null && player.method_5687(2);
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, class_1309 entity) {
        return entity instanceof class_1657 player && player.method_5687(2);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, class_1309 entity) {
        super.onLearnSkill(instance, entity);
        // Writes the mode layout that count and slotAt later read; this skill passes true where
        // BarrierArtsSkill passes false.
        PresetModes.stamp(instance, entity, true);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return PresetModes.count(instance);
    }

    @Override
    public double getMagiculeCost(class_1309 livingEntity, ManasSkillInstance manasSkillInstance, int mode) {
        return 0.0D;
    }

    @Override
    public double getAuraCost(class_1309 livingEntity, ManasSkillInstance manasSkillInstance, int mode) {
        return 0.0D;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, class_1309 entity, int mode) {
        return true;
    }

    @Override
    public int nextMode(class_1309 entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        int count = getModes(instance);
        // Wraps both ways: with four modes, reversing from 0 gives (0 - 1 + 4) % 4 = 3, and
        // advancing from 3 gives 4 % 4 = 0.
        return reverse ? (currentMode - 1 + count) % count : (currentMode + 1) % count;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (PresetModes.slotAt(instance, mode)) {
            case 0 -> "admin_barrier.preset_1";
            case 1 -> "admin_barrier.preset_2";
            case 2 -> "admin_barrier.preset_3";
            case MODE_CREATION -> "admin_barrier.create";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public boolean canBeSlotted(ManasSkillInstance instance, class_1309 entity, int slot) {
        return entity instanceof class_1657 player && player.method_5687(2);
    }

    @Override
    public class_2561 getModeName(ManasSkillInstance instance, int mode) {
        // Unlike getModeId, which defers to super for unknown slots, this labels any slot other
        // than 0 to 2 as the creation mode.
        String key = switch (PresetModes.slotAt(instance, mode)) {
            case 0 -> "dravovik.skill.mode.preset_1";
            case 1 -> "dravovik.skill.mode.preset_2";
            case 2 -> "dravovik.skill.mode.preset_3";
            default -> "dravovik.skill.mode.create";
        };
        return class_2561.method_43471(key).method_27692(class_124.field_1080);
    }

    @Override
    public class_2960 getSkillIcon() {
        return class_2960.method_60655("tensura", "textures/skill/extra/barrier.png");
    }

    @Override
    public void onPressed(ManasSkillInstance instance, class_1309 livingEntity, int keyNumber, int mode) {
        if (!(livingEntity instanceof class_3222 player)) {
            return;
        }
        int slot = PresetModes.slotAt(instance, mode);
        // The creation check comes before the crouch check, so crouching on the creation slot
        // still opens the editor rather than showing stats.
        if (slot == MODE_CREATION) {
            CustomBarrierService.openEditor(player, true);
        } else if (player.method_5715()) {
            CustomBarrierService.showStats(player, slot, true);
        } else {
            CustomBarrierService.cast(player, slot, true);
        }
    }
}
