package com.dravovik.fabric;

import com.dravovik.anchor.BarrierAnchorBlockEntity;
import com.dravovik.client.anchor.BarrierAnchorRenderer;

import net.minecraft.class_5614;

/**
 * Fabric subclass of {@link BarrierAnchorRenderer} that overrides
 * {@link #method_3563} to always return {@code true}.
 */
public final class FabricAnchorRenderer extends BarrierAnchorRenderer {
    public FabricAnchorRenderer(class_5614.class_5615 ctx) { super(ctx); }

    /**
     * The block entity argument is never read, so every anchor gets the same answer.
     */
    @Override
    public boolean method_3563(BarrierAnchorBlockEntity blockEntity) {
        return true;
    }
}
