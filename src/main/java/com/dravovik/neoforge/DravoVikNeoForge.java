/*
 * Boots the mod on NeoForge by installing the platform and network bridges and hooking common
 * setup and payload registration on the mod bus. It then adds client-only wiring when the platform
 * reports a client, registers the game-bus listeners and runs the shared init. Common payload
 * specs are registered with handlers that switch to the main thread before calling the shared
 * handler.
 */
package com.dravovik.neoforge;

import com.dravovik.DravoVik;
import com.dravovik.platform.Net;
import com.dravovik.platform.Payloads;
import com.dravovik.platform.Platforms;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@Mod("dravovik")
public final class DravoVikNeoForge {

    public DravoVikNeoForge(IEventBus modBus) {
        // This must come first, because the client check below and the client-bound payload
        // handlers both read Platforms.get().
        Platforms.set(new NeoForgePlatform());
        installNetwork();
        modBus.addListener(this::onCommonSetup);
        modBus.addListener(this::onRegisterPayloads);
        if (Platforms.get().isClient()) {
            NeoForgeClient.register(modBus);
        }
        NeoForgeEvents.register();
        DravoVik.init();
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers config loading onto the main thread instead of running it on the
        // parallel setup workers.
        event.enqueueWork(DravoVik::loadConfigs);
    }

    /** Route the common {@link Net} through NeoForge's payload system. */
    private void installNetwork() {
        Net.set(new Net.Sender() {
            @Override
            public void toPlayer(ServerPlayer player, CustomPacketPayload payload) {
                PacketDistributor.sendToPlayer(player, payload);
            }

            @Override
            public void toServer(CustomPacketPayload payload) {
                PacketDistributor.sendToServer(payload);
            }
        });
    }

    private void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // Server-bound and client-bound payloads share this one registrar and its version string.
        PayloadRegistrar reg = event.registrar("1");
        for (Payloads.ToServer<?> spec : Payloads.serverbound()) {
            register(reg, spec);
        }
        for (Payloads.ToClient<?> spec : Payloads.clientbound()) {
            register(reg, spec);
        }
    }

    private static <T extends CustomPacketPayload> void register(PayloadRegistrar reg, Payloads.ToServer<T> spec) {
        reg.playToServer(spec.type(), spec.codec(), (payload, ctx) -> ctx.enqueueWork(() -> {
            // A server-bound packet reaches the handler only when the sender context holds a
            // ServerPlayer; otherwise it is dropped silently.
            if (ctx.player() instanceof ServerPlayer sp) {
                spec.handler().accept(sp, payload);
            }
        }));
    }

    private static <T extends CustomPacketPayload> void register(PayloadRegistrar reg, Payloads.ToClient<T> spec) {
        reg.playToClient(spec.type(), spec.codec(), (payload, ctx) -> ctx.enqueueWork(() -> {
            // Client-bound handlers run only where the platform reports a client.
            if (Platforms.get().isClient()) {
                spec.handler().accept(payload);
            }
        }));
    }
}
