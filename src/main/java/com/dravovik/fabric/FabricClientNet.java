package com.dravovik.fabric;

import com.dravovik.platform.Platforms;

/**
 * Client-side serverbound sender. Holds the {@code ClientPlayNetworking} reference
 * in a nested {@link Sender} class so that callers loaded on a dedicated server do
 * not trigger resolution of the client-only API.
 */
final class FabricClientNet {
    private FabricClientNet() {}

    static void toServer(net.minecraft.class_8710 payload) {
        // On a dedicated server this returns before Sender is touched, so the client networking
        // class is never resolved.
        if (!Platforms.get().isClient()) return;
        Sender.send(payload);
    }

    /** Only reached past the {@code isClient()} gate; safe to reference {@code ClientPlayNetworking} here. */
    private static final class Sender {
        static void send(net.minecraft.class_8710 payload) {
            // If the server cannot receive this payload type, nothing is sent and no error is
            // raised.
            if (net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.canSend(payload.method_56479())) {
                net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(payload);
            }
        }
    }
}
