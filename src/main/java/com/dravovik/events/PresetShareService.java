package com.dravovik.events;

import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.BarrierData;
import com.dravovik.data.BarrierManager;
import com.dravovik.data.CustomPreset;
import com.dravovik.network.PresetPreviewPayload;
import com.dravovik.platform.Net;
import com.dravovik.util.PresetCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Sharing a designed preset as a barrier ID: exporting it to the clicker, and broadcasting a clickable link to chat
 * that anyone opens into a compiled preview.
 */
public final class PresetShareService {
    private PresetShareService() {}

    /** Per-player broadcast cooldown. */
    private static final long SHARE_COOLDOWN_MILLIS = 5_000L;

    /**
     * Last broadcast time per player in wall-clock milliseconds. Slot broadcasts and stored-entry
     * broadcasts share this one cooldown.
     */
    private static final Map<UUID, Long> LAST_SHARE = new ConcurrentHashMap<>();

    /**
     * Share preset slot {@code slot} of the player's own (or admin) slots. {@code broadcast} posts a clickable link
     * to chat; otherwise the ID is sent to the player to copy.
     */
    public static void share(class_3222 player, int slot, boolean admin, boolean broadcast) {
        // An out-of-range slot is ignored here rather than clamped.
        if (slot < 0 || slot > 2) return;
        // The admin flag counts only for a holder of the admin barrier.
        boolean asAdmin = admin && CustomBarrierService.hasAdminBarrier(player);
        BarrierData.CustomSlots slots = BarrierManager.customSlots(player.method_5667(), asAdmin);
        if (slots == null) return;
        CustomPreset preset = slots.designs[slot];
        if (!preset.designed) {
            player.method_7353(class_2561.method_43470("Preset " + (slot + 1) + " has no design to share yet")
                    .method_27692(class_124.field_1080), true);
            return;
        }
        String id = PresetCodec.encode(preset);
        // Exports return before the cooldown check, so they never claim or wait on the broadcast
        // window.
        if (!broadcast) {
            sendExport(player, id, "Preset " + (slot + 1));
            return;
        }
        if (!claimShareWindow(player)) return;
        broadcastLink(player, preset, id, null);
    }

