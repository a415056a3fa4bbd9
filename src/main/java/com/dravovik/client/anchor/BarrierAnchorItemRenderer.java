package com.dravovik.client.anchor;

import com.dravovik.anchor.AnchorRegistry;
import com.dravovik.anchor.AnchorTier;
import com.dravovik.anchor.BarrierAnchorItem;

import net.minecraft.class_2960;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * GeckoLib item renderer for the barrier anchors: one shared model/animation, with the texture
 * picked from the item's tier (the admin anchor has its own). The auto-glowing layer draws the
 * item's emissive layer at full brightness.
 */
public final class BarrierAnchorItemRenderer extends GeoItemRenderer<BarrierAnchorItem> {

    public BarrierAnchorItemRenderer() {
        super(new Model());
        // The glowing layer is added once here, so every tier's item draws its emissive layer on
        // top of the base texture.
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    /** The model resolves everything from the item instance itself, so one instance serves all tiers. */
    private static final class Model extends GeoModel<BarrierAnchorItem> {

        /**
         * Model and animation are shared by every item; only the texture depends on the item.
         */
        private static final class_2960 MODEL = id("geo/block/barrier_anchor.geo.json");
        private static final class_2960 TEXTURE = id("textures/block/barrier_anchor.png");
        private static final class_2960 ADMIN_TEXTURE = id("textures/block/admin_barrier_anchor.png");
        private static final class_2960 ANIMATION = id("animations/block/barrier_anchor.animation.json");

        private static class_2960 id(String path) {
            return class_2960.method_60655("dravovik", path);
        }

        @Override
        public class_2960 getModelResource(BarrierAnchorItem item) {
            return MODEL;
        }

        @Override
        public class_2960 getTextureResource(BarrierAnchorItem item) {
            // The admin anchor is matched by identity before the tier lookup, so it always gets
            // its own texture whatever AnchorTier.of would give.
            if (item.method_7711() == AnchorRegistry.ADMIN_BARRIER_ANCHOR.get()) {
                return ADMIN_TEXTURE;
            }
            // Uses the same path rule as the placed block, so an item and its block show the same
            // texture for a tier.
            return BarrierAnchorModel.textureFor(AnchorTier.of(item.method_7711()));
        }

        @Override
        public class_2960 getAnimationResource(BarrierAnchorItem item) {
            return ANIMATION;
        }
    }
}
