package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.network.BarrierSync;
import com.dravovik.network.VeilMatesPayload;
import com.dravovik.platform.Net;
import com.dravovik.util.BarrierPerf;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6880;
import net.minecraft.server.MinecraftServer;

/**
 * The {@code veil} barrier property.
 *
 * <p>Everyone inside a veil barrier is <i>concealed</i>: the
 * {@code presence_concealment} attribute is floored at the barrier's tier.
 * Whether a player can see a veil barrier is decided by {@link #canSee}; when
 * that decision changes for a player, the barriers are re-synced to them.
 *
 * <p>Mate detection records, per player, <b>who else is inside the same veil</b>
 * and sends it only when it changes.
 *
 * <p>Sweep every {@link #CHECK_TICKS} ticks, server-side.
 */
public final class VeilHandler {

    private VeilHandler() {}

    private static final int CHECK_TICKS = 10;
    private static int tickCounter = 0;

    /**
     * A fixed id means each sweep replaces this handler's own modifier instead of stacking a
     * second one, and lets removal find exactly this modifier and no other.
     */
    private static final class_2960 CONCEAL_ID =
            class_2960.method_60655("dravovik", "veil_concealment");

    /** Entities we currently hold a concealment modifier on. */
    private static final Set<UUID> CONCEALED = new HashSet<>();
    /** Per-player set of veil barrier ids they could see last sweep — drives sync-on-change. */
    private static final Map<UUID, Set<Integer>> SEEN = new HashMap<>();
    /** Which veil barriers each entity currently stands inside — feeds
     *  both the shared-veil check ({@link #shareVeil}) and the mate sets. */
    private static final Map<UUID, Set<Integer>> OCCUPIES = new HashMap<>();
    /** Per-player sets of veil-mates last sent — VeilMatesPayload sent on change only. */
    private static final Map<UUID, Set<UUID>> MATES = new HashMap<>();

    // ---- shared veil ------------------------------------------------------

    /**
     * {@code true} iff both entities stand inside a common veil barrier.
     */
    public static boolean shareVeil(UUID a, UUID b) {
        // An entity never shares a veil with itself. The sets come from the last sweep, so the
        // answer can be up to CHECK_TICKS ticks old.
        if (a == null || b == null || a.equals(b)) return false;
        Set<Integer> mine = OCCUPIES.get(a);
        if (mine == null || mine.isEmpty()) return false;
        Set<Integer> theirs = OCCUPIES.get(b);
        if (theirs == null || theirs.isEmpty()) return false;
        // One common barrier id is enough; tiers play no part here.
        for (int id : mine) if (theirs.contains(id)) return true;
        return false;
    }

    // ---- tier resolution --------------------------------------------------

    /**
     * The veil tier for a barrier: among the {@code uniques.veil.tiers} entries
     * whose skill the owner has, the one with the highest concealment — else the
     * {@code defaultTier}, else a built-in tier. An owner not loaded in any level
     * falls through to the default.
     */
    public static CustomBarriersConfig.VeilTier tierFor(Barrier barrier) {
        CustomBarriersConfig.Baseline base = CustomBarriersConfig.get().baseline;

        // A null owner skips the tier scan and falls through to the configured or built-in
        // default.
        class_1309 owner = ownerOf(barrier);
        CustomBarriersConfig.VeilTier best = null;
        if (owner != null && CustomBarriersConfig.get().uniques.veil.tiers != null) {
            for (Map.Entry<String, CustomBarriersConfig.VeilTier> e
                    : CustomBarriersConfig.get().uniques.veil.tiers.entrySet()) {
                if (e.getValue() == null) continue;
                // Each tier key is checked as a single skill id.
                if (!BarrierFilters.hasAnySkill(owner, List.of(e.getKey()))) continue;
                // the strongest matching tier wins; strict > keeps the earlier entry on ties
                if (best == null || e.getValue().concealment > best.concealment) best = e.getValue();
            }
        }
        if (best != null) return best;
        // The built-in tier means callers never get null, even with no veil config.
        return CustomBarriersConfig.get().uniques.veil.defaultTier != null
                ? CustomBarriersConfig.get().uniques.veil.defaultTier
                : new CustomBarriersConfig.VeilTier(2.0, 3.0);
    }

