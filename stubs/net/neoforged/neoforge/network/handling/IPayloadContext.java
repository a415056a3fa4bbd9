// Stand-in for NeoForge's payload context: the receiving player and the main-thread queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1657;

public interface IPayloadContext {
    /** The server player who sent a serverbound payload, or the client's own player for a clientbound one. */
    class_1657 player();

    CompletableFuture<Void> enqueueWork(Runnable task);
}
