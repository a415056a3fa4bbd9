package com.dravovik.client.anchor;

import com.dravovik.anchor.AnchorRegistry;
import com.dravovik.anchor.BarrierAnchorBlockEntity;

import dev.architectury.registry.client.rendering.BlockEntityRendererRegistry;
import dev.architectury.registry.menu.MenuRegistry;

import net.minecraft.class_5614;

public final class AnchorClientEvents {
    private AnchorClientEvents() {
    }

    /**
     * Wires the anchor's client side: the screen for the anchor menu and the given GeckoLib
     * block-entity renderer.
     */
    public static void register(class_5614<BarrierAnchorBlockEntity> anchorRenderer) {
        // The two .get() calls need the anchor menu and block entity already registered, so call
        // this only after registration has run.
        MenuRegistry.registerScreenFactory(AnchorRegistry.BARRIER_ANCHOR_MENU.get(),
                (menu, inventory, title) -> new BarrierAnchorScreen(menu, inventory, title));
        BlockEntityRendererRegistry.register(AnchorRegistry.BARRIER_ANCHOR_BLOCK_ENTITY.get(),
                anchorRenderer);
    }
}
