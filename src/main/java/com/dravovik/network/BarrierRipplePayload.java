/*
 * Sends a ripple effect for one barrier, identified by its integer id, with its origin point,
 * duration in seconds and speed.
 */
package com.dravovik.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record BarrierRipplePayload(int barrierId, double x, double y, double z, float durationSeconds, float speed) implements class_8710 {
    public static final class_8710.class_9154<BarrierRipplePayload> TYPE = new class_8710.class_9154<>(class_2960.method_60655("dravovik", "barrier_ripple"));

    /**
     * The id is written as a VarInt, the three coordinates as doubles and the two timing values as
     * floats; the reader lambda must consume them in this exact order.
     */
    public static final class_9139<class_2540, BarrierRipplePayload> STREAM_CODEC = class_9139.method_56437(
        (buf, payload) -> {
            buf.method_10804(payload.barrierId());
            buf.method_52940(payload.x());
            buf.method_52940(payload.y());
            buf.method_52940(payload.z());
            buf.method_52941(payload.durationSeconds());
            buf.method_52941(payload.speed());
        },
        buf -> new BarrierRipplePayload(
            buf.method_10816(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readFloat(),
            buf.readFloat()
        )
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