    /** The clipboard export — click to copy, the ID itself shown so it can be shared by hand too. */
    private static void sendExport(class_3222 player, String id, String label) {
        player.method_43496(
                class_2561.method_43470(label + " export ").method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470("[click to copy]").method_27696(class_2583.field_24360
                                .method_10977(class_124.field_1075)
                                .method_30938(true)
                                .method_10958(new class_2558(class_2558.class_2559.field_21462, id))
                                .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                        class_2561.method_43470("Copy the ID to your clipboard")))))
        );
        player.method_43496(class_2561.method_43470(id).method_27696(class_2583.field_24360 // the ID itself is clickable too
                .method_10977(class_124.field_1063)
                .method_10958(new class_2558(class_2558.class_2559.field_21462, id))));
    }

    /** Spam guard for broadcasting; clipboard exports are never throttled. */
    private static boolean claimShareWindow(class_3222 player) {
        long now = System.currentTimeMillis();
        Long last = LAST_SHARE.get(player.method_5667());
        // A share at t=0 is refused until t=5000. Refused attempts do not restart the window; only
        // a successful claim does.
        if (last != null && now - last < SHARE_COOLDOWN_MILLIS) {
            player.method_7353(class_2561.method_43470("Wait a moment before sharing again")
                    .method_27692(class_124.field_1080), true);
            return false;
        }
        LAST_SHARE.put(player.method_5667(), now);
        return true;
    }

    /** Post the clickable design link to every player's chat. */
    private static void broadcastLink(class_3222 player, CustomPreset preset, String id, @Nullable String nickname) {
        // A blank nickname counts as none. A present one is trimmed and put before the design
        // summary.
        String label = nickname == null || nickname.isBlank() ? describe(preset) : nickname.trim() + " - " + describe(preset);
        // Clicking the link runs the import command with the design's ID (and its name, if any).
        String command = "/barrierdesign import " + id + (nickname == null || nickname.isBlank() ? "" : " " + nickname.trim());
        class_2561 link = class_2561.method_43470("[" + label + "]").method_27696(class_2583.field_24360
                .method_10977(class_124.field_1075)
                .method_30938(true)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, command))
                .method_10949(new class_2568(class_2568.class_5247.field_24342,
                        class_2561.method_43470("Click to preview this barrier design\nand copy it to one of your presets"))));
        class_2561 msg = class_2561.method_43473()
                .method_10852(class_2561.method_43470(player.method_5477().getString()).method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470(" shared a barrier design ").method_27692(class_124.field_1080))
                .method_10852(link);
        // Every online player receives the message, the sharer included.
        for (class_3222 other : player.field_13995.method_3760().method_14571()) {
            other.method_43496(msg);
        }
    }

    /**
     * Share a STORED design (a bank entry) — {@code broadcast} posts the clickable ID to chat, otherwise it is sent
     * to the player to copy.
     */
    public static void shareStored(class_3222 player, CustomPreset preset, String nickname, boolean broadcast) {
        // The stored design is encoded as it is, without fitting it to anyone.
        String id = PresetCodec.encode(preset);
        if (!broadcast) {
            sendExport(player, id, nickname == null || nickname.isBlank() ? "Stored design" : nickname);
            return;
        }
        if (!claimShareWindow(player)) return;
        broadcastLink(player, preset, id, nickname);
    }

    /**
     * Resolve an ID clicked in chat (or typed manually) and open the designer panel in preview mode — whatever the
     * design needs that the clicker is missing is dropped (with a note), and nothing is ever granted.
     * With {@code toBank} the fitted design is filed straight into the clicker's bank instead, under its nickname.
     */
    public static void preview(class_3222 player, String id, @Nullable String sharer) {
        // Shorthand for a plain preview with no bank filing and no nickname.
        preview(player, id, sharer, false, null);
    }

    public static void preview(class_3222 player, String id, @Nullable String sharer, boolean toBank) {
        preview(player, id, sharer, toBank, null);
    }

    public static void preview(class_3222 player, String id, @Nullable String sharer, boolean toBank, @Nullable String nickname) {
        // Only an ID that fails to decode is reported; anything that decodes goes on to be fitted.
        CustomPreset incoming = PresetCodec.decode(id);
        if (incoming == null) {
            player.method_7353(class_2561.method_43470("That is not a valid barrier ID")
                    .method_27692(class_124.field_1061), true);
            return;
        }
        List<String> notes = new ArrayList<>();
        // Fitting also happens before banking, so the bank stores the stripped version and never
        // the raw import.
        CustomPreset fitted = fitToPlayer(incoming, player, notes);
        if (toBank) {
            // store() still applies the capacity and enabled checks. With no nickname, the entry
            // is named after the design summary.
            PresetBankService.store(player, fitted, nickname != null && !nickname.isBlank() ? nickname.trim() : describe(fitted));
            return;
        }
        CustomBarriersConfig cfg = CustomBarriersConfig.get();
        // A missing sharer is sent as an empty string. The clicker's own bank capacity travels
        // with the preview.
        Net.toPlayer(player, new PresetPreviewPayload(sharer == null ? "" : sharer,
                fitted.spentPoints(cfg), CustomBarrierService.totalPoints(player),
                PresetBankService.capacity(player, false), id, fitted, notes));
    }

    /** Strip what the clicker can't meet; record every removal. The shape is replaced, not dropped. */
    private static CustomPreset fitToPlayer(CustomPreset incoming, class_3222 player, List<String> notes) {
        CustomBarriersConfig cfg = CustomBarriersConfig.get();
        CustomPreset out = incoming.copy();
        // Sanitised before the checks, and again at the end after levels and integrity have been
        // trimmed.
        CustomBarrierService.sanitize(out);

        CustomBarriersConfig.Shape shape = cfg.shapes.get(out.shape);
        // A shape missing from the config is handled like a locked one.
        if (shape == null || !CustomBarrierService.shapeUnlocked(shape, player)) {
            String name = BarrierManager.prettyName(out.shape);
            String fallback = firstUnlockedShape(player);
            // With no unlocked shape to fall back on, the original shape stays and the design is
            // still returned, with a note.
            if (fallback == null) {
                notes.add("No shape you have unlocked - this design cannot be cast yet.");
            } else {
                out.shape = fallback;
                notes.add("Shape " + name + " is locked; using " + BarrierManager.prettyName(fallback) + " instead");
            }
        }
        // Insertion order is kept, which decides which unique modifier survives and which of two
        // equally expensive modifiers is dropped first.
        Map<String, Integer> kept = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : out.modifiers.entrySet()) {
            CustomBarriersConfig.Modifier def = cfg.modifiers.get(e.getKey());
            if (def == null || !def.enabled) {
                notes.add("Dropped " + BarrierManager.prettyName(e.getKey()) + " - not available on this server");
            } else if (!CustomBarrierService.modifierUnlocked(e.getKey(), def, player)) {
                notes.add("Dropped " + BarrierManager.prettyName(e.getKey()) + " - "
                        + CustomBarrierService.needSkillText(def.requiredSkills, def.requireMastery).toLowerCase());
            } else {
                // The level is clamped between 1 and the player's maximum: level 7 with a maximum
                // of 5 becomes 5, and level 0 becomes 1.
                kept.put(e.getKey(), Math.max(1, Math.min(
                        CustomBarrierService.maxLevelFor(def, player), e.getValue())));
            }
        }
        out.modifiers = kept;
        // Only one unique modifier per design — keep the first, drop the extras.
        String unique = null;
        // Iterates over a copy because extras are removed from the map inside the loop.
        for (String id : List.copyOf(out.modifiers.keySet())) {
            CustomBarriersConfig.Modifier def = cfg.modifiers.get(id);
            if (def != null && def.unique) {
                if (unique == null) unique = id;
                else {
                    out.modifiers.remove(id);
                    notes.add("Dropped " + BarrierManager.prettyName(id) + " only one unique modifier per design");
                }
            }
        }
        // Budget: load the design affordable — the most expensive modifiers go first, then integrity comes down.
        int budget = CustomBarrierService.totalPoints(player);
        // Cost is pointCost times level. Cost 3 at level 4 (12) is dropped before cost 5 at level
        // 2 (10). On a tie the earlier entry goes, because the comparison is strict.
        while (out.spentPoints(cfg) > budget && !out.modifiers.isEmpty()) {
            String worst = null;
            int worstCost = -1;
            for (Map.Entry<String, Integer> e : out.modifiers.entrySet()) {
                CustomBarriersConfig.Modifier def = cfg.modifiers.get(e.getKey());
                int cost = def == null ? 0 : def.pointCost * Math.max(1, e.getValue());
                if (cost > worstCost) {
                    worstCost = cost;
                    worst = e.getKey();
                }
            }
            // Stops once the remaining modifiers cost nothing here, leaving integrity to close the
            // gap.
            if (worst == null || worstCost <= 0) break;
            out.modifiers.remove(worst);
            notes.add("Dropped " + BarrierManager.prettyName(worst) + " : not enough points");
        }
        // Integrity drops one level at a time, with one note per step.
        while (out.spentPoints(cfg) > budget && out.integrityLevel > 0) {
            out.integrityLevel--;
            notes.add("Lowered Integrity to " + out.integrityLevel + " : not enough points");
        }
        out.modifierTargets.keySet().retainAll(out.modifiers.keySet());
        out.designed = true;
        CustomBarrierService.sanitize(out);
        // This note appears only when nothing was changed or replaced.
        if (notes.isEmpty()) notes.add("Copied exact design");
        return out;
    }

    private static @Nullable String firstUnlockedShape(class_3222 player) {
        for (Map.Entry<String, CustomBarriersConfig.Shape> e : CustomBarriersConfig.get().shapes.entrySet()) {
            CustomBarriersConfig.Shape s = e.getValue();
            // Shapes with no positive base health are skipped. The first unlocked shape in config
            // order wins.
            if (s == null || s.baseHealth <= 0) continue;
            if (CustomBarrierService.shapeUnlocked(s, player)) return e.getKey();
        }
        return null;
    }

    /** A human summary of a design, for chat links — {@code "Sphere r24, 2 modifiers"}. */
    static String describe(CustomPreset preset) {
        String shape = BarrierManager.prettyName(preset.shape);
        int mods = preset.modifiers == null ? 0 : preset.modifiers.size();
        // The radius is rounded with no decimals, so 23.6 shows as "r24". An empty shape name
        // shows as "barrier".
        return String.format("%s r%.0f, %d modifier%s", shape.isEmpty() ? "barrier" : shape, preset.radius, mods, mods == 1 ? "" : "s");
    }
}
