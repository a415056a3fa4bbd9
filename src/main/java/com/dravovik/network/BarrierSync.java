package com.dravovik.network;

import com.dravovik.config.ability.BarrierSkillConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.events.BarrierFloatService;
import com.dravovik.events.ContainmentService;
import com.dravovik.events.RhoAiasService;
import com.dravovik.events.VeilHandler;
import com.dravovik.events.WornShellService;
import com.dravovik.platform.Net;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Builds and pushes {@link BarrierSyncPayload} snapshots to clients.
 *
 * <p>Only <b>nearby</b> barriers are sent, within the player's sync range, and veil-hidden
 * barriers are held back from players who cannot see them.
 *
 * <p><b>Change-gated:</b> each player is re-scanned once every {@link #SCAN_INTERVAL} ticks (or at
 * once when the world's {@linkplain BarrierManager#version() version} moved), but a snapshot is
 * only <b>sent</b> when the version or the visible signature differs from what that player last
 * received.
 */
public final class BarrierSync {

    private BarrierSync() {}

    /** Slack past a viewer's render distance, in blocks. */
    private static final double SYNC_MARGIN = 16.0;
    /** Never send less radius than this, however small the render distance. */
    private static final double MIN_SYNC_RANGE = 64.0;
    /** Upper bound on the sync radius, in blocks. */
    private static final double MAX_SYNC_RANGE = 512.0;
    /** Integrity buckets for re-send detection, so small integrity drift does not force a resend. */
    private static final int INTEGRITY_STEPS = 32;

    /**
     * Radius (blocks) within which {@code viewer} should receive a barrier. Follows the player's own
     * chunk view distance (falling back to the server's), plus a margin, clamped to
     * [{@link #MIN_SYNC_RANGE}, {@link #MAX_SYNC_RANGE}].
     */
    private static double syncRange(class_3222 viewer) {
        // The player's own chunk view distance wins. A value of zero or less falls back to the
        // server-wide setting.
        int viewDistance = viewer.method_52371();
        if (viewDistance <= 0) {
            viewDistance = viewer.field_13995.method_3760().method_14568();
        }
        // Chunks become blocks plus slack. 10 chunks gives 10*16+16 = 176; 2 chunks gives 48,
        // raised to 64; 40 chunks gives 656, capped at 512.
        double range = viewDistance * 16.0 + SYNC_MARGIN;
        return Math.max(MIN_SYNC_RANGE, Math.min(MAX_SYNC_RANGE, range));
    }

    /** What a given player last received — the basis for change-gated re-send. */
    private record Viewed(int version, long signature) {}

    /**
     * Keyed by player UUID. Entries leave only through forget or invalidate.
     */
    private static final java.util.Map<java.util.UUID, Viewed> LAST_SENT = new java.util.HashMap<>();
    /** {@link BarrierManager#version()} at the previous scan — a bump means a structural change. */
    private static int lastVersion = -1;
    /** Players are re-scanned once per this many ticks, unless the version changed. */
    private static final int SCAN_INTERVAL = 4;

    /** The barriers {@code viewer} should receive (dimension + range + veil filtered). */
    private static List<Barrier> visibleTo(class_3222 viewer) {
        java.util.List<Barrier> all = BarrierManager.all();
        if (all.isEmpty()) return java.util.List.of();

        String dimension = viewer.method_37908().method_27983().method_29177().toString();
        class_243 eye = viewer.method_19538();
        double reach = syncRange(viewer);
        List<Barrier> nearby = null;
        for (Barrier b : all) {
            if (!b.dimension.equals(dimension)) continue;
            // The barrier's radius is added so a large shell whose surface is in range is still
            // sent even when its centre is not. A negative radius counts as zero. Squared
            // distances are compared, so no square root is needed.
            double shellRange = reach + Math.max(0.0, b.radius);
            if (eye.method_1025(b.center()) > shellRange * shellRange) continue;
            // Fading barriers are kept even when no longer operational, so clients still receive
            // them while they fade.
            if (!BarrierManager.isFading(b) && !BarrierManager.isOperational(b)) continue;
            // Types without a visible glass shell have nothing to send.
            com.dravovik.config.BarriersConfig.BarrierType bt = BarrierManager.typeDef(b);
            if (bt == null || !bt.glassShell || bt.glassAlpha <= 0.0F) continue;
            if (bt.veil && !VeilHandler.canSee(viewer, b)) continue;
            if (nearby == null) nearby = new java.util.ArrayList<>();
            nearby.add(b);
        }
        // The result may be an immutable empty list. Callers must not add to it.
        return nearby == null ? java.util.List.of() : nearby;
    }

    /**
     * Fingerprint of what a viewer can <b>see</b> — id, bucketed integrity, and lattice-layer state
     * per barrier (FNV-1a style). Together with the version it decides whether a resend is needed.
     * Integrity is bucketed so small tick-to-tick drift never defeats the gate.
     */
    private static long signature(List<Barrier> visible) {
        // FNV-1a offset basis and prime. An empty visible list always hashes to this starting
        // constant. The hash depends on list order, so a reordered but identical set still
        // triggers a resend.
        long h = 0xcbf29ce484222325L;
        for (Barrier b : visible) {
            h ^= b.id;
            h *= 0x100000001b3L;
            // Integrity is truncated to one of 32 buckets. 0.50 and 0.51 both give 16, so they do
            // not differ; 0.53 gives 16.96, which is still 16.
            h ^= (long) (b.integrityFraction() * INTEGRITY_STEPS);
            h *= 0x100000001b3L;
            h ^= b.layersRemaining;
            h *= 0x100000001b3L;
        }
        return h;
    }

    /** Build the wire payload for {@code viewer} from an already-filtered visible list. */
    private static BarrierSyncPayload build(class_3222 viewer, List<Barrier> nearby) {
        java.util.List<BarrierSyncPayload.Entry> entries = new java.util.ArrayList<>();
        for (Barrier b : nearby) {
            var bt = BarrierManager.typeDef(b);
            // A barrier whose type definition is null at build time gets no entry.
            if (bt == null) continue;
            int[] ramp = com.dravovik.util.BarrierColorUtil.ramp(bt);
            double[] pts = null;
            if (b.isTriangle() || b.isPanel() || b.isCube()) {
                // Polygon shapes ship their vertices as flat x, y, z triples.
                pts = new double[b.points.size() * 3];
                for (int i = 0; i < b.points.size(); i++) {
                    pts[i * 3] = b.points.get(i).field_1352;
                    pts[i * 3 + 1] = b.points.get(i).field_1351;
                    pts[i * 3 + 2] = b.points.get(i).field_1350;
                }
            } else if (b.isRhoAias()) {
                // Rho Aias discs ride the wire as (axis, casterEntityId, standoff).
                class_243 axis = b.rhoAiasAxis();
                // Entity ids go into the double array. Any int fits in a double exactly, so the
                // client can cast it back.
                int casterId = RhoAiasService.casterEntityId(viewer.field_13995, b);
                double standoff = BarrierSkillConfig.get().BarrierMaster.rhoAias().standoff;
                pts = new double[]{axis.field_1352, axis.field_1351, axis.field_1350, casterId, standoff};
            } else if (b.isDefensiveWall()) {
                // The wall's plane normal.
                class_243 n = b.wallNormal();
                pts = new double[]{n.field_1352, n.field_1351, n.field_1350};
            } else if (b.isBarrierFloat()) {
                // A floating barrier follows its caster entity.
                pts = new double[]{ BarrierFloatService.casterEntityId(viewer.field_13995, b) };
            } else if (b.isContainmentRings()) {
                pts = ContainmentService.renderHint(viewer.field_13995, b);
            }
            // Aperture (direction, cone cosine, opened, expiry) when no shape data took the slot.
            if (pts == null && b.apertureDir != null) {
                // hasAperture is checked against the game time of the level returned by
                // method_30002, not the viewer's own level.
                long gt = viewer.field_13995.method_30002().method_8510();
                // Aperture data is sent only while hasAperture holds. Otherwise points stays null.
                if (b.hasAperture(gt)) {
                    pts = new double[]{
                        b.apertureDir.field_1352, b.apertureDir.field_1351, b.apertureDir.field_1350,
                        b.apertureCos, b.apertureOpened, (double) b.apertureExpires};
                }
            }
            // A worn shell follows its wearer entity.
            if (b.isWorn()) {
                // A worn shell overwrites whatever points were set above, including shape or
                // aperture data.
                pts = new double[]{ WornShellService.wearerEntityId(viewer.field_13995, b) };
            }
            // Wire shape id.
            int shape = b.isCube() ? 20
                    : b.isBlackCasing() ? 17
                    : b.isDefensiveWall() ? 16
                    : b.isWorn() ? 15
                    : b.isLeonShell() ? 14
                    : b.isTanyaShell() ? 13
                    : b.isRunic() ? 12
                    : b.isContainmentRings() ? 11
                    : b.isBarrierFloat() ? 9
                    : b.isRhoAias() ? 8
                    : b.isBlackHole() ? 7
                    : b.isPanel() ? 5
                    : b.isChained() ? 4
                    : b.isStriped() ? 3
                    : b.isHexagon() ? 2
                    : b.isTriangle() ? 1
                    : 0;
            entries.add(new BarrierSyncPayload.Entry(
                b.id, b.dimension, shape, b.x, b.y, b.z, b.radius, b.height,
                ramp, bt.glassColorCycleSeconds, bt.glassAlpha,
                (float) b.integrityFraction(), b.layerCount, b.layersRemaining, bt.lineOpacity,
                // The build / fade timestamps.
                b.createdTick, b.dispelTick, b.shatterTick, pts));
        }
        return new BarrierSyncPayload(entries);
    }

    /** Re-send to players whose visible set changed — the structural version moved or what they
     *  can see has a different signature. */
    public static void syncIfChanged(MinecraftServer server) {
        int version = BarrierManager.version();
        // Any version change counts as structural, whether it goes up or down.
        boolean structural = version != lastVersion;
        lastVersion = version;
        long stagger = server.method_30002().method_8510();
        for (var player : server.method_3760().method_14571()) {
            // Structural changes re-check every player at once; otherwise each player is re-checked
            // every SCAN_INTERVAL ticks, staggered by entity id. Unchanged snapshots are not re-sent.
            if (!structural && (stagger + player.method_5628()) % SCAN_INTERVAL != 0) continue;
            List<Barrier> nearby = visibleTo(player);
            long sig = signature(nearby);
            Viewed seen = LAST_SENT.get(player.method_5667());
            // Nothing is sent only when both the version and the signature match what this player
            // last got.
            if (seen != null && seen.version() == version && seen.signature() == sig) continue;
            Net.toPlayer(player, build(player, nearby));
            // The gate is recorded only after the payload has been handed to Net.
            LAST_SENT.put(player.method_5667(), new Viewed(version, sig));
        }
    }

    /** Send the current snapshot to one player. */
    public static void syncTo(class_3222 player) {
        List<Barrier> nearby = visibleTo(player);
        // This send ignores the gate, but the gate is updated so the next syncIfChanged does not
        // repeat the same snapshot.
        Net.toPlayer(player, build(player, nearby));
        LAST_SENT.put(player.method_5667(), new Viewed(BarrierManager.version(), signature(nearby)));
    }

    /** Drop a player from the change-gate so their next snapshot is unconditionally resent. */
    public static void forget(class_3222 player) {
        LAST_SENT.remove(player.method_5667());
    }

    /** Drop every player's change-gate entry. */
    public static void invalidate() {
        LAST_SENT.clear();
        // Resetting the version as well makes the next syncIfChanged treat every player as due.
        lastVersion = -1;
    }

    // ----- Glass ripple relay -----

    /** Decide whether {@code barrier} gets a ripple this tick, and record it if so. */
    private static boolean rippleDue(Barrier barrier, long now, int minInterval) {
        // A non-positive interval disables coalescing, and nothing is recorded.
        if (minInterval <= 0) return true;
        Long last = LAST_RIPPLE.get(barrier.id);
        // A throttled hit does not refresh the timestamp, so the interval counts from the last
        // ripple actually relayed.
        if (last != null && now - last < minInterval) return false;
        // Bound the map by pruning stale entries.
        if (LAST_RIPPLE.size() > 256) LAST_RIPPLE.values().removeIf(t -> now - t > 200);
        LAST_RIPPLE.put(barrier.id, now);
        return true;
    }

    /** Last relay tick per barrier id, for ripple coalescing. */
    private static final Map<Integer, Long> LAST_RIPPLE = new ConcurrentHashMap<>();

    /** Relay a hit ripple on a visible glass shell to nearby players who can see the barrier. */
    public static void sendRipple(class_3218 level, Barrier barrier, class_243 hit) {
        com.dravovik.config.BarriersConfig cfg = com.dravovik.config.BarriersConfig.get();
        var bt = BarrierManager.typeDef(barrier);
        if (bt == null || !bt.glassShell || !bt.glassRipple || bt.glassAlpha <= 0.0F) return;
        if (!rippleDue(barrier, level.method_8510(), cfg.glassRippleMinIntervalTicks)) return;
        BarrierRipplePayload payload = new BarrierRipplePayload(barrier.id,
                hit.field_1352, hit.field_1351, hit.field_1350,
                (float) cfg.glassRippleSeconds, (float) cfg.glassRippleSpeed);
        for (var player : level.method_18456()) {
            // This is the same range rule visibleTo uses: sync range plus a radius clamped to
            // zero.
            double reach = syncRange(player) + Math.max(0.0, barrier.radius);
            if (player.method_19538().method_1025(barrier.center()) > reach * reach) continue;
            // Veiled barriers ripple only for players who can see them, matching the snapshot
            // filter.
            if (bt.veil && !VeilHandler.canSee(player, barrier)) continue;
            Net.toPlayer(player, payload);
        }
    }

}
