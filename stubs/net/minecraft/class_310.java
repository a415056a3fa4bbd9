// Stand-in for Minecraft's client (class_310): the current screen, the client level and player, font, options, chat.
package net.minecraft;

import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public class class_310 {
    private static class_310 instance;

    @Nullable
    public class_437 field_1755;
    @Nullable
    public class_638 field_1687;
    @Nullable
    public class_746 field_1724;
    @Nullable
    public class_636 field_1761;
    public final class_327 field_1772 = new class_327();
    public final class_315 field_1690 = new class_315();
    public final class_329 field_1705 = new class_329();
    private final class_1041 window = new class_1041(640, 360);
    @Nullable
    private MinecraftServer singleplayerServer;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    @Nullable
    public MinecraftServer method_1576() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(@Nullable MinecraftServer server) {
        singleplayerServer = server;
    }

    public class_1041 method_22683() {
        return window;
    }

    // The old screen is told it was removed; the new one is laid out at the window's GUI size.
    public void method_1507(@Nullable class_437 screen) {
        class_437 old = field_1755;
        if (old != null && old != screen) old.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    @Nullable
    public class_1297 method_1560() {
        return field_1724;
    }

    // One process, one thread: queued client work runs at once.
    public void execute(Runnable task) {
        task.run();
    }

    // A client tick: the open screen ticks.
    public void method_1574() {
        if (field_1755 != null) field_1755.method_25393();
    }
}
