// Stand-in for Minecraft's MinecraftServer: levels, players, the tick loop, commands, saved data.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import net.minecraft.class_1937;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_3738;
import net.minecraft.class_5321;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("server");

    // Hooks the loader stand-ins (Architectury, Fabric, NeoForge) attach their events to.
    public static final List<Consumer<MinecraftServer>> ON_STARTING = new ArrayList<>();
    public static final List<Consumer<MinecraftServer>> ON_STARTED = new ArrayList<>();
    public static final List<Consumer<MinecraftServer>> ON_STOPPING = new ArrayList<>();
    public static final List<Consumer<MinecraftServer>> ON_STOPPED = new ArrayList<>();
    public static final List<Consumer<MinecraftServer>> START_TICK = new ArrayList<>();
    public static final List<Consumer<MinecraftServer>> END_TICK = new ArrayList<>();
    public static final List<Consumer<class_3218>> LEVEL_START_TICK = new ArrayList<>();
    public static final List<Consumer<class_3218>> LEVEL_END_TICK = new ArrayList<>();

    /** The world save: per dimension, saved-data name -> tag. Pass the same map to a new server to "restart". */
    private final Map<String, Map<String, class_2487>> world;
    private final Map<class_5321<class_1937>, class_3218> levels = new LinkedHashMap<>();
    private final class_3324 playerList = new class_3324(this);
    private final class_3312 profileCache = new class_3312();
    private final Queue<class_3738> tasks = new ArrayDeque<>();
    private final class_2170 commands;
    private int tickCount;

    public MinecraftServer(Map<String, Map<String, class_2487>> world) {
        this.world = world;
        createLevel(class_1937.field_25179);
        this.commands = new class_2170();
    }

    public MinecraftServer() {
        this(new HashMap<>());
    }

    /** Adds a level for another dimension. */
    public class_3218 createLevel(class_5321<class_1937> dimension) {
        Map<String, class_2487> store = world.computeIfAbsent(dimension.method_29177().toString(), k -> new HashMap<>());
        class_3218 level = new class_3218(this, dimension, store);
        levels.put(dimension, level);
        return level;
    }

    // ---- lifecycle ----

    public void startServer() {
        ON_STARTING.forEach(h -> h.accept(this));
        ON_STARTED.forEach(h -> h.accept(this));
    }

    /** stopServer: stopping hooks, players leave, saved data is written, stopped hooks. */
    public void method_3782() {
        ON_STOPPING.forEach(h -> h.accept(this));
        for (class_3222 p : playerList.method_14571()) {
            playerList.method_14611(p);
        }
        for (class_3218 level : levels.values()) {
            level.method_17983().method_125();
            level.saveChunks();
        }
        ON_STOPPED.forEach(h -> h.accept(this));
    }

    // ---- ticking ----

    /** tickServer: start hooks, each level (with its hooks), end hooks, then the tasks now due. */
    public void method_3748(BooleanSupplier hasTimeLeft) {
        tickCount++;
        START_TICK.forEach(h -> h.accept(this));
        for (class_3218 level : List.copyOf(levels.values())) {
            LEVEL_START_TICK.forEach(h -> h.accept(level));
            level.tick();
            LEVEL_END_TICK.forEach(h -> h.accept(level));
        }
        END_TICK.forEach(h -> h.accept(this));
        for (int i = tasks.size(); i > 0 && !tasks.isEmpty(); i--) {
            class_3738 task = tasks.poll();
            if (task.method_16338() <= tickCount) {
                task.run();
            } else {
                tasks.add(task);
            }
        }
    }

    /** Runs n server ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            method_3748(() -> true);
        }
    }

    public int method_3780() {
        return tickCount;
    }

    /** tell: queue a task for the tick it names. */
    public void method_18858(class_3738 task) {
        tasks.add(task);
    }

    /** Single-threaded here: work handed to the server runs at once. */
    @Override
    public void execute(Runnable runnable) {
        runnable.run();
    }

    // ---- levels, players, commands ----

    /** The world save, to hand to a new server as a restart. */
    public Map<String, Map<String, class_2487>> world() {
        return world;
    }

    public class_3218 method_30002() {
        return levels.get(class_1937.field_25179);
    }

    @Nullable
    public class_3218 method_3847(class_5321<class_1937> dimension) {
        return levels.get(dimension);
    }

    public Iterable<class_3218> method_3738() {
        return List.copyOf(levels.values());
    }

    public Set<class_5321<class_1937>> method_29435() {
        return levels.keySet();
    }

    public class_3324 method_3760() {
        return playerList;
    }

    public class_3312 method_3793() {
        return profileCache;
    }

    public class_2170 method_3734() {
        return commands;
    }

    /** sendSystemMessage to the console. */
    public void method_43496(class_2561 message) {
        LOGGER.info(message.getString());
    }
}
