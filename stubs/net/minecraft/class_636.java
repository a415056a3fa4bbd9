// Stand-in for Minecraft's MultiPlayerGameMode (class_636): sends menu button clicks to the server player's open menu.
package net.minecraft;

import java.util.function.Supplier;

public class class_636 {
    // The server-side player this client plays as (one process: no network in between).
    private final Supplier<? extends class_1657> serverPlayer;

    public class_636(Supplier<? extends class_1657> serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public void method_2900(int containerId, int buttonId) {
        class_1657 player = serverPlayer.get();
        if (player == null) return;
        class_1703 menu = player.field_7512;
        if (menu != null && menu.field_7763 == containerId && menu.method_7604(player, buttonId)) {
            menu.method_7623();
        }
    }
}
