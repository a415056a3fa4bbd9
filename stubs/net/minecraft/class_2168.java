// Stand-in for Minecraft's CommandSourceStack (class_2168): who runs a command, where, with what permission.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public class class_2168 implements class_2172 {
    @Nullable
    private final class_1297 entity;
    private final class_243 position;
    private final class_3218 level;
    private final int permission;
    private final MinecraftServer server;
    /** What a source without a player was told (a player gets it as system messages). */
    public final List<class_2561> messages = new ArrayList<>();

    public class_2168(@Nullable class_1297 entity, class_243 position, class_3218 level, int permission,
            MinecraftServer server) {
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.server = server;
    }

    /** The server console: permission 4, at the overworld's origin. */
    public static class_2168 console(MinecraftServer server) {
        return new class_2168(null, class_243.field_1353, server.method_30002(), 4, server);
    }

    /** getPlayer: null when the source is not a player. */
    @Nullable
    public class_3222 method_44023() {
        return entity instanceof class_3222 p ? p : null;
    }

    @Nullable
    public class_1297 method_9228() {
        return entity;
    }

    public class_243 method_9222() {
        return position;
    }

    public class_3218 method_9225() {
        return level;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public boolean method_9259(int level) {
        return permission >= level;
    }

    /** sendSuccess */
    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        tell(message.get());
    }

    /** sendFailure: shown in red. */
    public void method_9213(class_2561 message) {
        tell(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
    }

    private void tell(class_2561 message) {
        if (entity instanceof class_1657 player) {
            player.method_43496(message);
        } else {
            messages.add(message);
        }
    }
}
