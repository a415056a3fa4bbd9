package com.dravovik.client;

import com.dravovik.anchor.BarrierAnchorBlockEntity;
import com.dravovik.network.BarrierSyncPayload;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.jetbrains.annotations.Nullable;

/**
 * A client-side preview barrier. It is published as a {@link BarrierSyncPayload.Entry} through
 * {@link ClientBarrierCache} and drawn like any other barrier, under a fixed id reserved for the preview.
 *
 * <p>The preview clears itself when the level is gone, when it has not been refreshed within its lifetime, or - when
 * tied to an anchor via {@link #tieToAnchor} - once the anchor's block entity is gone from a loaded position.</p>
 */
public final class ClientBarrierPreview {

    /** Fixed id reserved for the preview entry. */
    private static final int PREVIEW_ID = Integer.MIN_VALUE + 1;

    /** Preview lifetime without a refresh. */
    private static final long LIFETIME_MILLIS = 90_000L;

    @Nullable
    private static BarrierSyncPayload.Entry preview;
    private static long shownAt;

    /** Position of the anchor the current preview is tied to, if any. */
    @Nullable
    private static class_2338 anchor;

    private ClientBarrierPreview() {
    }

    /**
     * Ties the current preview to an anchor's block entity: the preview is cleared once that block entity is gone.
     */
    public static void tieToAnchor(class_2338 pos) {
        // show and showCube reset the tie, so call this after showing the preview, not before.
        anchor = pos;
    }

    /** Shows a preview of the given shape code around {@code center}; untied from any anchor. */
    public static void show(String dimension, int shape, class_243 center, double radius, int[] colors,
                            double cycleSeconds) {
        // Radius is floored at 1 and the next value at 8 or twice the radius: radius 3 gives 3 and
        // 8, radius 10 gives 10 and 20.
        anchor = null;
        // Null or empty colours fall back to one default colour, and a non-positive cycle becomes
        // 4 seconds.
        preview = new BarrierSyncPayload.Entry(PREVIEW_ID, dimension, shape,
                center.field_1352, center.field_1351, center.field_1350,
                Math.max(1.0, radius), Math.max(8.0, radius * 2.0),
                colors == null || colors.length == 0 ? new int[]{0x68E0FF} : colors,
                cycleSeconds <= 0 ? 4.0 : cycleSeconds, 0.3f, 1.0f,
                1, 1,
                0.65f,
                -1L << 61, 0L, 0L, null);
        // Each show restarts the 90 second lifetime.
        shownAt = System.currentTimeMillis();
    }

    /** Box form with grid lines. */
    public static void showCube(String dimension, class_243 from, class_243 to, int[] colors, double cycleSeconds) {
        showCube(dimension, from, to, colors, cycleSeconds, true);
    }

    /** @param gridLines whether the preview paints the box's grid */
    public static void showCube(String dimension, class_243 from, class_243 to, int[] colors, double cycleSeconds,
                                boolean gridLines) {
        // Example: from (0,0,0) to (4,2,4) gives center (2,1,2), radius 3 (half the diagonal) and
        // height 2, with the corners sent as points. Height is to.y - from.y as given; the corners
        // are not reordered.
        class_243 center = from.method_1019(to).method_1021(0.5);
        anchor = null;
        preview = new BarrierSyncPayload.Entry(PREVIEW_ID, dimension, 20,
                center.field_1352, center.field_1351, center.field_1350,
                to.method_1020(center).method_1033(), to.field_1351 - from.field_1351,
                colors == null || colors.length == 0 ? new int[]{0x68E0FF} : colors,
                cycleSeconds <= 0 ? 4.0 : cycleSeconds, 0.3f, 1.0f,
                1, 1,
                gridLines ? 0.65f : 0.0f,
                -1L << 61, 0L, 0L,
                new double[]{from.field_1352, from.field_1351, from.field_1350,
                        to.field_1352, to.field_1351, to.field_1350});
        shownAt = System.currentTimeMillis();
    }

    public static void clear() {
        preview = null;
        anchor = null;
    }

    public static boolean active() {
        return current() != null;
    }

    /** The live preview, or null once cleared or expired. */
    @Nullable
    public static BarrierSyncPayload.Entry current() {
        if (preview == null) {
            return null;
        }
        class_638 level = class_310.method_1551().field_1687;
        // Expiry is checked only when the preview is read; nothing clears it on a timer.
        if (level == null || System.currentTimeMillis() - shownAt > LIFETIME_MILLIS) {
            clear();
            return null;
        }
        // an anchor-tied preview dies with its block entity, checked only where the chunk is loaded
        if (anchor != null && level.method_22340(anchor)
                && !(level.method_8321(anchor) instanceof BarrierAnchorBlockEntity)) {
            clear();
            return null;
        }
        return preview;
    }

    /** Wire code for a preview shape name; unknown names give 0. */
    public static int shapeCode(String shape) {
        // A switch on a null string throws, so null is mapped to "" and falls through to 0.
        return switch (shape == null ? "" : shape) {
            case "cube" -> 20;
            case "leon" -> 14;
            case "tanya" -> 13;
            case "runic" -> 12;
            case "black_hole" -> 7;
            case "panel" -> 5;
            case "chained" -> 4;
            case "striped" -> 3;
            case "hexagon" -> 2;
            case "pyramid", "triangle" -> 1;
            default -> 0;
        };
    }
}
