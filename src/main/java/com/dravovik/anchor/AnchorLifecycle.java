package com.dravovik.anchor;

import com.dravovik.api.BarrierEvents;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Notifies the anchor block entity when an anchored barrier is removed, so the anchor block
 * empties immediately and its chunk ticket is released.
 */
public final class AnchorLifecycle {

    private AnchorLifecycle() {
    }

    /**
     * Only anchored barriers own a ticket and an anchor block. Returns quietly when there is no
     * server or the dimension id resolves to no level.
     */
    public static void onBarrierRemoved(Barrier removed, BarrierEvents.RemoveCause cause) {
        if (!removed.anchored) {
            return;
        }
        MinecraftServer server = BarrierManager.server();
        if (server == null) {
            return;
        }
        class_3218 level = AnchorChunkTickets.levelFor(server, removed.dimension);
        if (level == null) {
            return;
        }
        class_2338 pos = class_2338.method_10092(removed.anchorPos);
        // Release the chunk ticket even if the anchor's chunk isn't loaded.
        AnchorChunkTickets.release(level, pos);
        // From here on the block entity is read, and this early return skips an unloaded position
        // only after the ticket is already released.
        if (!level.method_22340(pos)) {
            return;
        }
        // Only an anchor whose matches() accepts this barrier is told, so a different anchor at
        // the same position is left alone.
        if (level.method_8321(pos) instanceof BarrierAnchorBlockEntity anchor && anchor.matches(removed)) {
            anchor.onBarrierRemoved(removed.id, cause);
        }
    }
}
