package com.dravovik.neoforge;

import com.dravovik.anchor.BarrierAnchorBlockEntity;
import com.dravovik.client.anchor.BarrierAnchorRenderer;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/**
 * NeoForge subclass of {@link BarrierAnchorRenderer} that overrides
 * {@link #shouldRenderOffScreen} to always return {@code true}.
 */
public final class NeoForgeAnchorRenderer extends BarrierAnchorRenderer {
    public NeoForgeAnchorRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * The block entity argument is never read, so every anchor gets the same answer.
     */
    @Override
    public boolean shouldRenderOffScreen(BarrierAnchorBlockEntity blockEntity) {
        return true;
    }
}
