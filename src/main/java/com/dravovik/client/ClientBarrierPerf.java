package com.dravovik.client;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Lightweight in-game profiler for the client barrier render pass.
 *
 * <p>The renderer reports per frame the time spent in the barrier pass, how many barriers and shells were drawn, and
 * how many were culled by distance and by frustum. {@link #start} samples a fixed window (the
 * {@code /barrierperf [seconds]} command) and prints averages and the maximum to chat. While no window is open the
 * renderer's calls cost a single boolean check.</p>
 */
public final class ClientBarrierPerf {

    private ClientBarrierPerf() {
    }

    /**
     * Only this flag is volatile; the counters are plain statics, so the calls below should all
     * come from one thread.
     */
    private static volatile boolean active = false;
    private static long startMillis;
    private static long endMillis;
    private static int frames;
    private static long buildNanosSum;
    private static long buildNanosMax;
    private static long drawnSum;
    private static long shellsSum;
    private static long culledDistanceSum;
    private static long culledFrustumSum;

    /** Arms a sample of {@code seconds} duration. Ignored while one is already running. */
    public static boolean start(int seconds) {
        if (active) {
            return false;
        }
        // All totals are reset before active is set, so a new window never adds into the previous
        // window's numbers.
        frames = 0;
        buildNanosSum = buildNanosMax = 0;
        drawnSum = shellsSum = culledDistanceSum = culledFrustumSum = 0;
        startMillis = System.currentTimeMillis();
        // Long arithmetic: 120 seconds gives a window of 120000 ms.
        endMillis = startMillis + seconds * 1000L;
        active = true;
        return true;
    }

    /** Frame pump - called once per frame; completes the window when its time is up. */
    public static void onFrame() {
        if (!active) {
            return;
        }
        frames++;
        if (System.currentTimeMillis() >= endMillis) {
            // Cleared before report runs, so a new start is accepted while the report is still
            // being queued.
            active = false;
            report();
        }
    }

    /** Opens a timed frame. Returns 0 when no window is open. */
    public static long buildStart() {
        return active ? System.nanoTime() : 0L;
    }

    /** Closes a timed frame; a 0 token (window not open) is ignored. */
    public static void buildEnd(long t0, int drawn, int shells, int culledDistance, int culledFrustum) {
        // A frame opened before the window is ignored, but one opened inside the window and closed
        // after it ends still counts.
        if (t0 == 0L) {
            return;
        }
        long dur = System.nanoTime() - t0;
        buildNanosSum += dur;
        if (dur > buildNanosMax) {
            buildNanosMax = dur;
        }
        drawnSum += drawn;
        shellsSum += shells;
        culledDistanceSum += culledDistance;
        culledFrustumSum += culledFrustum;
    }

    private static void report() {
        double secs = (System.currentTimeMillis() - startMillis) / 1000.0;
        // A divisor of at least 1 avoids dividing by zero when no frame arrived, and fps divides
        // by at least 1 ms. For example, 600 frames in 10.0 s reports 60 fps.
        int n = Math.max(1, frames);
        double fps = frames / Math.max(0.001, secs);
        String[] lines = {
                String.format("Barrier client perf: %.1fs, %d frames, avg %.0f fps", secs, frames, fps),
                String.format("  barrier pass: avg %.3f ms/frame, max %.3f ms",
                        buildNanosSum / (double) n / 1e6, buildNanosMax / 1e6),
                String.format("  per frame: %.1f barriers drawn (%.1f shells), culled %.1f frustum / %.1f distance",
                        drawnSum / (double) n, shellsSum / (double) n, culledFrustumSum / (double) n,
                        culledDistanceSum / (double) n)
        };
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            for (String line : lines) {
                mc.field_1705.method_1743().method_1812(
                        class_2561.method_43470(line).method_27692(class_124.field_1075));
            }
        });
    }
}
