package com.dravovik.client;

import com.dravovik.network.BarrierRipplePayload;
import com.dravovik.network.BarrierSyncPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client-side mirror of the server barriers, written by {@link BarrierSyncPayload}.
 */
public final class ClientBarrierCache {

    private ClientBarrierCache() {
    }

    /** Last synced barrier set; replaced as a whole, never mutated. */
    private static volatile List<BarrierSyncPayload.Entry> barriers = List.of();

    /**
     * A transient ripple, started client-side from a server broadcast.
     *
     * @param barrierId       the barrier the ripple runs on
     * @param x               origin x
     * @param y               origin y
     * @param z               origin z
     * @param durationSeconds how long the ripple lasts
     * @param speed           ripple speed
     * @param startMillis     wall-clock start, used to prune expired ripples
     */
    public record Ripple(int barrierId, double x, double y, double z, float durationSeconds, float speed,
            long startMillis) {
    }

    /**
     * Iteration walks a snapshot, so adds and prunes during a loop cause no
     * ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Ripple> ripples = new CopyOnWriteArrayList<>();

    public static void accept(BarrierSyncPayload payload) {
        // Stored without a copy; by the field's rule, neither this class nor any caller may mutate
        // the list.
        barriers = payload.barriers();
    }

    /**
     * Every synced barrier, plus the preview entry if one is showing. Without a preview the shared synced list is
     * returned as is; with one, a copy with the preview appended.
     */
    public static List<BarrierSyncPayload.Entry> barriers() {
        BarrierSyncPayload.Entry preview = ClientBarrierPreview.current();
        if (preview == null) {
            // Callers get the shared list itself here, so they must not modify it.
            return barriers;
        }
        List<BarrierSyncPayload.Entry> withPreview = new ArrayList<>(barriers.size() + 1);
        withPreview.addAll(barriers);
        withPreview.add(preview);
        return withPreview;
    }

    /** Starts a ripple from a server broadcast; the oldest is dropped past 128. */
    public static void addRipple(BarrierRipplePayload p) {
        ripples.add(new Ripple(p.barrierId(), p.x(), p.y(), p.z(), p.durationSeconds(), p.speed(), System.currentTimeMillis()));
        if (ripples.size() > 128) {
            // Ripples are appended in arrival order, so index 0 is the oldest.
            ripples.remove(0);
        }
    }

    /** Drops ripples that have run out, so the list doesn't grow forever. */
    public static void pruneRipples(long now) {
        if (ripples.isEmpty()) {
            return;
        }
        // A ripple gets 50 ms of grace past its duration: a 1.5 s ripple is dropped once it is
        // older than 1550 ms.
        ripples.removeIf(r -> (now - r.startMillis()) > (long) (r.durationSeconds() * 1000.0f) + 50L);
    }

    /**
     * Ripples for one barrier. Returns the shared empty list when there are none, so only an actual hit allocates.
     */
    public static List<Ripple> ripplesFor(int barrierId, long now) {
        List<Ripple> result = null;
        for (Ripple r : ripples) {
            if (r.barrierId() != barrierId) {
                continue;
            }
            if (result == null) {
                result = new ArrayList<>(2);
            }
            result.add(r);
        }
        // A non-empty result is a fresh mutable list, while the empty case is immutable.
        return result == null ? List.of() : result;
    }

    /** True while any ripple is active. */
    public static boolean hasRipples() {
        return !ripples.isEmpty();
    }

    public static void clear() {
        barriers = List.of();
        ripples.clear();
    }
}
