/*
 * Encodes a shared-preset preview as a sharer name, three point and slot counters, a share code,
 * one preset in the shared format and a list of notes. encode and decode use the same field order
 * and string limits, and decode keeps at most 32 notes.
 */
package com.dravovik.network;

import com.dravovik.data.CustomPreset;

import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Preview of a shared preset: the sharer, spent/total points, bank slots, the share code,
 * the design itself and notes.
 */
public record PresetPreviewPayload(String sharer, int spentPoints, int totalPoints, int bankSlots,
                                   String code, CustomPreset preset,
                                   List<String> notes) implements class_8710 {
    public static final class_8710.class_9154<PresetPreviewPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("dravovik", "preset_preview"));
    public static final class_9139<class_2540, PresetPreviewPayload> STREAM_CODEC =
            class_9139.method_56437(PresetPreviewPayload::encode, PresetPreviewPayload::decode);

    private static void encode(class_2540 buf, PresetPreviewPayload p) {
        // The sharer is limited to 64 characters.
        buf.method_10788(p.sharer, 64);
        buf.method_10804(p.spentPoints);
        buf.method_10804(p.totalPoints);
        buf.method_10804(p.bankSlots);
        // The share code allows up to 4096 characters.
        buf.method_10788(p.code, 4096);
        // The preset uses OpenBarrierEditorPayload's shared format.
        OpenBarrierEditorPayload.writePreset(buf, p.preset);
        buf.method_10804(p.notes.size());
        // Each note is limited to 200 characters.
        for (String n : p.notes) buf.method_10788(n, 200);
    }

    private static PresetPreviewPayload decode(class_2540 buf) {
        String sharer = buf.method_10800(64);
        int spent = buf.method_10816();
        int total = buf.method_10816();
        int slots = buf.method_10816();
        String code = buf.method_10800(4096);
        CustomPreset preset = OpenBarrierEditorPayload.readPreset(buf);
        // At most 32 notes are read.
        int nn = Math.min(32, buf.method_10816());
        List<String> notes = new java.util.ArrayList<>(nn);
        for (int i = 0; i < nn; i++) notes.add(buf.method_10800(200));
        return new PresetPreviewPayload(sharer, spent, total, slots, code, preset, notes);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // Returns the shared TYPE constant.
        return TYPE;
    }
}
