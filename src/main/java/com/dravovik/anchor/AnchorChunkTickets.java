package com.dravovik.anchor;

import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_3218;
import net.minecraft.class_3230;
import net.minecraft.server.MinecraftServer;

/**
 * The anchored barrier is a "barrier chunkloader": an anchored barrier keeps its own anchor
 * block's chunk loaded even when no player is nearby (so it keeps working unattended).
 *
 * <p>The chunk is held with a ticket that carries the anchor's block position, so each anchor
 * holds and releases its own ticket.
 */
public final class AnchorChunkTickets {

    private AnchorChunkTickets() {
    }

    /**
     * Ticket type keyed by block position, so two anchors in one chunk hold separate tickets and
     * releasing one leaves the other's in place.
     */
    private static final class_3230<class_2338> ANCHOR_TICKET =
            class_3230.method_14291("dravovik_anchor", class_2382::method_10265);
    /**
     * hold and release must pass the same distance and position, or the release will not match the
     * ticket that hold added.
     */
    private static final int TICKET_DISTANCE = 1;

    public static void hold(class_3218 level, class_2338 anchor) {
        level.method_14178().method_17297(ANCHOR_TICKET, new class_1923(anchor), TICKET_DISTANCE, anchor.method_10062());
    }

    public static void release(class_3218 level, class_2338 anchor) {
        level.method_14178().method_17300(ANCHOR_TICKET, new class_1923(anchor), TICKET_DISTANCE, anchor.method_10062());
    }

    /** Re-hold every persisted anchored barrier's chunk, so it keeps working across restarts. */
    public static void restore(MinecraftServer server) {
        for (Barrier barrier : BarrierManager.all()) {
            if (!barrier.anchored) {
                continue;
            }
            // A barrier whose dimension id matches no level is skipped, so its chunk stays unheld
            // after a restart.
            class_3218 level = levelFor(server, barrier.dimension);
            if (level != null) {
                hold(level, class_2338.method_10092(barrier.anchorPos));
            }
        }
    }

    /**
     * Linear scan comparing each level's id as a string; returns null when nothing matches, and
     * callers must handle that.
     */
    public static class_3218 levelFor(MinecraftServer server, String dimensionId) {
        for (class_3218 level : server.method_3738()) {
            if (level.method_27983().method_29177().toString().equals(dimensionId)) {
                return level;
            }
        }
        return null;
    }
}
