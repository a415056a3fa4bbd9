package com.dravovik.skill;

import com.dravovik.data.BarrierData;
import com.dravovik.data.BarrierManager;
import com.dravovik.data.CustomPreset;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilityPreset;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Which preset slots a barrier skill offers as modes, kept from the slots the player <b>designed</b>.
 *
 * <p>Modes are described as <b>creation positions</b>: 0–2 are Presets 1–3 and {@link #CREATION}
 * is the creation ability. A skill's modes are its designed presets in slot order, followed by the
 * creation ability. For the Admin Barrier a preset counts once it is designed; for Barrier Arts it
 * must also be usable (see {@link CustomPreset#usable}).</p>
 *
 * <p>A skill with no recorded mask is read as all three presets being designed.</p>
 */
public final class PresetModes {

    /** Position meaning "the creation ability" — never a preset. */
    public static final int CREATION = 3;

    /**
     * Slots 0–2 map to bits 0–2, so ALL (0b111) means all three presets are designed.
     */
    private static final int PRESETS = 3;
    private static final int ALL = 0b111;
    private static final String KEY = "DesignedPresets";

    private PresetModes() {
    }

    /** Creation positions of the designed presets, followed by {@link #CREATION}. */
    public static int[] layout(@Nullable ManasSkillInstance instance) {
        // An absent instance or tag reads as ALL, giving [0, 1, 2, CREATION].
        return layout(mask(instance));
    }

    /** Number of creation positions a slot exposes. */
    public static int count(@Nullable ManasSkillInstance instance) {
        return layout(instance).length;
    }

    /**
     * The creation position behind a slot mode, or {@link #CREATION} when the mode is out of range.
     */
    public static int slotAt(@Nullable ManasSkillInstance instance, int position) {
        int[] layout = layout(instance);
        // Out-of-range modes, including negative ones, resolve to the creation ability rather than
        // throwing.
        return position < 0 || position >= layout.length ? CREATION : layout[position];
    }

    /** Modes of this skill that hold a preset rather than the creation ability. */
    public static java.util.List<Integer> presetPositions(@Nullable ManasSkillInstance instance) {
        int[] layout = layout(instance);
        // The result holds mode indices (positions in the layout), not creation positions.
        java.util.List<Integer> positions = new java.util.ArrayList<>(layout.length);
        for (int i = 0; i < layout.length; i++) {
            if (layout[i] != CREATION) positions.add(i);
        }
        return positions;
    }

    private static int mask(@Nullable ManasSkillInstance instance) {
        class_2487 tag = instance == null ? null : instance.getTag();
        // Bits above the three preset slots are dropped, so a stray stored value cannot add extra
        // modes.
        return tag != null && tag.method_10545(KEY) ? tag.method_10550(KEY) & ALL : ALL;
    }

    private static int[] layout(int mask) {
        // The length is the designed count plus one for creation. For example, mask 0b101 gives
        // [0, 2, CREATION].
        int[] layout = new int[Integer.bitCount(mask & ALL) + 1];
        int at = 0;
        for (int slot = 0; slot < PRESETS; slot++) {
            if ((mask & 1 << slot) != 0) layout[at++] = slot;
        }
        layout[at] = CREATION;
        return layout;
    }

    /** Records which slots the barrier this instance represents was designed with. */
    public static void stamp(ManasSkillInstance instance, class_1309 entity, boolean admin) {
        if (!(entity instanceof class_3222 player)) return;
        BarrierData.CustomSlots slots = BarrierManager.customSlots(player.method_5667(), admin);
        if (slots == null) return;
        // Nothing is written for non-players or players without slot data, so the skill keeps
        // reading as all three designed.
        instance.getOrCreateTag().method_10569(KEY, designedMask(slots, admin));
    }

    private static int designedMask(BarrierData.CustomSlots slots, boolean admin) {
        int mask = 0;
        // Also bounded by the designs array, so a shorter array leaves the higher slots
        // undesigned.
        for (int slot = 0; slot < PRESETS && slot < slots.designs.length; slot++) {
            CustomPreset design = slots.designs[slot];
            if (design != null && (admin ? design.designed : design.usable())) {
                mask |= 1 << slot;
            }
        }
        return mask;
    }

    /** Refreshes the recorded slots of both Barrier Arts and the Admin Barrier. */
    public static void refreshAll(class_3222 player) {
        refresh(player, false);
        refresh(player, true);
    }

    public static void refresh(class_3222 player, boolean admin) {
        BarrierData.CustomSlots slots = BarrierManager.customSlots(player.method_5667(), admin);
        if (slots == null) return;
        ManasSkill skill = admin ? BarrierSkills.ADMIN_BARRIER.get() : BarrierSkills.BARRIER_ARTS.get();
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance instance = storage.getSkill(skill).orElse(null);
        if (instance == null) return;

        int now = designedMask(slots, admin);
        class_2487 tag = instance.getOrCreateTag();
        boolean recorded = tag.method_10545(KEY);
        // An unrecorded key defaults to ALL, the same as mask(), so a first write with all three
        // designed changes no layout.
        int before = recorded ? tag.method_10550(KEY) & ALL : ALL;
        // Nothing to write when the recorded mask already matches the design.
        if (recorded && before == now) return;

        int[] from = layout(before);
        int[] to = layout(now);

        // The new mask is stored before cooldowns and bindings move; both below work from the
        // layouts, not from the tag.
        tag.method_10569(KEY, now);
        // Cooldowns and bindings stay put when only the stored value changed and the mode order
        // did not.
        if (!Arrays.equals(from, to)) {
            moveCooldowns(instance, from, to);
            rebind(player, skill, from, to);
        }
        // The instance is marked dirty even without a layout change, because the tag itself was
        // written.
        instance.markDirty();
        storage.updateSkill(instance, true);
    }

    /**
     * Moves the old cooldowns onto the new positions. Creation keeps its own; every preset slot
     * takes the largest of the old preset cooldowns.
     */
    private static void moveCooldowns(ManasSkillInstance instance, int[] from, int[] to) {
        java.util.List<Integer> old = instance.getCooldownList();
        if (old == null) return;

        int presets = 0;
        int creation = 0;
        // old is indexed by mode, and from[i] gives the creation position that mode i held.
        for (int i = 0; i < from.length && i < old.size(); i++) {
            int value = old.get(i) == null ? 0 : old.get(i);
            if (from[i] == CREATION) creation = value;
            else presets = Math.max(presets, value);
        }

        java.util.List<Integer> moved = new java.util.ArrayList<>(
                java.util.Collections.nCopies(Math.max(old.size(), PRESETS + 1), 0));
        for (int i = 0; i < to.length; i++) {
            moved.set(i, to[i] == CREATION ? creation : presets);
        }
        instance.setCoolDownList(moved);
    }

    /**
     * Re-seats the modes of this skill in the player's ability presets, because the creation
     * positions they point at moved. A mode whose position no longer exists falls back to
     * {@link #CREATION}.
     */
    private static void rebind(class_3222 player, ManasSkill skill, int[] from, int[] to) {
        try {
            IAbility abilities = TensuraStorages.getAbilityFrom(player);
            if (abilities == null) return;
            class_2960 id = skill.getRegistryName();
            boolean changed = false;
            for (AbilityPreset preset : abilities.getPresets()) {
                if (preset == null) continue;
                for (AbilitySlot slot : preset.getAbilities()) {
                    if (slot == null || slot.isEmpty() || slot.getSkill() == null) continue;
                    if (!id.equals(slot.getSkill().getRegistryName())) continue;
                    int mode = slot.getMode();
                    // The bound mode is turned back into the creation position it used to point
                    // at.
                    int target = mode >= 0 && mode < from.length ? from[mode] : CREATION;
                    int position = indexOf(to, target);
                    // CREATION is always the last layout entry, so this fallback never yields -1.
                    if (position < 0) position = indexOf(to, CREATION);
                    if (position != mode) {
                        slot.setMode(position);
                        changed = true;
                    }
                }
            }
            if (changed) abilities.markDirty();
        } catch (RuntimeException e) {
            // Rebinding is best-effort; the sync goes on without it.
        }
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return -1;
    }
}
