package com.dravovik.skill;

import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.BarrierData;
import com.dravovik.data.BarrierManager;
import com.dravovik.events.CustomBarrierService;
import com.dravovik.events.RepairService;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Barrier Arts as a slottable Extra skill. Three preset slots (cast with shared cooldown) plus one creation slot
 * that opens the editor.
 */
public class BarrierArtsSkill extends Skill {

    public static final int MODE_PRESET_1 = 0;
    public static final int MODE_PRESET_2 = 1;
    public static final int MODE_PRESET_3 = 2;
    public static final int MODE_CREATION = 3;

    private static final class_2960 MANA_MANIPULATION =
            class_2960.method_60655("tensura", "mana_manipulation");

    /** Players holding a crouch-repair on the creation slot. Cleared on release. */
    private static final Set<UUID> REPAIRING = ConcurrentHashMap.newKeySet();

    /**
     * Players winding up a cast: the mode being held and whether its cast has already fired. One player holds one
     * keybind at a time, so this is keyed on the player alone; pressing another preset re-winds on that one.
     */
    private record WindUp(int mode, boolean cast) {
    }

    /**
     * Entries are removed on release, on a direct cast and by forget. An entry marked cast stays
     * until then, so one hold fires only once.
     */
    private static final Map<UUID, WindUp> WINDING = new ConcurrentHashMap<>();

    public BarrierArtsSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public boolean checkAcquiringRequirement(class_1657 player, double ep) {
        return CustomBarrierService.canAcquire(player);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, class_1309 entity) {
        super.onLearnSkill(instance, entity);
        PresetModes.stamp(instance, entity, false);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, class_1309 entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return PresetModes.count(instance);
    }

    /** The skill itself costs no magicules. */
    @Override
    public double getMagiculeCost(class_1309 livingEntity, ManasSkillInstance manasSkillInstance, int mode) {
        return 0.0D;
    }

