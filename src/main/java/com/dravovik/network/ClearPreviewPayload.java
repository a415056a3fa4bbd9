/*
 * Tells a client to clear its barrier preview, using a payload with no fields. One shared instance
 * stands for every message, and the codec writes no bytes, so the packet's id alone carries the
 * meaning.
 */
package com.dravovik.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Server → client: clear the barrier preview. Carries no data. */
public record ClearPreviewPayload() implements class_8710 {

    public static final ClearPreviewPayload INSTANCE = new ClearPreviewPayload();

    public static final class_8710.class_9154<ClearPreviewPayload> TYPE =
        new class_8710.class_9154<>(class_2960.method_60655("dravovik", "clear_preview"));

    /**
     * Encoding ignores its arguments, and decoding reads nothing and returns INSTANCE.
     */
    public static final class_9139<class_2540, ClearPreviewPayload> STREAM_CODEC =
        class_9139.method_56437((b, p) -> {}, buf -> ClearPreviewPayload.INSTANCE);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
