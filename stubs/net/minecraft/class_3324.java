// Stand-in for Minecraft's PlayerList (class_3324): the players online, joins and quits, broadcasts.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public class class_3324 {
    /** Run after a player is placed in the world (the loaders' join events attach here). */
    public static final List<Consumer<class_3222>> JOIN_HOOKS = new ArrayList<>();
    /** Run before a player is taken out of the world (quit events). */
    public static final List<Consumer<class_3222>> QUIT_HOOKS = new ArrayList<>();

    private final MinecraftServer server;
    private final Map<UUID, class_3222> players = new LinkedHashMap<>();
    private int viewDistance = 10;

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    /** A player joins: into its level, the profile cache and the list, then the join hooks. */
    public void placeNewPlayer(class_3222 player) {
        player.method_51469().addEntity(player);
        server.method_3793().method_14508(player.method_7334());
        players.put(player.method_5667(), player);
        for (Consumer<class_3222> hook : List.copyOf(JOIN_HOOKS)) {
            hook.accept(player);
        }
    }

    /** remove: the quit hooks, then out of the list and its level. */
    public void method_14611(class_3222 player) {
        for (Consumer<class_3222> hook : List.copyOf(QUIT_HOOKS)) {
            hook.accept(player);
        }
        players.remove(player.method_5667());
        player.method_51469().removeEntity(player);
    }

    public List<class_3222> method_14571() {
        return List.copyOf(players.values());
    }

    @Nullable
    public class_3222 method_14602(@Nullable UUID id) {
        return id == null ? null : players.get(id);
    }

    @Nullable
    public class_3222 method_14566(String name) {
        for (class_3222 p : players.values()) {
            if (p.method_7334().getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public int method_14568() {
        return viewDistance;
    }

    /** broadcastSystemMessage */
    public void method_43514(class_2561 message, boolean overlay) {
        for (class_3222 p : players.values()) {
            p.method_7353(message, overlay);
        }
    }
}
