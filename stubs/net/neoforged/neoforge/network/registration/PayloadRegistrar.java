// Stand-in for NeoForge's payload registrar: records each payload's codec and handler for one-process delivery.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PayloadRegistrar {
    private static final Map<class_8710.class_9154<?>, Route<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<class_8710.class_9154<?>, Route<?>> TO_CLIENT = new ConcurrentHashMap<>();

    // Both ends of the one-process connection register the same version, so it is never compared.
    public PayloadRegistrar(String version) {
    }

    public <T extends class_8710> PayloadRegistrar playToServer(class_8710.class_9154<T> type,
            class_9139<? super class_9129, T> codec, IPayloadHandler<T> handler) {
        TO_SERVER.put(type, new Route<>(codec, handler));
        return this;
    }

    public <T extends class_8710> PayloadRegistrar playToClient(class_8710.class_9154<T> type,
            class_9139<? super class_9129, T> codec, IPayloadHandler<T> handler) {
        TO_CLIENT.put(type, new Route<>(codec, handler));
        return this;
    }

    /**
     * Sends across the one-process connection: the payload is encoded with its codec into a buffer,
     * decoded again on the receiving side, and the copy handed to that side's handler.
     */
    public static void deliver(boolean toServer, class_8710 payload, class_1657 receiver) {
        Route<?> route = (toServer ? TO_SERVER : TO_CLIENT).get(payload.method_56479());
        if (route == null) {
            throw new IllegalStateException("Payload " + payload.method_56479().comp_2242()
                    + " is not registered to be sent to the " + (toServer ? "server" : "client"));
        }
        route.deliver(payload, receiver);
    }

    private record Route<T extends class_8710>(class_9139<? super class_9129, T> codec, IPayloadHandler<T> handler) {
        @SuppressWarnings("unchecked")
        void deliver(class_8710 payload, class_1657 receiver) {
            class_9129 buf = new class_9129();
            ((class_9139<class_9129, T>) codec).encode(buf, (T) payload);
            T copy = codec.decode(buf);
            handler.handle(copy, new Context(receiver));
        }
    }

    // Both sides run on the one main thread here, so queued work runs at once.
    private record Context(class_1657 player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
