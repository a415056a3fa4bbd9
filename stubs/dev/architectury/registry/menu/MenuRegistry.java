// Stand-in for Architectury's MenuRegistry: menu types with opening data, opening them, and their client screens.
package dev.architectury.registry.menu;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3917;
import net.minecraft.class_437;

/**
 * Opens extended menus within one process. The server menu is built and set as the player's open
 * menu, then a client menu is built from the provider's opening data and the registered screen is
 * shown.
 */
public final class MenuRegistry {
    private static final Map<class_3917<?>, ScreenFactory<?, ?>> SCREENS = new HashMap<>();
    private static int nextContainerId;

    private MenuRegistry() {
    }

    public static <T extends class_1703> class_3917<T> ofExtended(ExtendedMenuTypeFactory<T> factory) {
        return new ExtendedMenuType<>(factory);
    }

    public static <H extends class_1703, S extends class_437> void registerScreenFactory(class_3917<? extends H> type, ScreenFactory<H, S> factory) {
        SCREENS.put(type, factory);
    }

    /**
     * The server menu becomes the player's open menu; the client, in the same process, builds its own
     * menu from the opening data and shows the registered screen.
     */
    public static void openExtendedMenu(class_3222 player, ExtendedMenuProvider provider) {
        int id = nextContainerId = nextContainerId % 100 + 1;
        class_1703 menu = provider.method_5465(id, player.method_31548(), player);
        if (menu == null) return;
        player.field_7512 = menu;
        if (!(menu.method_17358() instanceof ExtendedMenuType<?> type)) return;
        // Unlike Architectury, which sends the opening data to the client in a packet, this stub
        // hands the buffer straight to the client-side factory and opens the screen in the same
        // call.
        class_310 client = class_310.method_1551();
        if (client == null) return;
        class_1661 inventory = client.field_1724 != null ? client.field_1724.method_31548() : player.method_31548();
        class_2540 buf = new class_2540();
        provider.saveExtraData(buf);
        class_1703 clientMenu = type.factory.create(id, inventory, buf);
        menu.setRemoteMenu(clientMenu);
        ScreenFactory<class_1703, ?> screens = screenFactory(type);
        if (screens != null) client.method_1507(screens.create(clientMenu, inventory, provider.method_5476()));
    }

    @SuppressWarnings("unchecked")
    private static ScreenFactory<class_1703, ?> screenFactory(class_3917<?> type) {
        return (ScreenFactory<class_1703, ?>) SCREENS.get(type);
    }

    @FunctionalInterface
    public interface ExtendedMenuTypeFactory<T extends class_1703> {
        T create(int id, class_1661 inventory, class_2540 buf);
    }

    @FunctionalInterface
    public interface ScreenFactory<H extends class_1703, S extends class_437> {
        S create(H menu, class_1661 inventory, class_2561 title);
    }

    private static final class ExtendedMenuType<T extends class_1703> extends class_3917<T> {
        private final ExtendedMenuTypeFactory<T> factory;

        ExtendedMenuType(ExtendedMenuTypeFactory<T> factory) {
            this.factory = factory;
        }
    }
}
