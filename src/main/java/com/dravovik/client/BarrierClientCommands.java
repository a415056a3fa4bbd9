package com.dravovik.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * The client-side slash commands.
 *
 * <ul>
 *   <li>{@code /barrierguide} - opens the guide.</li>
 *   <li>{@code /barrierperf [seconds]} - samples the client barrier render pass over a few seconds and prints the
 *       numbers to chat.</li>
 * </ul>
 */
public final class BarrierClientCommands {

    private BarrierClientCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.<class_2168>method_9247("barrierguide")
                .executes(ctx -> {
                    // open the screen on the client thread
                    class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new BarrierGuideScreen(null)));
                    return 1;
                }));

        // With no argument the sample runs 10 seconds; an explicit value must lie in 2..120, which
        // the argument type enforces.
        dispatcher.register(class_2170.<class_2168>method_9247("barrierperf")
                .executes(ctx -> startPerf(10))
                .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(2, 120))
                        .executes(ctx -> startPerf(IntegerArgumentType.getInteger(ctx, "seconds")))));

    }

    private static int startPerf(int seconds) {
        class_310 mc = class_310.method_1551();
        boolean started = ClientBarrierPerf.start(seconds);
        // The chat message is queued on the client thread; started is effectively final, so the
        // lambda can capture it.
        mc.execute(() -> mc.field_1705.method_1743().method_1812(
                class_2561.method_43470(started
                        ? "Sampling barrier render perf for " + seconds + "s - keep playing; report follows."
                        : "A perf sample is already running.")
                        .method_27692(started ? class_124.field_1075 : class_124.field_1061)));
        // Returning 0 tells the dispatcher the command did nothing because a sample was already
        // running.
        return started ? 1 : 0;
    }
}
