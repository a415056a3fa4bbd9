/*
 * Supplies the anchor item's GeckoLib hooks: a single animation cache made with the item, a render
 * provider that builds its BarrierAnchorItemRenderer only when first asked for, and an empty
 * controller registration.
 */
package com.dravovik.anchor;

import com.dravovik.client.anchor.BarrierAnchorItemRenderer;

import java.util.function.Consumer;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_756;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The anchor block's item, rendered through GeckoLib.
 */
public class BarrierAnchorItem extends class_1747 implements GeoItem {

    /**
     * Created once per item instance and handed back as-is by getAnimatableInstanceCache, so every
     * caller shares this one cache.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public BarrierAnchorItem(class_2248 block, class_1792.class_1793 properties) {
        super(block, properties);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private BarrierAnchorItemRenderer renderer;

            @Override
            public class_756 getGeoItemRenderer() {
                // The renderer is built on the first request and reused for every later call from
                // this provider.
                if (renderer == null) {
                    renderer = new BarrierAnchorItemRenderer();
                }
                return renderer;
            }
        });
    }

    /**
     * Registers nothing, so no animation controller runs for this item.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }
}
