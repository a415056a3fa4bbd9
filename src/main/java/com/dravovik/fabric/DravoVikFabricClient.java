/*
 * Sets up the client side: the anchor renderer factory, the float animation, clearing cached
 * barrier state on quit, receivers for every clientbound payload, barrier glass rendering after
 * the translucent pass and client commands. Each receiver queues its handler through execute on
 * class_310.method_1551() and passes it only the payload, unlike the server side, which also
 * passes the player.
 */
package com.dravovik.fabric;

import com.mojang.brigadier.CommandDispatcher;
import com.dravovik.client.BarrierClientCommands;
import com.dravovik.client.BarrierFloatAnimation;
import com.dravovik.client.BarrierGlassRenderer;
import com.dravovik.client.ClientBarrierCache;
import com.dravovik.client.ClientVeilMates;
import com.dravovik.client.anchor.AnchorClientEvents;
import com.dravovik.platform.Payloads;

import dev.architectury.event.events.client.ClientPlayerEvent;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_2168;
import net.minecraft.class_310;
import net.minecraft.class_8710;

public final class DravoVikFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        AnchorClientEvents.register(FabricAnchorRenderer::new);
        BarrierFloatAnimation.register();

        // Leaving a world drops the barriers and veil mates the last server sent.
        ClientPlayerEvent.CLIENT_PLAYER_QUIT.register(player -> {
            ClientBarrierCache.clear();
            ClientVeilMates.clear();
        });

        // These receive the payload types whose codecs DravoVikFabric registered, so both
        // lists have to come from the same Payloads.clientbound().
        for (Payloads.ToClient<?> spec : Payloads.clientbound()) {
            registerClientbound(spec);
        }

        // Runs on every world render after translucent geometry, handing BarrierGlassRenderer the
        // frame's matrix stack, camera, frustum and the tick counter value read with false.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(context ->
                BarrierGlassRenderer.onRenderLevel(
                        context.matrixStack(),
                        context.camera(),
                        context.tickCounter().method_60637(false),
                        context.frustum()));

        // The dispatcher goes through cast because BarrierClientCommands expects a class_2168
        // source type, while Fabric's client command callback supplies a dispatcher typed for its
        // own client command source.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) ->
                BarrierClientCommands.register(cast(dispatcher)));
    }

    /** Hops through Object to reinterpret the client command dispatcher with a class_2168 source type. */
    @SuppressWarnings("unchecked")
    private static CommandDispatcher<class_2168> cast(Object dispatcher) {
        // Generics are erased, so this cast itself never fails; a mismatched source type would
        // only show up once a command actually runs.
        return (CommandDispatcher<class_2168>) dispatcher;
    }

    private static <T extends class_8710> void registerClientbound(Payloads.ToClient<T> spec) {
        ClientPlayNetworking.registerGlobalReceiver(spec.type(),
                (payload, context) -> class_310.method_1551().execute(() -> spec.handler().accept(payload)));
    }
}
