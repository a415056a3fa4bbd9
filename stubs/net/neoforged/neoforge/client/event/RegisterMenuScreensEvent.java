// Stand-in for NeoForge's menu screen registration event: binds a menu type to the screen the client opens for it.
package net.neoforged.neoforge.client.event;

import dev.architectury.registry.menu.MenuRegistry;

import net.minecraft.class_1703;
import net.minecraft.class_3917;
import net.minecraft.class_437;
import net.neoforged.bus.api.Event;

public class RegisterMenuScreensEvent extends Event {
    // The Architectury stand-in holds the client's one menu-to-screen table, so both loaders fill it.
    public <M extends class_1703, U extends class_437> void register(class_3917<? extends M> menuType,
                                                                    MenuRegistry.ScreenFactory<M, U> constructor) {
        MenuRegistry.registerScreenFactory(menuType, constructor);
    }
}
