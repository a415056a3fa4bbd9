package com.dravovik.events;

import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.util.BarrierPerf;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Grants flight to players inside a Black Hole barrier and takes it away
 * again once they leave.
 *
 * <p>Only flight this handler granted is revoked: restoreAll on reset/stop,
 * onLoggingOut on disconnect, and the periodic check when a player leaves a
 * field. Creative and spectator players are never touched on revoke.
 */
public final class BlackHoleFlightHandler {

    private BlackHoleFlightHandler() {}

    /** How often, in ticks, players are checked against Black Hole barriers. */
    private static final int CHECK_TICKS = 10;

    private static int tickCounter;

    /**
     * Only players this handler switched flight on for. A player who could already fly is never
     * added, so their flight is never revoked.
     */
    private static final Set<UUID> GRANTED = new HashSet<>();

    public static void reset() {
        GRANTED.clear();
    }

    /** Reset must never leave someone flying. Iterates a copy of the set. */
    public static void restoreAll(MinecraftServer server) {
        for (UUID id : new HashSet<>(GRANTED)) {
            class_3222 player = server.method_3760().method_14602(id);
            // Offline players are just dropped from the set.
            if (player != null) revoke(player);
        }
        GRANTED.clear();
    }

    public static void onLoggingOut(class_3222 player) {
        // Players who never got flight from here are left untouched on logout.
        if (GRANTED.remove(player.method_5667())) revoke(player);
    }

    public static void onServerTick(MinecraftServer server) {
        long perfT0 = BarrierPerf.begin();
        try {
        perfTimedTick(server);
        } finally { BarrierPerf.end("blackhole", perfT0); }
    }

    private static void perfTimedTick(MinecraftServer server) {
        // Flight changes lag by up to CHECK_TICKS ticks after entering or leaving.
        if (++tickCounter % CHECK_TICKS != 0) return;

        for (class_3222 player : server.method_3760().method_14571()) {
            boolean inside = insideBlackHole(player);
            boolean granted = GRANTED.contains(player.method_5667());

            if (inside && !granted) {
                /* Already allowed to fly: nothing to grant. */
                if (player.method_31549().field_7478) continue;
                player.method_31549().field_7478 = true;
                player.method_7355();
                GRANTED.add(player.method_5667());
            } else if (!inside && granted) {
                // The entry is dropped even when revoke() skips a creative or spectator player.
                revoke(player);
                GRANTED.remove(player.method_5667());
            }
        }
    }

    private static void revoke(class_3222 player) {
        /* Creative and spectator players keep their own flight. */
        if (player.method_7337() || player.method_7325()) return;

        player.method_31549().field_7478 = false;
        player.method_31549().field_7479 = false;
        player.method_7355();
    }

    private static boolean insideBlackHole(class_3222 player) {
        if (!(player.method_37908() instanceof class_3218 level)) {
            return false;
        }

        for (Barrier barrier : BarrierManager.at(level,
                player.method_19538())) {
            // A fading Black Hole no longer counts, so flight is taken away while it fades.
            if (BarrierManager.isFading(barrier) || !barrier.isBlackHole()) continue;
            return true;
        }
        return false;
    }
}
