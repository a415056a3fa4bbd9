package com.dravovik.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dravovik.anchor.AnchorRegistry;
import com.dravovik.anchor.BarrierAnchorMenu;
import com.dravovik.client.BarrierClientCommands;
import com.dravovik.client.ClientBarrierCache;
import com.dravovik.client.ClientVeilMates;
import com.dravovik.client.BarrierFloatAnimation;
import com.dravovik.client.BarrierGlassRenderer;
import com.dravovik.client.anchor.BarrierAnchorScreen;

import dev.architectury.event.events.client.ClientPlayerEvent;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge client-only bootstrap.
 *
 * <p>Registers, on the mod event bus:
 * <ul>
 *   <li>{@link RegisterMenuScreensEvent} — bind {@link BarrierAnchorMenu} to {@link BarrierAnchorScreen}
 *   <li>{@link EntityRenderersEvent.RegisterRenderers} — install {@link NeoForgeAnchorRenderer} as the anchor's BER
 * </ul>
 * And on the NeoForge game bus, forwards the stage-filtered render event into the
 * shared {@link BarrierGlassRenderer} (bubble translucency), applies the rider lean
 * to rendered players, registers the float animation, and registers the client
 * commands through {@link RegisterClientCommandsEvent}.
 */
@OnlyIn(Dist.CLIENT)
public final class NeoForgeClient {

    private NeoForgeClient() {
    }

    /**
     * Splits registration across the two buses: screen and block-entity-renderer binding go on the
     * mod bus, while rendering, the rider lean and commands go on the NeoForge game bus. This is
     * called only when the platform reports a client.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterMenuScreensEvent event) ->
                event.register(AnchorRegistry.BARRIER_ANCHOR_MENU.get(),
                        BarrierAnchorScreen::new));

        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerBlockEntityRenderer(
                        AnchorRegistry.BARRIER_ANCHOR_BLOCK_ENTITY.get(),
                        NeoForgeAnchorRenderer::new));

        // Bubble-glass render: after translucent blocks, so the glass blends on top
        // of the world.
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            // Every other stage returns here, so the glass is drawn once per frame instead of once
            // per stage.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
            BarrierGlassRenderer.onRenderLevel(event.getPoseStack(), event.getCamera(),
                    event.getPartialTick().getGameTimeDeltaPartialTick(false),
                    event.getFrustum());
        });

        // The float animation's per-frame clock.
        BarrierFloatAnimation.register();

        // Leaving a world drops the barriers and veil mates the last server sent.
        ClientPlayerEvent.CLIENT_PLAYER_QUIT.register(player -> {
            ClientBarrierCache.clear();
            ClientVeilMates.clear();
        });

        // Float→seal lean applied to a rendered player's pose.
        NeoForge.EVENT_BUS.addListener((RenderLivingEvent.Pre<?, ?> event) -> {
            // Only players get the lean; every other living entity renders unchanged.
            if (!(event.getEntity() instanceof Player rider)) return;
            float[] lean = BarrierGlassRenderer.riderLean(rider.getId());
            // A null lean means this rider has nothing to apply, so the pose is left untouched.
            if (lean == null) return;
            PoseStack pose = event.getPoseStack();
            // The pitch is multiplied in first, so vertices are rolled by lean[0] before being
            // pitched by the negated lean[1]. Rotations don't commute, so swapping these calls
            // changes the pose.
            pose.mulPose(Axis.XP.rotationDegrees(-lean[1]));
            pose.mulPose(Axis.ZP.rotationDegrees(lean[0]));
        });

        // Client commands.
        NeoForge.EVENT_BUS.addListener(
                (RegisterClientCommandsEvent event) ->
                        BarrierClientCommands.register(event.getDispatcher()));
    }
}
