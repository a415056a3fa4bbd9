/*
 * Carries the server's snapshot of barriers to a client as a list of per-barrier entries,
 * serialized by a codec built from a private encode and decode pair. Each entry's fields are
 * written and read in one fixed order, so the two methods must always change together.
 * Variable-length parts, the colour ramp and the shape-specific points, are each sent with a count
 * in front. TYPE carries the dravovik:barrier_sync id that routes the payload.
 */
package com.dravovik.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Server → client snapshot of the barriers a player can see, rendered client-side. */
public record BarrierSyncPayload(List<Entry> barriers) implements class_8710 {

    /** Per-barrier params on the wire; {@code points} is shape-specific data sent as a
     *  count-prefixed flat double array. */
    public record Entry(int id, String dimension, int shape,
                        double x, double y, double z, double radius, double height,
                        int[] colors, double cycleSeconds, float alpha, float integrityFraction,
                        int layers, int layersRemaining, float lineOpacity,
                        long createdTick, long dispelTick, long shatterTick,
                        double[] points) {}

    /**
     * Clients must register this same id, dravovik:barrier_sync, to receive the payload.
     */
    public static final class_8710.class_9154<BarrierSyncPayload> TYPE =
        new class_8710.class_9154<>(class_2960.method_60655("dravovik", "barrier_sync"));

    /**
     * Pairs encode and decode into the codec the networking layer uses for this payload type.
     */
    public static final class_9139<class_2540, BarrierSyncPayload> STREAM_CODEC =
        class_9139.method_56437(BarrierSyncPayload::encode, BarrierSyncPayload::decode);

    /**
     * Writes the entry count first, then every entry field by field. This order is the wire format
     * that decode reads back.
     */
    private static void encode(class_2540 buf, BarrierSyncPayload p) {
        buf.method_10804(p.barriers.size());
        for (Entry e : p.barriers) {
            buf.method_10804(e.id());
            buf.method_10814(e.dimension());
            buf.method_52997(e.shape());
            buf.method_52940(e.x());
            buf.method_52940(e.y());
            buf.method_52940(e.z());
            buf.method_52940(e.radius());
            buf.method_52940(e.height());
            // The colour ramp goes out as a length and then one int per colour, so decode can size
            // its array before reading.
            buf.method_10804(e.colors().length);
            for (int c : e.colors()) buf.method_53002(c);
            buf.method_52940(e.cycleSeconds());
            buf.method_52941(e.alpha());
            buf.method_52941(e.integrityFraction());
            buf.method_10804(e.layers());
            buf.method_10804(e.layersRemaining());
            buf.method_52941(e.lineOpacity());
            buf.method_52974(e.createdTick());
            buf.method_52974(e.dispelTick());
            buf.method_52974(e.shatterTick());
            double[] pts = e.points();
            // A null points array and an empty one both go out as count 0. Decode turns a count of
            // 0 back into null, so the client never sees an empty array.
            buf.method_10804(pts == null ? 0 : pts.length);
            if (pts != null) for (double v : pts) buf.method_52940(v);
        }
    }

    /**
     * Reads fields in exactly the order encode writes them. A field that is added, removed or
     * reordered in only one of the two methods shifts every later read and corrupts the rest of
     * the packet.
     */
    private static BarrierSyncPayload decode(class_2540 buf) {
        int n = buf.method_10816();
        List<Entry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int id = buf.method_10816();
            String dim = buf.method_19772();
            // The shape is read with readByte, so only ids that fit a signed byte survive the
            // round trip. The ids BarrierSync assigns, 0 to 20, fit.
            int shape = buf.readByte();
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            double radius = buf.readDouble();
            double height = buf.readDouble();
            int[] colors = new int[buf.method_10816()];
            for (int c = 0; c < colors.length; c++) colors[c] = buf.readInt();
            double cycleSeconds = buf.readDouble();
            float alpha = buf.readFloat();
            float integrityFraction = buf.readFloat();
            int layers = buf.method_10816();
            int layersRemaining = buf.method_10816();
            float lineOpacity = buf.readFloat();
            long createdTick = buf.readLong();
            long dispelTick = buf.readLong();
            long shatterTick = buf.readLong();
            int plen = buf.method_10816();
            double[] points = plen > 0 ? new double[plen] : null;
            for (int p = 0; p < plen; p++) points[p] = buf.readDouble();
            list.add(new Entry(id, dim, shape, x, y, z, radius, height,
                colors, cycleSeconds, alpha, integrityFraction, layers, layersRemaining, lineOpacity,
                createdTick, dispelTick, shatterTick, points));
        }
        return new BarrierSyncPayload(list);
    }

    /**
     * Returns TYPE so the payload is routed under its registered id.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