    /** A preset whose barrier is already up ignores the cooldown, so the keybind can act on it again. */
    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, class_1309 entity, int mode) {
        // The creation slot never bypasses the cooldown, and neither does a preset with no barrier
        // up.
        int slot = PresetModes.slotAt(instance, mode);
        return slot != MODE_CREATION
                && entity instanceof class_3222 player && CustomBarrierService.hasActive(player, slot);
    }

    /** True when the entity's own skill storage holds Mana Manipulation. */
    private static boolean hasManaManipulation(class_1309 entity) {
        try {
            // Any failure reading the skill storage counts as lacking the skill, so repair is
            // refused instead of throwing.
            return SkillAPI.getSkillsFrom(entity).getSkill(MANA_MANIPULATION).isPresent();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int nextMode(class_1309 entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        int count = getModes(instance);
        // Wraps both ways. With 4 modes, reverse from 0 gives 3. This needs a count above 0.
        return reverse ? (currentMode - 1 + count) % count : (currentMode + 1) % count;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (PresetModes.slotAt(instance, mode)) {
            case 0 -> "barrier_arts.preset_1";
            case 1 -> "barrier_arts.preset_2";
            case 2 -> "barrier_arts.preset_3";
            case MODE_CREATION -> "barrier_arts.create";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public class_2561 getModeName(ManasSkillInstance instance, int mode) {
        String key = switch (PresetModes.slotAt(instance, mode)) {
            case 0 -> "dravovik.skill.mode.preset_1";
            case 1 -> "dravovik.skill.mode.preset_2";
            case 2 -> "dravovik.skill.mode.preset_3";
            default -> "dravovik.skill.mode.create";
        };
        return class_2561.method_43471(key).method_27692(class_124.field_1080);
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, class_1309 entity) {
        return 72000;
    }

    @Override
    public class_2960 getSkillIcon() {
        return class_2960.method_60655("tensura", "textures/skill/extra/multilayer_barrier.png");
    }

    /**
     * A designed preset with a configured wind-up starts winding on press and is cast from onHeld once the key has
     * been held long enough. Other presets cast at once; crouching shows stats instead, and a crouch-press on the
     * creation slot starts a repair.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, class_1309 livingEntity, int keyNumber, int mode) {
        if (!(livingEntity instanceof class_3222 player)) {
            return;
        }
        int slot = PresetModes.slotAt(instance, mode);
        // Creation with crouch is tested before the general crouch branch, so it repairs instead
        // of opening the editor.
        if (slot == MODE_CREATION && player.method_5715()) {
            // onHeld keeps repairing while the crouch is held
            REPAIRING.add(player.method_5667());
            repair(player);
        } else {
            // Any other press ends a repair started by an earlier press.
            REPAIRING.remove(player.method_5667());
            if (slot == MODE_CREATION) {
                CustomBarrierService.openEditor(player);
            } else if (player.method_5715()) {
                CustomBarrierService.showStats(player, slot);
            } else if (!CustomBarrierService.hasActive(player, slot) && designed(player, slot)
                    && windUpTicks(instance, player) > 0) {
                // Stores the mode index, not the slot, because onHeld compares it with its own
                // mode argument.
                WINDING.put(player.method_5667(), new WindUp(mode, false));
            } else {
                // Drops any pending wind-up so a later onHeld cannot cast a second time.
                WINDING.remove(player.method_5667());
                castPreset(instance, player, slot);
            }
        }
    }

    /** The slot holds a usable design. */
    private static boolean designed(class_3222 player, int slot) {
        BarrierData.CustomSlots slots = BarrierManager.customSlots(player.method_5667());
        // Covers missing slot data, a negative or out-of-range slot and an empty entry.
        return slots != null && slot >= 0 && slot < slots.designs.length
                && slots.designs[slot] != null && slots.designs[slot].usable();
    }

    private int windUpTicks(ManasSkillInstance instance, class_3222 player) {
        CustomBarriersConfig.Baseline base = CustomBarriersConfig.get().baseline;
        double seconds = instance.isMastered(player) ? base.castWindUpSecondsMastered : base.castWindUpSeconds;
        // Seconds to ticks at 20 per second, with negatives clamped to 0. For example, 1.5 s gives
        // 30 ticks, and 0.02 s rounds 0.4 down to 0, meaning no wind-up.
        return (int) Math.round(Math.max(0, seconds) * 20D);
    }

    private void castPreset(ManasSkillInstance instance, class_3222 player, int slot) {
        int result = CustomBarrierService.cast(player, slot);
        // -1 means nothing was cast, so there is no mastery point and no cooldown.
        if (result == -1) {
            return;
        }
        addMasteryPoint(instance, player);
        if (result > 0) {
            // a positive result starts the shared barrier cooldown
            CustomBarrierService.applySharedCooldown(player, result);
        }
    }

    /**
     * Runs every tick of the hold: keeps a crouch-repair going, and fires a pending wind-up once the hold reaches
     * its length, showing the held time until then.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, class_1309 entity, int heldTicks, int mode) {
        if (!(entity instanceof class_3222 player)) {
            return true;
        }
        // A crouch-repair takes precedence over a wind-up. It stops once the crouch ends, even if
        // the key is still held.
        if (REPAIRING.contains(player.method_5667()) && player.method_5715()) {
            repair(player);
            return true;
        }
        WindUp winding = WINDING.get(player.method_5667());
        // Nothing is pending, it already fired, or the held key belongs to another mode.
        if (winding == null || winding.cast() || winding.mode() != mode) {
            return true;
        }
        int ticks = windUpTicks(instance, player);
        if (heldTicks >= ticks) {
            // Marked as fired before casting, so later ticks of the same hold return early.
            WINDING.put(player.method_5667(), new WindUp(mode, true));
            // The cast happens here rather than on press, so the cooldown is checked at this
            // point.
            if (!instance.onCoolDown(mode) || instance.canIgnoreCoolDown(player, mode)) {
                castPreset(instance, player, PresetModes.slotAt(instance, mode));
            }
        } else {
            // For example, 30 ticks needs 2 s. A hold of 25 ticks shows 1 of 2, since only whole
            // seconds count, and the shown value is capped at the requirement.
            int requiredSeconds = (int) Math.ceil(ticks / 20D);
            player.method_7353(class_2561.method_43469("tensura.skill.time_held.max",
                            Math.min(requiredSeconds, heldTicks / 20), requiredSeconds)
                    .method_27692(class_124.field_1065), true);
        }
        return true;
    }

    /** Releasing the key ends any repair or wind-up. */
    @Override
    public void onRelease(ManasSkillInstance instance, class_1309 entity, int heldTicks, int keyNumber, int mode) {
        // Both maps are keyed on the player alone, so releasing any mode clears both states.
        REPAIRING.remove(entity.method_5667());
        WINDING.remove(entity.method_5667());
    }

    /** Clears this player's repair and wind-up state. */
    public static void forget(UUID player) {
        // Static, so callers without a skill instance can drop a player's entries.
        WINDING.remove(player);
        REPAIRING.remove(player);
    }

    private void repair(class_3222 player) {
        // Repair requires Mana Manipulation
        if (!hasManaManipulation(player)) {
            player.method_7353(class_2561.method_43470("Need skill: Mana Manipulation")
                    .method_27692(class_124.field_1061), true);
            return;
        }
        RepairService.trigger(player);
    }
}
