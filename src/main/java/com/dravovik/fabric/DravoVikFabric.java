/*
 * Wires the mod into Fabric at startup: it installs the platform and network sender, registers
 * every payload type from Payloads, hooks game events, runs the shared init, adds the fuji compat
 * when present and loads configs last. Platforms.set runs first because later code such as
 * FabricClientNet.toServer reads Platforms.get(). Serverbound payloads get both a codec and a
 * receiver here. Clientbound ones get only a codec, and DravoVikFabricClient registers their
 * receivers from the same list.
 */
package com.dravovik.fabric;

import com.dravovik.DravoVik;
import com.dravovik.fabric.compat.FujiCompat;
import com.dravovik.platform.Net;
import com.dravovik.platform.Payloads;
import com.dravovik.platform.Platforms;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class DravoVikFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        Platforms.set(new FabricPlatform());
        installNetwork();
        registerPayloads();

        FabricEvents.register();

        DravoVik.init();

        if (FabricLoader.getInstance().isModLoaded("fuji")) {
            FujiCompat.register();
        }

        DravoVik.loadConfigs();
    }

    private void installNetwork() {
        Net.set(new Net.Sender() {
            @Override public void toPlayer(class_3222 player, class_8710 payload) {
                // Skips the send when the player's connection cannot accept this payload type, so
                // a client without the matching receiver gets nothing instead of an unknown
                // packet.
                if (ServerPlayNetworking.canSend(player, payload.method_56479())) {
                    ServerPlayNetworking.send(player, payload);
                }
            }
            @Override public void toServer(class_8710 payload) {
                // Defer to FabricClientNet so loading this class on a dedicated
                // server never references the client-only ClientPlayNetworking class.
                FabricClientNet.toServer(payload);
            }
        });
    }

    private void registerPayloads() {
        for (Payloads.ToServer<?> spec : Payloads.serverbound()) {
            registerServerbound(spec);
        }
        for (Payloads.ToClient<?> spec : Payloads.clientbound()) {
            registerClientboundCodec(spec);
        }
    }

    /**
     * The type parameter ties spec.type(), spec.codec() and spec.handler() to one payload class,
     * which the wildcard loop variable alone could not do.
     */
    private static <T extends class_8710> void registerServerbound(Payloads.ToServer<T> spec) {
        PayloadTypeRegistry.playC2S().register(spec.type(), spec.codec());
        // The handler is queued on the server via execute, so it runs there rather than inside the
        // networking callback, and it gets the sending player along with the payload.
        ServerPlayNetworking.registerGlobalReceiver(spec.type(),
                (payload, context) -> context.server().execute(() -> spec.handler().accept(context.player(), payload)));
    }

    /**
     * Only the codec is registered here. The clientbound receivers are registered in
     * DravoVikFabricClient for the same Payloads.clientbound() list.
     */
    private static <T extends class_8710> void registerClientboundCodec(Payloads.ToClient<T> spec) {
        PayloadTypeRegistry.playS2C().register(spec.type(), spec.codec());
    }
}
