/*
 * Carries one client-to-server preset-bank request as an action code plus index, slot, admin flag
 * and name. The codec writes and reads the five fields in record order, and the name is limited to
 * MAX_NAME characters on both sides.
 */
package com.dravovik.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * C2S: a preset-bank action.
 */
public record PresetBankActionPayload(int action, int index, int slot, boolean admin, String name) implements class_8710 {
    /**
     * Action codes 0 to 7 travel as a plain int; nothing here rejects other values.
     */
    public static final int ACTION_OPEN = 0;
    public static final int ACTION_STORE = 1;
    public static final int ACTION_LOAD = 2;
    public static final int ACTION_DELETE = 3;
    public static final int ACTION_RENAME = 4;
    public static final int ACTION_SWAP = 5;
    public static final int ACTION_SHARE = 6;
    public static final int ACTION_EXPORT = 7;
    /**
     * Shared write and read limit for name, so both sides accept the same maximum length.
     */
    public static final int MAX_NAME = 64;

    public static final class_8710.class_9154<PresetBankActionPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("dravovik", "preset_bank_action"));
    public static final class_9139<class_2540, PresetBankActionPayload> STREAM_CODEC =
            class_9139.method_56437((buf, p) -> {
                buf.method_10804(p.action);
                buf.method_10804(p.index);
                buf.method_10804(p.slot);
                buf.method_52964(p.admin);
                // name is written last, after the three ints and the boolean, which matches the
                // read order below.
                buf.method_10788(p.name, MAX_NAME);
            }, buf -> new PresetBankActionPayload(buf.method_10816(), buf.method_10816(),
                    buf.method_10816(), buf.readBoolean(), buf.method_10800(MAX_NAME)));

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // Returns the shared TYPE constant.
        return TYPE;
    }
}
