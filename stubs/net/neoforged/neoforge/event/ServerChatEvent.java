// Stand-in for NeoForge's server chat event: a player's chat line; cancelling it drops the line.
package net.neoforged.neoforge.event;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ServerChatEvent extends Event implements ICancellableEvent {
    private final class_3222 player;
    private final class_2561 message;

    public ServerChatEvent(class_3222 player, class_2561 message) {
        this.player = player;
        this.message = message;
    }

    public class_3222 getPlayer() {
        return player;
    }

    public class_2561 getMessage() {
        return message;
    }
}
