// Stand-in for Minecraft's server game packet listener (class_3244): a player's connection; chat goes through it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import net.minecraft.server.MinecraftServer;

public class class_3244 {
    /** Chat filters, run first in broadcastChatMessage (where the chat mixin injects); true cancels. */
    public static final List<BiPredicate<class_3222, class_7471>> CHAT_HOOKS = new ArrayList<>();

    private final MinecraftServer server;
    /** player */
    public class_3222 field_14140;
    /** Packets sent to this player, oldest first (the stand-in's packets share no type). */
    public final List<Object> sentPackets = new ArrayList<>();

    public class_3244(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.field_14140 = player;
    }

    /** send */
    public void method_14364(Object packet) {
        sentPackets.add(packet);
    }

    /** The player says something in chat: every player sees "<name> text" unless a hook cancels. */
    public void broadcastChatMessage(class_7471 message) {
        for (BiPredicate<class_3222, class_7471> hook : List.copyOf(CHAT_HOOKS)) {
            if (hook.test(field_14140, message)) {
                return;
            }
        }
        class_2561 line = class_2561.method_43470("<" + field_14140.method_5477().getString() + "> "
                + message.method_46291().getString());
        for (class_3222 p : server.method_3760().method_14571()) {
            p.method_43496(line);
        }
    }
}
