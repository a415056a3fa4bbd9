package com.dravovik.events;

import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.BarrierData;
import com.dravovik.data.BarrierManager;
import com.dravovik.data.CustomPreset;
import com.dravovik.network.PresetBankActionPayload;
import com.dravovik.network.PresetBankPayload;
import com.dravovik.platform.Net;
import com.dravovik.skill.PresetModes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * The preset bank — personal storage for finished barrier designs (the player's own three live presets and shared IDs).
 * Capacity grows with unlocked bank skills; admins get their own configured bank size. Every action goes through here
 * so the limit and the unlock check are enforced in one place.
 */
public final class PresetBankService {
    private PresetBankService() {}

    /** The skills that currently grant bank slots, as readable lines — e.g. {@code ["Base +3", "Preset Bank +2"]}. */
    public static List<String> sources(class_3222 player, boolean forAdmin) {
        List<String> out = new ArrayList<>();
        CustomBarriersConfig cfg = CustomBarriersConfig.get();
        if (forAdmin) {
            out.add("Admin Barrier +" + Math.max(0, cfg.admin.presetBankSlots));
            return out;
        }
        // These lines cover the same skill entries that capacity() adds up. Grants that are null
        // or not positive are skipped in both places, so every listed source adds slots.
        if (cfg.presetBank.baseSlots > 0) out.add("Base +" + cfg.presetBank.baseSlots);
        for (Map.Entry<String, Integer> e : cfg.presetBank.skillSlots.entrySet()) {
            if (e.getValue() == null || e.getValue() <= 0) continue;
            if (BarrierFilters.hasAnySkill(player, List.of(e.getKey()))) {
                out.add(prettySkill(e.getKey()) + " +" + e.getValue());
            }
        }
        return out;
    }

    /**
     * Strips everything up to the first colon, turns underscores into spaces and capitalises each
     * word, so "tensura:preset_bank" becomes "Preset Bank". Empty pieces from doubled underscores
     * are skipped, so no double spaces appear.
     */
    private static String prettySkill(String id) {
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        StringBuilder b = new StringBuilder();
        for (String w : path.replace('_', ' ').split(" ")) {
            if (w.isEmpty()) continue;
            if (!b.isEmpty()) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }

    /** Current bank capacity for this player (its own vs. the admin one). */
    public static int capacity(class_3222 player, boolean admin) {
        CustomBarriersConfig cfg = CustomBarriersConfig.get();
        // A negative admin setting counts as zero. A disabled bank gives zero, which makes store()
        // and every panel action refuse.
        if (admin) return Math.max(0, cfg.admin.presetBankSlots);
        if (!cfg.presetBank.enabled) return 0;
        // Base slots plus each unlocked skill's grant: base 3 and one held skill worth 2 give 5.
        int cap = Math.max(0, cfg.presetBank.baseSlots);
        for (Map.Entry<String, Integer> e : cfg.presetBank.skillSlots.entrySet()) {
            if (e.getValue() == null || e.getValue() <= 0) continue;
            if (BarrierFilters.hasAnySkill(player, List.of(e.getKey()))) cap += e.getValue();
        }
        return cap;
    }

    /** Store a copy of a fully-formed preset in the player's own bank. */
    public static void store(class_3222 player, CustomPreset preset, String name) {
        // Only the player's own bank is filled here, even for admins.
        int capacity = capacity(player, false);
        if (capacity <= 0) {
            tell(player, "You have no preset storage.", class_124.field_1080);
            return;
        }
        BarrierData data = BarrierManager.data(player);
        if (data == null) return;
        List<BarrierData.BankEntry> bank = data.bankFor(player.method_5667(), false);
        if (bank.size() >= capacity) {
            tell(player, "Your preset bank is full (" + capacity + ").", class_124.field_1061);
            return;
        }
        CustomPreset copy = preset.copy();
        // Forced true so the entry counts as a finished design wherever the designed flag is
        // checked.
        copy.designed = true;
        bank.add(new BarrierData.BankEntry(cleanName(name, 0), copy));
        BarrierManager.markDirty();
        tell(player, "Stored in your preset bank.", class_124.field_1075);
    }

    /** Apply one bank action from the editor panel. */
    public static void handle(class_3222 player, PresetBankActionPayload action) {
        // The client's admin flag counts only if the player holds the admin barrier. Otherwise the
        // player's own bank and slots are used.
        boolean admin = action.admin() && CustomBarrierService.hasAdminBarrier(player);
        int capacity = capacity(player, admin);
        // With no capacity every action is ignored, including loading or deleting entries that
        // already exist.
        if (capacity <= 0) return;
        BarrierData data = BarrierManager.data(player);
        BarrierData.CustomSlots slots = BarrierManager.customSlots(player.method_5667(), admin);
        if (data == null || slots == null) return;
        List<BarrierData.BankEntry> bank = data.bankFor(player.method_5667(), admin);
        // An out-of-range slot from the client is clamped onto a live preset rather than indexing
        // past the array: 5 becomes 2, and -1 becomes 0.
        int slot = Math.max(0, Math.min(2, action.slot()));
        int idx = action.index();
        switch (action.action()) {
            case 1 -> { // store the live slot
                if (bank.size() >= capacity) {
                    tell(player, "Your preset bank is full (" + capacity + ")", class_124.field_1061);
                    return;
                }
                CustomPreset live = slots.designs[slot].copy();
                // A non-admin design also needs at least one modifier before it can be banked.
                if (!live.designed || (!admin && !live.hasModifiers())) {
                    tell(player, "Preset " + (slot + 1) + " has no design", class_124.field_1080);
                    return;
                }
                bank.add(new BarrierData.BankEntry(cleanName(action.name(), slot), live));
                BarrierManager.markDirty();
                tell(player, "Stored preset " + (slot + 1), class_124.field_1075);
            }
            case 2 -> { // load into the live slot
                if (idx < 0 || idx >= bank.size()) return;
                slots.designs[slot] = fit(bank.get(idx).preset(), player, admin);
                BarrierManager.markDirty();
                tell(player, "Loaded into preset " + (slot + 1), class_124.field_1075);
            }
            case 3 -> { // delete
                if (idx < 0 || idx >= bank.size()) return;
                bank.remove(idx);
                BarrierManager.markDirty();
            }
            case 4 -> { // rename
                if (idx < 0 || idx >= bank.size()) return;
                // A blank new name falls back to "Preset N", using the action's slot and not the
                // entry index.
                bank.set(idx, new BarrierData.BankEntry(cleanName(action.name(), slot), bank.get(idx).preset()));
                BarrierManager.markDirty();
            }
            case 5 -> { // swap between the live slot and the stored design
                if (idx < 0 || idx >= bank.size()) return;
                // Copied before the slot is overwritten, so the bank receives the design that was
                // live before the swap.
                CustomPreset live = slots.designs[slot].copy();
                BarrierData.BankEntry stored = bank.get(idx);
                slots.designs[slot] = fit(stored.preset(), player, admin);
                // The stored entry keeps its name; only its design is replaced.
                if (live.designed) bank.set(idx, new BarrierData.BankEntry(stored.name(), live));
                else bank.remove(idx); // nothing in the slot — it becomes a move
                BarrierManager.markDirty();
                tell(player, "Swapped with preset " + (slot + 1), class_124.field_1075);
            }
            case 6, 7 -> { // share a stored design — 6 broadcasts it, 7 exports it
                if (idx < 0 || idx >= bank.size()) return;
                PresetShareService.shareStored(player, bank.get(idx).preset(), bank.get(idx).name(), action.action() == 6);
                return; // no dirty change, no panel refresh needed
            }
            default -> {}
        }
        // A live slot changed (load / swap): refresh the ring — and the open designer, or it edits a stale copy.
        boolean slotTouched = action.action() == 2 || action.action() == 5;
        // Sent after every action, including delete and rename, so the panel list and capacity
        // stay current.
        send(player, admin);
        if (slotTouched) PresetModes.refresh(player, admin);
        if (slotTouched) CustomBarrierService.openEditor(player, admin); // admin: edits the admin slots, matching `admin`
    }

    /** Push the bank (and its live capacity) to the client. */
    public static void send(class_3222 player, boolean admin) {
        BarrierData data = BarrierManager.data(player);
        if (data == null) return;
        List<BarrierData.BankEntry> bank = data.bankFor(player.method_5667(), admin);
        List<String> names = new ArrayList<>(bank.size());
        List<CustomPreset> presets = new ArrayList<>(bank.size());
        for (BarrierData.BankEntry e : bank) {
            names.add(e.name());
            presets.add(e.preset());
        }
        // Capacity is recomputed on every send, so skills gained or lost show up the next time the
        // panel refreshes.
        Net.toPlayer(player, new PresetBankPayload(capacity(player, admin), admin, sources(player, admin), names, presets));
    }

    /**
     * Fit a stored design to the player's CURRENT unlocks — a design kept in the bank may have outgrown the player
     * (budget spent or a skill lost), and must never load illegal or uncastable.
     */
    private static CustomPreset fit(CustomPreset stored, class_3222 player, boolean admin) {
        CustomPreset preset = stored.copy();
        CustomBarrierService.sanitize(preset, admin);
        preset.designed = true;
        if (admin) return preset; // admins are never gated
        CustomBarriersConfig cfg = CustomBarriersConfig.get();
        // A modifier id that is no longer in the config is dropped as well.
        preset.modifiers.keySet().removeIf(id -> { // drop modifiers the player no longer unlocks
            CustomBarriersConfig.Modifier def = cfg.modifiers.get(id);
            return def == null || !CustomBarrierService.modifierUnlocked(id, def, player);
        });
        // Pare Integrity first, then the last modifiers in map order, until the design fits the budget.
        int budget = CustomBarrierService.totalPoints(player);
        while (preset.spentPoints(cfg) > budget && preset.integrityLevel > 0) preset.integrityLevel--;
        while (preset.spentPoints(cfg) > budget && !preset.modifiers.isEmpty()) {
            String worst = null;
            for (String id : preset.modifiers.keySet()) worst = id; // last in map order
            preset.modifiers.remove(worst);
        }
        // Targets are pruned so none points at a modifier removed above.
        preset.modifierTargets.keySet().retainAll(preset.modifiers.keySet());
        return preset;
    }

    private static String cleanName(String raw, int slot) {
        // The limit is at least 1, so a zero or negative setting never truncates a name to empty.
        // With a limit of 12, "My big sphere design" becomes "My big spher".
        int max = Math.max(1, CustomBarriersConfig.get().presetBank.maxNameLength);
        String n = raw == null ? "" : raw.trim();
        if (n.isEmpty()) n = "Preset " + (slot + 1);
        return n.length() > max ? n.substring(0, max) : n;
    }

    private static void tell(class_3222 p, String msg, class_124 c) {
        p.method_7353(class_2561.method_43470(msg).method_27692(c), true);
    }
}
