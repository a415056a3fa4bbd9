/*
 * Sends a slot number, an admin flag and a broadcast flag from client to server. The codec writes
 * and reads the three fields in record order.
 */
package com.dravovik.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * C2S: share the design in {@code slot}; {@code broadcast} marks it as a broadcast share.
 */
public record SharePresetPayload(int slot, boolean admin, boolean broadcast) implements class_8710 {

    public static final class_8710.class_9154<SharePresetPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("dravovik", "share_preset"));

    public static final class_9139<class_2540, SharePresetPayload> STREAM_CODEC = class_9139.method_56437(
            (buf, p) -> {
                // The int slot is followed by the two booleans, which must stay in this order for
                // the reader below.
                buf.method_10804(p.slot);
                buf.method_52964(p.admin);
                buf.method_52964(p.broadcast);
            },
            buf -> new SharePresetPayload(buf.method_10816(), buf.readBoolean(), buf.readBoolean()));

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // Returns the shared TYPE constant.
        return TYPE;
    }
}
