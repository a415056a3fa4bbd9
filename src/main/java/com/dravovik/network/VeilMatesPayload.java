/*
 * Carries a set of player UUIDs from server to client. encode writes the set size and then each
 * UUID, and decode reads a count and that many UUIDs into a new HashSet. TYPE pairs the payload
 * with its identifier and is returned by method_56479.
 */
package com.dravovik.network;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * S2C: the set of player ids handed to {@link com.dravovik.client.ClientVeilMates} for the
 * veil overlay. Decoding reads at most 512 ids.
 */
public record VeilMatesPayload(Set<UUID> mates) implements class_8710 {
    public static final class_8710.class_9154<VeilMatesPayload> TYPE = new class_8710.class_9154<>(
            class_2960.method_60655("dravovik", "veil_mates"));

    public static final class_9139<class_2540, VeilMatesPayload> STREAM_CODEC =
            class_9139.method_56437(VeilMatesPayload::encode, VeilMatesPayload::decode);

    private static void encode(class_2540 buf, VeilMatesPayload p) {
        buf.method_10804(p.mates.size());
        for (UUID u : p.mates) buf.method_10797(u);
    }

    private static VeilMatesPayload decode(class_2540 buf) {
        // A count above 512 is clamped, so a header of 1000 gives 512 reads and leaves the rest
        // unread. A count of zero or below gives an empty set. Repeated UUIDs collapse in the
        // HashSet.
        int n = Math.min(512, buf.method_10816());
        Set<UUID> s = new HashSet<>();
        for (int i = 0; i < n; i++) s.add(buf.method_10790());
        return new VeilMatesPayload(s);
    }

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
