/*
 * Carries a preset code string and a toBank flag, written as the length-bounded string followed by
 * one boolean and read back in the same order.
 */
package com.dravovik.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record ImportPresetPayload(String code, boolean toBank) implements class_8710 {
    /**
     * The same length bound is applied when the code string is written and when it is read.
     */
    public static final int MAX_CODE_LENGTH = 4096;

    public static final class_8710.class_9154<ImportPresetPayload> TYPE = new class_8710.class_9154<>(class_2960.method_60655("dravovik", "import_preset"));
    public static final class_9139<class_2540, ImportPresetPayload> STREAM_CODEC = class_9139.method_56437(
            (buf, payload) -> { buf.method_10788(payload.code, MAX_CODE_LENGTH); buf.method_52964(payload.toBank); },
            buf -> new ImportPresetPayload(buf.method_10800(MAX_CODE_LENGTH), buf.readBoolean()));

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
