// Stand-in for Minecraft's ServerLevel (class_3218): a level on the server, with chunk tickets and saved data.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_3215 chunkSource = new class_3215(this);
    private final class_26 dataStorage;
    private final Map<String, class_2487> store;

    /** A level of the server; its saved data lives in the world store under this dimension. */
    public class_3218(MinecraftServer server, class_5321<class_1937> dimension, Map<String, class_2487> store) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new class_26(store);
        this.store = store;
        if (store.containsKey("chunks")) readBlocks(store.get("chunks"));
    }

    /** Saves the level's chunks (blocks and block entities) into the world save. */
    public void saveChunks() {
        store.put("chunks", writeBlocks());
    }

    public class_3218(MinecraftServer server, class_5321<class_1937> dimension) {
        this(server, dimension, new HashMap<>());
    }

    @Override
    public MinecraftServer method_8503() {
        return server;
    }

    /** getLevel (as a ServerLevelAccessor); typed as Level so the mod's `instanceof ServerLevel` compiles on Java 17. */
    public class_1937 method_8410() {
        return this;
    }

    public class_3215 method_14178() {
        return chunkSource;
    }

    public class_26 method_17983() {
        return dataStorage;
    }

    @Nullable
    public class_1297 method_14190(@Nullable UUID uuid) {
        return entity(uuid);
    }

    @Override
    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1657 p : super.method_18456()) {
            if (p instanceof class_3222 sp) {
                players.add(sp);
            }
        }
        return players;
    }

    /** sendParticles: nothing is drawn or sent. */
    public <T extends class_2394> int method_14199(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return 0;
    }
}
