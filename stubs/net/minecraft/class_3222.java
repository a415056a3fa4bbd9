// Stand-in for Minecraft's ServerPlayer (class_3222): a player on the server, with its connection.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    /** Teleport guards, run first in teleportTo (where the teleport mixin injects); true cancels. */
    @FunctionalInterface
    public interface TeleportGuard {
        boolean cancel(class_3222 player, class_3218 level, double x, double y, double z, float yRot, float xRot);
    }

    public static final List<TeleportGuard> TELEPORT_GUARDS = new ArrayList<>();

    /** server */
    public final MinecraftServer field_13995;
    /** connection */
    public class_3244 field_13987;
    private int requestedViewDistance = 10;

    public class_3222(MinecraftServer server, class_3218 level, GameProfile profile) {
        super(level, profile);
        this.field_13995 = server;
        this.field_13987 = new class_3244(server, this);
    }

    public class_3218 method_51469() {
        return (class_3218) level;
    }

    public int method_52371() {
        return requestedViewDistance;
    }

    /** setGameMode: creative grants flight and instant building, spectator flight. */
    public boolean method_7336(class_1934 mode) {
        if (mode == gameMode) {
            return false;
        }
        gameMode = mode;
        class_1656 abilities = method_31549();
        boolean creative = mode == class_1934.field_9220;
        boolean spectator = mode == class_1934.field_9219;
        abilities.field_7477 = creative;
        abilities.field_7480 = creative || spectator;
        abilities.field_7478 = creative || spectator;
        if (!abilities.field_7478) {
            abilities.field_7479 = false;
        }
        method_7355();
        return true;
    }

    /** teleportTo(level, x, y, z, yRot, xRot): into another level too. */
    public void method_14251(class_3218 target, double x, double y, double z, float yRot, float xRot) {
        for (TeleportGuard guard : List.copyOf(TELEPORT_GUARDS)) {
            if (guard.cancel(this, target, x, y, z, yRot, xRot)) {
                return;
            }
        }
        if (target != level) {
            target.addEntity(this);
        }
        method_5808(x, y, z, yRot, xRot);
    }

    /** tick: a menu no longer valid (out of reach) closes; the open menu's changes go to the client, as the game does each tick. */
    @Override
    public void method_5773() {
        super.method_5773();
        if (field_7512 != null && !field_7512.method_7597(this)) method_7346();
        if (field_7512 != null) field_7512.method_7623();
    }

    /** closeContainer: the menu closes, and the client's screen over it with it. */
    public void method_7346() {
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1755 instanceof class_465<?> screen && screen.field_2797 == field_7512.remoteMenu()) {
            client.method_1507(null);
        }
        field_7512 = null;
    }

    /** Runs a command line as this player, as typing it in chat would. */
    public int runCommand(String command) {
        return field_13995.method_3734().method_44252(method_5671(), command);
    }

    /** createCommandSourceStack */
    public class_2168 method_5671() {
        return new class_2168(this, method_19538(), method_51469(), permissionLevel, field_13995);
    }
}
