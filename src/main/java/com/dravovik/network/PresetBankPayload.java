/*
 * Carries the preset bank from server to client as a capacity, an admin flag and three
 * independently sized lists of sources, names and presets. encode caps each list before writing,
 * and decode applies the same caps and string limits when reading. Presets use the shared
 * writePreset/readPreset format from OpenBarrierEditorPayload, so they track any change to that
 * format.
 */
package com.dravovik.network;

import com.dravovik.data.CustomPreset;

import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** S2C: the crafter's preset bank with its capacity, sources, names and presets. */
public record PresetBankPayload(int capacity, boolean admin, List<String> sources, List<String> names,
                                List<CustomPreset> presets) implements class_8710 {
    public static final class_8710.class_9154<PresetBankPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("dravovik", "preset_bank"));
    public static final class_9139<class_2540, PresetBankPayload> STREAM_CODEC =
            class_9139.method_56437(PresetBankPayload::encode, PresetBankPayload::decode);

    /**
     * Field order and the caps (32 sources, 64 names, 64 presets) must match decode. The three
     * lists are sent with separate counts, and nothing here ties their lengths to capacity or to
     * each other.
     */
    private static void encode(class_2540 buf, PresetBankPayload p) {
        // Capacity and the admin flag precede the lists, and decode reads them first.
        buf.method_10804(p.capacity);
        buf.method_52964(p.admin);
        int sn = Math.min(32, p.sources.size());
        buf.method_10804(sn);
        // Each source is limited to 128 characters.
        for (String s : p.sources.subList(0, sn)) buf.method_10788(s, 128);
        int nn = Math.min(64, p.names.size());
        buf.method_10804(nn);
        // Each name is limited to 64 characters.
        for (String s : p.names.subList(0, nn)) buf.method_10788(s, 64);
        int pn = Math.min(64, p.presets.size());
        buf.method_10804(pn);
        // Only the first 64 presets are sent, matching decode's cap.
        for (CustomPreset preset : p.presets.subList(0, pn)) OpenBarrierEditorPayload.writePreset(buf, preset);
    }

    /**
     * Reads the same sequence as encode, re-applying the 32/64/64 caps to the incoming counts.
     */
    private static PresetBankPayload decode(class_2540 buf) {
        int capacity = buf.method_10816();
        boolean admin = buf.readBoolean();
        int sn = Math.min(32, buf.method_10816());
        List<String> sources = new java.util.ArrayList<>(sn);
        for (int i = 0; i < sn; i++) sources.add(buf.method_10800(128));
        int nn = Math.min(64, buf.method_10816());
        List<String> names = new java.util.ArrayList<>(nn);
        for (int i = 0; i < nn; i++) names.add(buf.method_10800(64));
        int pn = Math.min(64, buf.method_10816());
        List<CustomPreset> presets = new java.util.ArrayList<>(pn);
        for (int i = 0; i < pn; i++) presets.add(OpenBarrierEditorPayload.readPreset(buf));
        return new PresetBankPayload(capacity, admin, sources, names, presets);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // Returns the shared TYPE constant.
        return TYPE;
    }
}
