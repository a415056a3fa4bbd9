// Stand-in for NeoForge's PacketDistributor: sends payloads between the server and the client in this process.
package net.neoforged.neoforge.network;

import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** Only the player whose client runs in this process has a client to receive it. */
    public static void sendToPlayer(class_3222 player, class_8710 payload) {
        class_1657 local = localPlayer();
        if (local == null || !local.method_5667().equals(player.method_5667())) return;
        PayloadRegistrar.deliver(false, payload, local);
    }

    /** Received by the singleplayer server, from the server's copy of the client's player. */
    public static void sendToServer(class_8710 payload) {
        class_1657 local = localPlayer();
        if (local == null) return;
        MinecraftServer server = class_310.method_1551().method_1576();
        class_3222 sender = server == null ? null : server.method_3760().method_14602(local.method_5667());
        if (sender != null) PayloadRegistrar.deliver(true, payload, sender);
    }

    private static class_1657 localPlayer() {
        class_310 client = class_310.method_1551();
        return client == null ? null : client.field_1724;
    }
}
