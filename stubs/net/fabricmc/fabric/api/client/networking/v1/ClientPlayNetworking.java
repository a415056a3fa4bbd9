// Stand-in for Fabric API's ClientPlayNetworking: the one client in the process, connected as one server player.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static class_3222 connection;

    private ClientPlayNetworking() {
    }

    /** The host joins the client as this server player (null disconnects). */
    public static void connect(class_3222 player) {
        connection = player;
    }

    public static class_3222 connection() {
        return connection;
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean hasReceiver(class_8710.class_9154<?> type) {
        return RECEIVERS.containsKey(type);
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        return connection != null && PayloadTypeRegistry.playC2S().isRegistered(type) && ServerPlayNetworking.hasReceiver(type);
    }

    public static void send(class_8710 payload) {
        if (connection == null) throw new IllegalStateException("Client is not connected");
        // Hands the payload straight to the server side in this process, while Fabric writes it to
        // the network connection.
        ServerPlayNetworking.deliver(connection, payload);
    }

    /** Called by the server side's send with the already decoded payload. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void deliver(class_8710 payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        // Runs the receiver at once on the sender's thread, while Fabric runs play handlers on the
        // client thread.
        if (handler != null) handler.receive((T) payload, new Context(class_310.method_1551()));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public static final class Context {
        private final class_310 client;

        Context(class_310 client) {
            this.client = client;
        }

        public class_310 client() {
            return client;
        }
    }
}
