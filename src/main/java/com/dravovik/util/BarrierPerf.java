package com.dravovik.util;

import com.dravovik.DravoVik;
import com.dravovik.data.BarrierManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * On-demand perf report for the barrier systems.
 *
 * <p>Each system's tick work is wrapped in {@link #begin} / {@link #end} and accumulated per handler
 * key. When nothing is being measured {@link #begin} costs a single volatile read. At the end of the
 * window the report goes to the requesting player and the log.
 */
public final class BarrierPerf {

    private BarrierPerf() {
    }

    /** Handler keys summed into the report. */
    private static final String[] HANDLERS = {
            "pulse", "fastwall", "suppression", "dominion", "domain", "arroganz", "blackhole",
            "battlefield", "veil", "clash"
    };

    /**
     * Volatile so begin() on any thread sees start() and the window close.
     */
    private static volatile boolean active = false;
    private static long windowEndMillis;
    private static long startMillis;
    private static UUID requester;

    private static long tickStartNanos;
    private static int ticks;
    private static long tickNanosSum;
    private static long tickNanosMax;

    private static final Map<String, Long> HANDLER_NANOS = new ConcurrentHashMap<>();

    /** Returns a start stamp, or {@code 0} when not measuring — the caller pays one volatile read. */
    public static long begin() {
        // 0 is the "not measuring" sentinel that end() checks.
        return active ? System.nanoTime() : 0L;
    }

    public static void end(String key, long t0) {
        // The map is concurrent, so end() may be called from several threads.
        if (t0 != 0L) HANDLER_NANOS.merge(key, System.nanoTime() - t0, Long::sum);
    }

    /** Starts a measurement window. Returns {@code false} if one is already running. */
    public static boolean start(class_3222 player, int seconds) {
        if (active) return false;
        HANDLER_NANOS.clear();
        ticks = 0;
        tickNanosSum = 0L;
        tickNanosMax = 0L;
        tickStartNanos = 0L;
        requester = player.method_5667();
        startMillis = System.currentTimeMillis();
        windowEndMillis = startMillis + seconds * 1000L;
        // Set last, after every counter is reset, so no tick reads stale totals.
        active = true;
        return true;
    }

    public static void onTickPre(MinecraftServer server) {
        if (active) tickStartNanos = System.nanoTime();
    }

    public static void onTickPost(MinecraftServer server) {
        // Skips a post-tick whose pre-tick ran before the window started.
        if (!active || tickStartNanos == 0L) return;
        long duration = System.nanoTime() - tickStartNanos;
        ticks++;
        tickNanosSum += duration;
        if (duration > tickNanosMax) tickNanosMax = duration;
        // The window can only close at a tick end, so the report always covers whole ticks.
        if (System.currentTimeMillis() >= windowEndMillis) {
            active = false;
            report(server);
        }
    }

    private static void report(MinecraftServer server) {
        double seconds = (System.currentTimeMillis() - startMillis) / 1000.0;
        // Floored at 1 so an empty window does not divide by zero.
        int sampled = Math.max(1, ticks);
        double avgTick = tickNanosSum / (double) sampled / 1e6;
        double maxTick = tickNanosMax / 1e6;

        long barrierNanos = 0L;
        StringBuilder perHandler = new StringBuilder();
        for (String key : HANDLERS) {
            long nanos = HANDLER_NANOS.getOrDefault(key, 0L);
            barrierNanos += nanos;
            if (perHandler.length() > 0) perHandler.append(" | ");
            // Averaged per sampled tick, not per call. Keys outside HANDLERS are measured but left
            // out of the report.
            perHandler.append(key).append(' ').append(String.format("%.3f", nanos / (double) sampled / 1e6));
        }
        double avgBarrier = barrierNanos / (double) sampled / 1e6;

        String[] lines = {
                String.format("Barrier perf: %.1fs, %d ticks, %d barriers",
                        seconds, ticks, BarrierManager.all().size()),
                String.format("  server tick: avg %.2f ms, max %.2f ms (budget 50 ms)", avgTick, maxTick),
                String.format("  barrier systems: %.3f ms/tick (%.1f%% of tick)",
                        avgBarrier, avgTick > 0 ? avgBarrier / avgTick * 100.0 : 0.0),
                "  per handler (ms/tick): " + perHandler
        };

        // If the requester is offline the report only goes to the log.
        class_3222 player = requester == null ? null : server.method_3760().method_14602(requester);
        for (String line : lines) {
            if (player != null) {
                player.method_43496(class_2561.method_43470(line).method_27692(class_124.field_1075));
            }
            DravoVik.LOGGER.info("[DravoVik] {}", line);
        }
    }
}
