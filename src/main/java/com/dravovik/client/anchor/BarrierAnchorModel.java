package com.dravovik.client.anchor;

import com.dravovik.anchor.AnchorTier;
import com.dravovik.anchor.BarrierAnchorBlockEntity;

import net.minecraft.class_2960;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/**
 * The anchor's animated model. Only the texture varies per instance (by anchor tier, admin
 * anchor included), so it overrides {@code getTextureResource} and lets the defaulted block model
 * resolve the model and animation files from the anchor id.
 */
public final class BarrierAnchorModel extends DefaultedBlockGeoModel<BarrierAnchorBlockEntity> {

    private static final class_2960 MODEL_KEY =
            class_2960.method_60655("dravovik", "barrier_anchor");
    private static final class_2960 ADMIN_TEXTURE =
            class_2960.method_60655("dravovik", "textures/block/admin_barrier_anchor.png");

    public BarrierAnchorModel() {
        // DefaultedBlockGeoModel builds the geo and animation paths from this key, so it must
        // match the barrier_anchor asset names.
        super(MODEL_KEY);
    }

    @Override
    public class_2960 getTextureResource(BarrierAnchorBlockEntity anchor) {
        // Admin anchors are checked before the tier, which never decides their texture.
        if (anchor.isAdminAnchor()) {
            return ADMIN_TEXTURE;
        }
        return textureFor(AnchorTier.of(anchor.method_11010()));
    }

    /**
     * For a tier whose path() is "x", this gives "dravovik:textures/block/x.png".
     */
    public static class_2960 textureFor(AnchorTier tier) {
        return class_2960.method_60655("dravovik", "textures/block/" + tier.path() + ".png");
    }
}
