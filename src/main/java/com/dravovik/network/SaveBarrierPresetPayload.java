/*
 * Sends a slot number, an admin flag and one design from client to server. The preset is written
 * and read with OpenBarrierEditorPayload's shared preset methods, so its layout and caps come from
 * there.
 */
package com.dravovik.network;

import com.dravovik.data.CustomPreset;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * C2S: store the given design into a bank slot.
 */
public record SaveBarrierPresetPayload(int slot, boolean admin, CustomPreset preset) implements class_8710 {
    public static final class_8710.class_9154<SaveBarrierPresetPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("dravovik", "save_barrier_preset"));
    public static final class_9139<class_2540, SaveBarrierPresetPayload> STREAM_CODEC =
            class_9139.method_56437(SaveBarrierPresetPayload::encode, SaveBarrierPresetPayload::decode);

    private static void encode(class_2540 buf, SaveBarrierPresetPayload p) {
        // The slot and admin flag come before the preset and must be read in this order.
        buf.method_10804(p.slot);
        buf.method_52964(p.admin);
        OpenBarrierEditorPayload.writePreset(buf, p.preset);
    }

    private static SaveBarrierPresetPayload decode(class_2540 buf) {
        int slot = buf.method_10816();
        boolean admin = buf.readBoolean();
        // The preset is read last, after the slot and flag, through the shared decoder with its
        // caps.
        return new SaveBarrierPresetPayload(slot, admin, OpenBarrierEditorPayload.readPreset(buf));
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // Returns the shared TYPE constant.
        return TYPE;
    }
}