    private static class_1309 ownerOf(Barrier barrier) {
        MinecraftServer server = BarrierManager.server();
        if (server == null || barrier.owner == null) return null;
        // The first living entity with the owner's UUID in any level is used. A non-living match
        // is passed over and the search goes on.
        for (class_3218 level : server.method_3738()) {
            class_1297 e = level.method_14190(barrier.owner);
            if (e instanceof class_1309 le) return le;
        }
        return null;
    }

    // ---- visibility decision ----------------------------------------------

    /**
     * Whether {@code player} can see a veil barrier: its owner and anyone inside
     * always can; everyone else needs presence sense at or above the tier's
     * {@code senseRequired}.
     */
    public static boolean canSee(class_3222 player, Barrier barrier) {
        // The owner and anyone standing inside always see it, whatever their presence sense.
        if (barrier.isOwner(player.method_5667())) return true;
        if (barrier.contains(player.method_19538())) return true;
        // Any exception from the attribute read or from tier resolution counts as not seeing.
        try {
            return player.method_45325(TensuraAttributes.PRESENCE_SENSE) >= tierFor(barrier).senseRequired;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- server tick ------------------------------------------------------

    public static void onServerTick(MinecraftServer server) {
        final long perfT0 = BarrierPerf.begin();
        try {
            // Timing ends in finally, so a throwing sweep is still recorded.
            perfTimedTick(server);
        } finally {
            BarrierPerf.end("veil", perfT0);
        }
    }

    private static void perfTimedTick(MinecraftServer server) {
        // The counter advances every tick, but work happens only on every CHECK_TICKS-th one.
        if (++tickCounter % CHECK_TICKS != 0) { return; }
        boolean anyVeil = false;

        // ---- concealment ----------------------------------------------------
        //
        // Gather first, apply after: collect every level's affected set, then
        // strip the floor from whoever is no longer inside.
        Set<UUID> concealedNow = new HashSet<>();
        // which veil barriers each entity stands inside, and the inverse
        Map<UUID, Set<Integer>> occupiesNow = new HashMap<>();
        Map<Integer, Set<UUID>> occupantsByBarrier = new HashMap<>();
        for (class_3218 level : server.method_3738()) {
            for (Barrier barrier : BarrierManager.in(level)) {
                // a fading barrier no longer conceals anyone
                if (BarrierManager.isFading(barrier)) continue;
                BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
                if (type == null || !type.veil) continue;
                anyVeil = true;
                // A negative configured concealment is clamped to 0, which adds no modifier.
                double conceal = Math.max(0.0, tierFor(barrier).concealment);
                List<class_1309> entities = BarrierPulseHandler.entitiesNear(level, barrier);
                for (class_1309 entity : entities) {
                    if (!barrier.contains(entity.method_19538())) continue;
                    UUID id = entity.method_5667();
                    // Occupancy is recorded before the skip below, so an entity inside overlapping
                    // veils is listed under every one of them.
                    occupiesNow.computeIfAbsent(id, k -> new HashSet<>()).add(barrier.id);
                    occupantsByBarrier.computeIfAbsent(barrier.id, k -> new HashSet<>()).add(id);
                    // With overlapping veils, the first veil visited sets the floor. A later veil
                    // with a higher tier does not raise it.
                    if (concealedNow.contains(id)) continue; // already floored by another veil
                    // Raised to the tier floor, never dropped: a natural
                    // concealment above the floor is kept.
                    floorAttribute(entity, TensuraAttributes.PRESENCE_CONCEALMENT,
                            CONCEAL_ID, conceal);
                    concealedNow.add(id);
                }
            }
        }

        // Replaced whole, so shareVeil only ever sees this sweep's occupancy.
        OCCUPIES.clear();
        OCCUPIES.putAll(occupiesNow);

        // Everyone no longer inside a veil barrier loses the floor.
        for (UUID id : List.copyOf(CONCEALED)) {
            if (concealedNow.contains(id)) continue;
            // An entity found in no level is still forgotten, and its attributes are left
            // untouched.
            class_1309 entity = resolve(server, id);
            if (entity != null) stripConcealment(entity);
            CONCEALED.remove(id);
        }
        CONCEALED.addAll(concealedNow);

        // Mate sets: invert the occupancy map for each online player. Sent
        // only on change.
        for (class_3222 player : server.method_3760().method_14571()) {
            Set<UUID> mates = new HashSet<>();
            Set<Integer> mine = occupiesNow.get(player.method_5667());
            if (mine != null) {
                for (int barrierId : mine) {
                    Set<UUID> sharing = occupantsByBarrier.get(barrierId);
                    if (sharing != null) mates.addAll(sharing);
                }
                // A player is always in their own barrier's occupant set, so they are taken out.
                mates.remove(player.method_5667());
            }
            // An empty set removes the entry, so MATES holds only non-empty sets. Either branch
            // returns the previous set.
            Set<UUID> before = mates.isEmpty()
                    ? MATES.remove(player.method_5667())
                    : MATES.put(player.method_5667(), mates);
            // A missing previous set counts as empty. Leaving a veil sends one empty payload, and
            // staying outside sends nothing.
            if (!mates.equals(before == null ? Set.of() : before)) {
                Net.toPlayer(player, new VeilMatesPayload(mates));
            }
        }

        // ---- rendering sync ---------------------------------------------------
        //
        // Skip when there is no veil anywhere and no last-seen state to clear.
        if (!anyVeil && SEEN.isEmpty()) return;
        for (class_3222 player : server.method_3760().method_14571()) {
            Set<Integer> visibleNow = new HashSet<>();
            // A player not in a server level sees no veils.
            if (player.method_37908() instanceof class_3218 level) {
                for (Barrier barrier : BarrierManager.in(level)) {
                    BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
                    // Unlike concealment, visibility does not skip fading barriers.
                    if (type != null && type.veil && canSee(player, barrier)) {
                        visibleNow.add(barrier.id);
                    }
                }
            }
            // A player's first sweep only records the set. A resync is sent only when a later set
            // differs.
            Set<Integer> before = SEEN.put(player.method_5667(), visibleNow);
            if (before != null && !before.equals(visibleNow)) {
                BarrierSync.syncTo(player);
            }
        }
    }

    // ---- attribute plumbing -----------------------------------------------

    /**
     * Raises the attribute to at least {@code target} with one of OUR modifiers.
     * The modifier covers only the shortfall between {@code target} and the value
     * without our modifier; a value already at or above the target gets none.
     * An unchanged amount is left alone.
     */
    private static void floorAttribute(class_1309 entity, class_6880<class_1320> attributeHolder,
                                       class_2960 id, double target) {
        class_1324 instance = entity.method_5996(attributeHolder);
        if (instance == null) return;
        class_1322 existing = instance.method_6199(id);
        // the value from every other source, our modifier excluded
        double natural = instance.method_6194() - (existing != null ? existing.comp_2449() : 0.0);
        double amount = Math.max(0.0, target - natural);
        // An equal amount returns early, so a steady occupant's modifier is not re-added every
        // sweep.
        if (existing != null && existing.comp_2449() == amount) return;
        // The old modifier under this id is removed before a new amount goes on.
        if (existing != null) instance.method_6200(id);
        // When natural is already at or above the target, the modifier stays removed.
        if (amount <= 0.0) return;
        instance.method_26835(new class_1322(id, amount, class_1322.class_1323.field_6328));
    }

    private static void stripConcealment(class_1309 entity) {
        removeModifier(entity, TensuraAttributes.PRESENCE_CONCEALMENT, CONCEAL_ID);
    }

    private static void removeModifier(class_1309 entity, class_6880<class_1320> attributeHolder, class_2960 id) {
        class_1324 instance = entity.method_5996(attributeHolder);
        if (instance == null) return;
        if (instance.method_6199(id) != null) instance.method_6200(id);
    }

    private static class_1309 resolve(MinecraftServer server, UUID id) {
        for (class_3218 level : server.method_3738()) {
            if (level.method_14190(id) instanceof class_1309 le) return le;
        }
        return null;
    }

    /** Restore everyone we floored and clear all state. */
    public static void restoreAll(MinecraftServer server) {
        // Entities not found in any level keep their modifier, but all tracking is cleared anyway.
        for (UUID id : List.copyOf(CONCEALED)) {
            class_1309 entity = resolve(server, id);
            if (entity != null) stripConcealment(entity);
        }
        CONCEALED.clear();
        SEEN.clear();
        OCCUPIES.clear();
        MATES.clear();
    }
}
