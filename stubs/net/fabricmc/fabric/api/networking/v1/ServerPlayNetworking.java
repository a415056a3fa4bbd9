// Stand-in for Fabric API's ServerPlayNetworking: in one process, sends reach the one client's receivers.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean hasReceiver(class_8710.class_9154<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /** True when this player is the process's client and it listens for the type. */
    public static boolean canSend(class_3222 player, class_8710.class_9154<?> type) {
        return player != null && player == ClientPlayNetworking.connection()
                && PayloadTypeRegistry.playS2C().isRegistered(type) && ClientPlayNetworking.hasReceiver(type);
    }

    /** Players other than the process's client have no connection here, so their payloads go nowhere. */
    public static void send(class_3222 player, class_8710 payload) {
        if (player == null || player != ClientPlayNetworking.connection()) return;
        ClientPlayNetworking.deliver(PayloadTypeRegistry.playS2C().transmit(payload));
    }

    /** Called by the client side's send: decodes and hands the payload to its receiver. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void deliver(class_3222 player, class_8710 payload) {
        T received = (T) PayloadTypeRegistry.playC2S().transmit(payload);
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(received.method_56479());
        if (handler != null) handler.receive(received, new Context(player));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public static final class Context {
        private final class_3222 player;

        Context(class_3222 player) {
            this.player = player;
        }

        public MinecraftServer server() {
            return player.field_13995;
        }

        public class_3222 player() {
            return player;
        }
    }
}
