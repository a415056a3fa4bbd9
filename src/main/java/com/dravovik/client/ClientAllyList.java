package com.dravovik.client;

import com.dravovik.network.AllyListPayload;

import java.util.List;

/**
 * Client-side mirror of the server's ally lists: written by the {@link AllyListPayload} packet, read by the ally
 * panel. A plain volatile holder - the panel only ever reads whole immutable lists.
 */
public final class ClientAllyList {

    private ClientAllyList() {
    }

    private static volatile List<AllyListPayload.Entry> allies = List.of();
    private static volatile List<AllyListPayload.Entry> online = List.of();

    public static void accept(AllyListPayload payload) {
        // Immutable copies, so later changes to the payload's lists don't reach the panel. The two
        // writes are separate, so a reader can briefly see new allies alongside the old online
        // list.
        allies = List.copyOf(payload.allies());
        online = List.copyOf(payload.online());
    }

    public static List<AllyListPayload.Entry> allies() {
        return allies;
    }

    public static List<AllyListPayload.Entry> online() {
        return online;
    }
}
