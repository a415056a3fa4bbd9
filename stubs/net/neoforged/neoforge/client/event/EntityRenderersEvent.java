// Stand-in for NeoForge's renderer registration events: block-entity renderers go to the client's renderer table.
package net.neoforged.neoforge.client.event;

import dev.architectury.registry.client.rendering.BlockEntityRendererRegistry;

import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_5614;
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
        // The Architectury stand-in holds the client's one block-entity renderer table, so both loaders fill it.
        public <T extends class_2586> void registerBlockEntityRenderer(class_2591<? extends T> type,
                                                                     class_5614<T> provider) {
            BlockEntityRendererRegistry.register(type, provider);
        }
    }
}
