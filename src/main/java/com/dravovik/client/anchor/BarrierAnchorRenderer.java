package com.dravovik.client.anchor;

import com.dravovik.anchor.BarrierAnchorBlockEntity;

import net.minecraft.class_5614;

import software.bernie.geckolib.renderer.GeoBlockRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * GeckoLib block-entity renderer for the barrier anchor. The auto-glowing layer draws the
 * anchor's emissive layer at full brightness.
 */
public class BarrierAnchorRenderer extends GeoBlockRenderer<BarrierAnchorBlockEntity> {

    /**
     * The context is unused; each renderer builds its own model and adds one glowing layer.
     */
    public BarrierAnchorRenderer(class_5614.class_5615 context) {
        super(new BarrierAnchorModel());
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }
}
