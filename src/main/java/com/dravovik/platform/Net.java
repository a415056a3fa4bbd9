package com.dravovik.platform;

import net.minecraft.class_3222;
import net.minecraft.class_8710;

/**
 * Loader-neutral packet sending. Each loader installs a {@link Sender} via {@link #set(Sender)}
 * that knows how to push a payload; payload records stay common code.
 */
public final class Net {
    private Net() {}

    public interface Sender {
        /** Send to one player (server side). */
        void toPlayer(class_3222 player, class_8710 payload);
        /** Send to the server (client side). */
        void toServer(class_8710 payload);
    }

    /**
     * volatile, so a sender installed on one thread is seen by threads sending later without
     * locking.
     */
    private static volatile Sender sender;

    public static void set(Sender s) { sender = s; }

    /** Server → one player. Does nothing if no sender is registered or the player or payload is null. */
    public static void toPlayer(class_3222 player, class_8710 payload) {
        // The field is read once, so a concurrent set() cannot swap it between the null check and
        // the call.
        Sender s = sender;
        if (s != null && player != null && payload != null) s.toPlayer(player, payload);
    }

    /** Client → server. Does nothing if no sender is registered yet or the payload is null. */
    public static void toServer(class_8710 payload) {
        // Same single read as toPlayer.
        Sender s = sender;
        if (s != null && payload != null) s.toServer(payload);
    }
}
