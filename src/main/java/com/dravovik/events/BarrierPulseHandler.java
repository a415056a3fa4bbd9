package com.dravovik.events;

import com.dravovik.DravoVik;
import com.dravovik.anchor.BarrierAnchorBlockEntity;
import com.dravovik.api.BarrierEvents;
import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.magic.SpellCircle;
import com.dravovik.network.BarrierSync;
import com.dravovik.util.BarrierPerf;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_8150;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side barrier driver: the fast wall passes (containment, block entry, panels, apertures),
 * shell rendering, the service ticks, and the per-barrier pulse (upkeep, effects, membership and
 * integrity).
 */
public final class BarrierPulseHandler {
    private BarrierPulseHandler() {}

    /**
     * Tracked occupants per barrier id, and the last position each was seen inside.
     */
    private static final Map<Integer, Set<UUID>> INSIDERS = new HashMap<>();
    /**
     * Kept in step with INSIDERS. Snap-back targets come from here.
     */
    private static final Map<Integer, Map<UUID, net.minecraft.class_243>> INSIDE_POSITIONS = new HashMap<>();

    /**
     * Recently ejected entities, barrier id to entity to the handler tick until which re-entry
     * is watched. Expired rows are purged by the same passes that enforce them.
     */
    private static final Map<Integer, Map<UUID, Long>> RECENT_REJECTS = new HashMap<>();
    /**
     * 10 × 20 = 200 handler ticks, which is 10 s at 20 ticks per second.
     */
    private static final long REJECT_TRACK_TICKS = 10 * 20L; // snap on re-entry while tracked

    /**
     * Barriers that need the per-tick wall and aperture passes, and panel barriers.
     */
    @Nullable
    private static final Set<Integer> FAST = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> PANELS = ConcurrentHashMap.newKeySet();

    public static void markFast(int barrierId) { FAST.add(barrierId); }

    /** Indexes a new barrier. */
    public static void onBarrierCreated(net.minecraft.class_3218 level, Barrier barrier, BarriersConfig.BarrierType type) {
        if (barrier.isPanel()) PANELS.add(barrier.id);
        if (type != null && (type.containment || type.blockEntry) || keepsWallProxies(type, barrier)) FAST.add(barrier.id);
    }

    /** Melee-hittable barriers with integrity keep wall proxies, which the fast path moves. */
    private static boolean keepsWallProxies(@Nullable BarriersConfig.BarrierType type, Barrier barrier) {
        return type != null && type.meleeHittable && barrier.maxIntegrity > 0;
    }

    private static List<Barrier> fastBarriers() { return indexed(FAST); }

    private static List<Barrier> panelBarriers() { return indexed(PANELS); }

    private static List<Barrier> indexed(Set<Integer> index) {
        if (index.isEmpty()) return List.of();
        List<Barrier> out = new ArrayList<>(index.size());
        for (int id : index) {
            Barrier barrier = BarrierManager.byId(id);
            // A concurrent key set tolerates removal during this iteration.
            if (barrier == null) index.remove(id); // barrier no longer exists
            else out.add(barrier);
        }
        return out;
    }

    /** Rebuilds the indexes after each pulse round, catching removals that skipped the index. */
    private static void refreshIndexes() {
        // After a round, a barrier stays on the fast path only while it has captives, pending
        // rejects, an aperture direction, or wall proxies to keep (melee-hittable with integrity).
        // A containment or block-entry type alone is not enough, unlike in onBarrierCreated.
        FAST.clear();
        PANELS.clear();
        for (Barrier barrier : BarrierManager.all()) {
            if (barrier.isPanel()) PANELS.add(barrier.id);
            Set<UUID> captives = INSIDERS.get(barrier.id);
            Map<UUID, Long> rejects = RECENT_REJECTS.get(barrier.id);
            if ((captives != null && !captives.isEmpty()) || (rejects != null && !rejects.isEmpty())
                    || barrier.apertureDir != null
                    || keepsWallProxies(BarrierManager.typeDef(barrier), barrier)) FAST.add(barrier.id);
        }
    }

    @org.jetbrains.annotations.Nullable
    private static net.minecraft.class_3218 levelFor(MinecraftServer server, Barrier barrier) {
        return BarrierManager.levelFor(barrier.dimension);
    }

    /**
     * Panel barriers have no inside to hold, so any matching entity in the panel is pushed off
     * the plane toward the side it is on.
     */
    private static void panelWallPass(MinecraftServer server, BarriersConfig config) {
        for (Barrier barrier : panelBarriers()) {
            if (!BarrierManager.isOperational(barrier)) continue;
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null || !(type.containment || type.blockEntry)) continue;
            net.minecraft.class_3218 level = levelFor(server, barrier);
            if (level == null || !worthFastChecking(level, barrier, config)) continue;

            // Plane position is fixed; distance is measured along the normal axis only.
            net.minecraft.class_243 p0 = barrier.points.get(0);
            net.minecraft.class_243 p1 = barrier.points.get(1);
            int axis = barrier.panelNormalAxis();
            // The plane sits at the midpoint of the two corners along the normal axis. Corners at
            // 10 and 11 give a plane at 10.5.
            double planeD = (Barrier.comp(p0, axis) + Barrier.comp(p1, axis)) / 2.0;

            net.minecraft.class_238 area = new net.minecraft.class_238(
                    Math.min(p0.field_1352, p1.field_1352), Math.min(p0.field_1351, p1.field_1351), Math.min(p0.field_1350, p1.field_1350),
                    Math.max(p0.field_1352, p1.field_1352), Math.max(p0.field_1351, p1.field_1351), Math.max(p0.field_1350, p1.field_1350))
                    .method_1014(1.0);
            for (net.minecraft.class_1309 entity : level.method_8390(
                    net.minecraft.class_1309.class, area,
                    e -> e.method_5805()
                            && barrier.contains(e.method_19538())
                            && ((type.containment && BarrierFilters.matchesContainment(barrier, type, e))
                                || (type.blockEntry && BarrierFilters.matchesBlockEntry(barrier, type, e)))
                            && !BarrierFilters.hasAnySkill(e, type.containmentBypassSkills))) {
                double delta = Barrier.comp(entity.method_19538(), axis) - planeD;
                // An entity exactly on the plane goes to the positive side.
                double side = delta >= 0 ? 1 : -1;
                net.minecraft.class_243 toward = axis == 0 ? new net.minecraft.class_243(side, 0, 0)
                        : (axis == 1 ? new net.minecraft.class_243(0, side, 0) : new net.minecraft.class_243(0, 0, side));
                // Land 0.9 blocks from the plane on the entity's side.
                double correction = 0.9 - Math.abs(delta);
                BarrierEventHandler.forceTeleport(entity, entity.method_19538().method_1019(toward.method_1021(correction)));
                // At least 0.1 of push along the normal, even when the configured strength is zero
                // or negative.
                entity.method_18799(toward.method_1021(Math.max(0.1, type.wallPushStrength)));
                entity.field_6037 = true;
                BarrierVisuals.impactFlare(level, barrier, type,
                        new net.minecraft.class_243(entity.method_23317(), entity.method_23318() + entity.method_17682() / 2.0F, entity.method_23321()));
            }
        }
    }

    /** Whether the pulse's entity work is worth running: a player is near enough. */
    private static boolean worthPulsing(net.minecraft.class_3218 level, Barrier barrier, BarriersConfig config) {
        return worthFastChecking(level, barrier, config);
    }

    /** Whether a player is close enough to the barrier to bother checking it. */
    public static boolean worthChecking(net.minecraft.class_3218 level, Barrier barrier) {
        return worthFastChecking(level, barrier, BarriersConfig.get());
    }

    private static boolean worthFastChecking(net.minecraft.class_3218 level, Barrier barrier, BarriersConfig config) {
        double range = config.fastWallPlayerRange;
        // A zero or negative range turns the gate off, so every barrier is always checked.
        if (range <= 0) return true; // gate disabled
        // The reach includes the radius, with a negative radius treated as 0. A range of 32 around
        // a 10-radius barrier checks 42 blocks from its centre.
        return level.method_18458(barrier.x, barrier.y, barrier.z, range + Math.max(0, barrier.radius));
    }

    /**
     * While a block-entry barrier has an open aperture, entities that come in through it are
     * adopted as occupants instead of being ejected.
     */
    private static void aperturePass(MinecraftServer server) {
        for (Barrier barrier : fastBarriers()) {
            if (!BarrierManager.isOperational(barrier)) continue;
            net.minecraft.class_3218 level = levelFor(server, barrier);
            if (level == null) continue;
            long gameTime = level.method_8510();
            if (!barrier.hasAperture(gameTime)) continue;
            if (!worthFastChecking(level, barrier, BarriersConfig.get())) continue; // nobody near
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null || !type.blockEntry) continue;

            Set<UUID> insiders = INSIDERS.get(barrier.id);
            // Entities are adopted only into a set a pulse or a priming call has already created.
            // Membership is never started here.
            if (insiders == null) continue; // no pulse has primed this barrier yet

            Map<UUID, Long> rejects = RECENT_REJECTS.get(barrier.id);
            for (net.minecraft.class_1309 entity : entitiesNear(level, barrier)) {
                if (barrier.contains(entity.method_19538()) && barrier.inAperture(entity.method_19538(), gameTime)
                        && insiders.add(entity.method_5667())) {
                    INSIDE_POSITIONS.computeIfAbsent(barrier.id, ignored -> new HashMap<>())
                            .put(entity.method_5667(), entity.method_19538());
                    // An adopted entity is no longer a reject, so the wall pass will not throw it
                    // back out.
                    if (rejects != null) rejects.remove(entity.method_5667()); // let it be tracked now
                }
            }
        }
    }

    /**
     * The per-tick physical boundary: holds tracked captives inside containment barriers and
     * throws recently rejected entities back out of block-entry barriers.
     */
    private static void physicalWallPass(MinecraftServer server, BarriersConfig config) {
        for (Barrier barrier : fastBarriers()) {
            if (!BarrierManager.isOperational(barrier)) continue;
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null) continue;
            // Wall proxies are kept for every melee-hittable barrier, even ones without
            // containment or block entry.
            if (keepsWallProxies(type, barrier)) {
                net.minecraft.class_3218 proxyLevel = levelFor(server, barrier);
                if (proxyLevel != null) updateWallProxies(proxyLevel, barrier);
            }

            if (!type.containment && !type.blockEntry) continue;
            Set<UUID> captives = INSIDERS.get(barrier.id);
            Map<UUID, Long> rejects = RECENT_REJECTS.get(barrier.id);
            boolean hasCaptives = type.containment && captives != null && !captives.isEmpty();
            boolean hasRejects = type.blockEntry && rejects != null && !rejects.isEmpty();
            // Barriers with nothing to hold or watch end here, after two map reads.
            if (!hasCaptives && !hasRejects) continue; // empty barriers cost two map reads, nothing more

            net.minecraft.class_3218 level = levelFor(server, barrier);
            if (level == null || !worthFastChecking(level, barrier, config)) continue;

            if (hasCaptives) {
                Map<UUID, net.minecraft.class_243> positions =
                        INSIDE_POSITIONS.computeIfAbsent(barrier.id, ignored -> new HashMap<>());
                // Iterates over a copy because captives are removed inside the loop.
                for (UUID id : List.copyOf(captives)) {
                    if (!(level.method_14190(id) instanceof net.minecraft.class_1309 entity) || !entity.method_5805()) continue;
                    if (barrier.contains(entity.method_19538())) {
                        positions.put(id, entity.method_19538()); // still inside
                        continue;
                    }
                    if (!BarrierFilters.hasAnySkill(entity, type.containmentBypassSkills)
                            && BarrierFilters.matchesContainment(barrier, type, entity)
                            && !barrier.inAperture(entity.method_19538(), level.method_8510())) {
                        snapBack(level, barrier, type, entity, positions.get(id));
                    } else {
                        // Bypassed, no longer held, or left through an open aperture.
                        captives.remove(id);
                        positions.remove(id);
                    }
                }
            }

            if (hasRejects) {
                // Iterates over a copy because entries are removed inside the loop.
                for (Map.Entry<UUID, Long> reject : List.copyOf(rejects.entrySet())) {
                    // Each stored value is the tick at which watching ends, stamped as ticks +
                    // 200.
                    if (reject.getValue() < ticks) {
                        rejects.remove(reject.getKey()); // tracking window elapsed
                        continue;
                    }
                    if (!(level.method_14190(reject.getKey()) instanceof net.minecraft.class_1309 entity)
                            || !entity.method_5805() || !barrier.contains(entity.method_19538())) continue;
                    if (!BarrierFilters.hasAnySkill(entity, type.containmentBypassSkills)
                            && BarrierFilters.matchesBlockEntry(barrier, type, entity)) {
                        // A young entity still within its spawn grace stops being watched instead
                        // of being ejected.
                        if (withinSpawnGrace(entity, config)) {
                            rejects.remove(reject.getKey());
                        } else if (barrier.inAperture(entity.method_19538(), level.method_8510())) {
                            // Crossing through an open aperture is allowed.
                            rejects.remove(reject.getKey());
                        } else {
                            ejectOut(level, barrier, type, entity);
                            // Each ejection re-arms the window, so an entity that keeps pushing
                            // back in stays watched for another 200 ticks.
                            rejects.put(reject.getKey(), ticks + REJECT_TRACK_TICKS);
                        }
                    } else {
                        rejects.remove(reject.getKey()); // bypassed or no longer filtered; free to return
                    }
                }
            }
        }
    }

    /** Wall proxy entity id to the barrier it stands for. */
    private static final Map<UUID, Integer> PROXY_TO_BARRIER = new HashMap<>();

    public static final String PROXY_TAG = "dravovik_wall";
    /** Extra distance beyond the radius at which players get a wall proxy. */
    private static final double PROXY_REACH = 5.0;

    /**
     * Handler tick counter, separate from game time. Reject and absent expiries are stamped
     * against it and compared with it, so they stay consistent between levels whose game times
     * differ. It only advances in onServerTick.
     */
    private static int ticks = 0;

    public static void onServerTick(MinecraftServer server) {
        long perfT0 = BarrierPerf.begin();
        try {
            perfTimedTick(server);
        } finally {
            BarrierPerf.end("pulse", perfT0);
        }
    }

    private static void perfTimedTick(MinecraftServer server) {
        BarriersConfig config = BarriersConfig.get();
        // At least 5 ticks between pulses, so a zero, negative or tiny setting cannot make the
        // modulo below divide by zero. For example, 0.5 s gives 10 ticks and 0.1 s gives 2, which
        // is raised to 5.
        int interval = Math.max(5, (int) Math.round(config.pulseIntervalSeconds * 20));
        ticks++;

        // Physical-wall tick: skipped on pulse ticks, where the pulse does the same work.
        int wallTicks = Math.max(1, config.containmentCheckTicks);
        long fastT0 = BarrierPerf.begin();
        // With an interval of 20 and wall ticks of 2, the wall passes run on ticks 2, 4, … 18 and
        // 22, but not on 20, where the pulse snaps and ejects instead.
        if (ticks % wallTicks == 0 && ticks % interval != 0) {
            physicalWallPass(server, config);
            panelWallPass(server, config);
        }
        // The aperture pass runs every tick, so entities crossing an open aperture are adopted
        // before a wall pass can throw them back.
        aperturePass(server);
        BarrierPerf.end("fastwall", fastT0);

        // Drop tracked state of barriers that are no longer operational.
        if (ticks % interval == 0) {
            sweepStaleState(server);
        }

        // ── Shell visuals ─────────────────
        int visualTicks = config.steadyParticles ? 2 : Math.max(2, config.visualIntervalTicks);
        if (config.renderParticles && ticks % visualTicks == 0) {
            renderPass(server, config);
        }
        CastService.tick(server);
        RhoAiasService.tick(server);
        BarrierFloatService.tick(server);
        ContainmentService.tick(server);
        SpellCircle.tick(server);
        WornShellService.tick(server);
        DefensiveWallService.tick(server);
        BlackCasingService.tick(server);

        // Push changed barriers to clients.
        BarrierSync.syncIfChanged(server);

        if (ticks % interval != 0) {
            return;
        }

        List<Barrier> collapsed = new ArrayList<>();
        // Iterates over a copy because the pulse and the anchor check can remove barriers from the
        // manager.
        for (Barrier barrier : List.copyOf(BarrierManager.all())) {
            // Shield surfaces, floats and containment rings are only pulsed while fading.
            if ((barrier.isShieldSurface() || barrier.isBarrierFloat() || barrier.isContainmentRings())
                    && !BarrierManager.isFading(barrier)) continue;
            net.minecraft.class_3218 level = levelFor(server, barrier);
            if (level == null) continue;
            // Skipped while the chunk at the barrier's centre is not loaded.
            if (!level.method_22340(net.minecraft.class_2338.method_49637(barrier.x, barrier.y, barrier.z))) continue;
            // Anchored barriers also require their anchor; otherwise the barrier is removed.
            if (barrier.anchored && !BarrierManager.isFading(barrier)) {
                net.minecraft.class_2338 ap = net.minecraft.class_2338.method_10092(barrier.anchorPos);
                // An unloaded anchor chunk would read as a missing anchor; wait for it to load.
                if (!level.method_22340(ap)) continue;
                if (!(level.method_8321(ap) instanceof BarrierAnchorBlockEntity anchor) || !anchor.ownsBarrier(barrier)) {
                    cleanupBarrier(level.method_8503(), barrier, BarrierEvents.RemoveCause.REMOVED); // anchor gone or rebound → barrier is silently removed
                    continue;
                }
            }
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null) continue;

            pulse(level, barrier, type, config, interval, collapsed);
        }
        // Collapses run after the loop, so every barrier is pulsed before any is shattered.
        for (Barrier barrier : collapsed) {
            collapse(server, barrier);
        }
        // Rebuild the fast-path indexes so removals that skipped them stop costing anything.
        refreshIndexes();
    }

    /** Renders the shell of every formed, non-veil barrier that a player can see. */
    private static void renderPass(MinecraftServer server, BarriersConfig config) {
        double range = config.barrierRenderRange;
        for (Barrier barrier : BarrierManager.all()) {
            if (!BarrierManager.isOperational(barrier)) continue;
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type == null || type.veil) continue; // the veil owns its visuals
            net.minecraft.class_3218 level = levelFor(server, barrier);
            if (level == null) continue;
            long now = level.method_8510();
            if (BarrierManager.isFading(barrier)
                    || now - barrier.createdTick < BarrierManager.formTicks()) continue; // fading or still forming
            double reach = range + Math.max(0.0, barrier.radius);
            if (!level.method_18458(barrier.x, barrier.y, barrier.z, reach)) continue; // out of sight
            BarrierVisuals.renderShell(level, barrier, type);
        }
    }

    /** Cache of living entities near each barrier, refreshed at most every SNAPSHOT_TICKS ticks. */
    private static final Map<Integer, List<net.minecraft.class_1309>> NEARBY = new HashMap<>();

    private static final Map<Integer, Long> NEARBY_TICK = new HashMap<>();

    private static final int SNAPSHOT_TICKS = 5;

    /** Living entities within the barrier's radius plus 8 blocks, cached briefly per barrier. */
    public static List<class_1309> entitiesNear(class_3218 level, Barrier barrier) {
        long now = level.method_8510();
        Long stamp = NEARBY_TICK.get(barrier.id);
        // The cache is keyed to this level's game time. Callers within 5 ticks get the same list
        // instance, including entities that may have died since it was taken, so it must not be
        // modified.
        if (stamp != null && now - stamp < SNAPSHOT_TICKS) {
            List<class_1309> cached = NEARBY.get(barrier.id);
            if (cached != null) return cached;
        }
        class_243 center = barrier.center();
        double reach = barrier.radius + 8.0;
        class_238 box = new class_238(center, center)
                .method_1009(reach, barrier.isTriangle() ? barrier.height + 8.0 : reach, reach);
        List<class_1309> list = level.method_8390(class_1309.class, box, class_1309::method_5805);
        NEARBY.put(barrier.id, list);
        NEARBY_TICK.put(barrier.id, now);
        return list;
    }

    /** Barrier id to a map of player id to that player's wall proxy entity id. */
    private static final Map<Integer, Map<UUID, UUID>> WALL_PROXIES = new HashMap<>(); // barrier -> player -> wall proxy

    private static void updateWallProxies(net.minecraft.class_3218 level, Barrier barrier) {
        Map<UUID, UUID> proxies = WALL_PROXIES.computeIfAbsent(barrier.id, ignored -> new HashMap<>());
        // Players within radius + 5 + 2 blocks of the centre qualify for a proxy. A 10-radius
        // barrier gives 17 blocks, which is compared squared as 289.
        double reach = barrier.radius + PROXY_REACH + 2.0;
        double reachSqr = reach * reach;
        net.minecraft.class_243 center = barrier.center();
        for (net.minecraft.class_3222 player : level.method_18456()) {
            UUID existing = proxies.get(player.method_5667());
            // Spectators and owners get no proxy.
            boolean near = !player.method_7325()
                    && !barrier.isOwner(player.method_5667())
                    && player.method_19538().method_1025(center) <= reachSqr;
            // No wall within the search range, or the player is not eligible, so any existing
            // proxy is removed.
            net.minecraft.class_243 anchor = near ? nearestWall(barrier, player.method_33571()) : null;
            if (anchor == null) {
                if (existing != null) {
                    discardProxy(level, proxies.remove(player.method_5667()));
                }
                continue;
            }
            // Reuses the live proxy. If it no longer exists, a new one is spawned below and
            // overwrites the link.
            if (existing != null && level.method_14190(existing) instanceof class_8150 proxy) {
                // Centre the 2.5-high box on the surface point.
                proxy.method_5814(anchor.field_1352, anchor.field_1351 - 1.25, anchor.field_1350);
                continue;
            }
            // The proxy starts at the wall point, lowered by 1.25 so the 2.5-high box is centred
            // on it.
            class_8150 spawned = class_1299.field_42623.method_5883(level);
            // A failed spawn is retried on the next pass.
            if (spawned == null) continue;
            spawned.method_5814(anchor.field_1352, anchor.field_1351 - 1.25, anchor.field_1350);
            // The entity's saved data is round-tripped so that the width, height and response keys
            // take effect on the spawned proxy.
            net.minecraft.class_2487 proxyTag = spawned.method_5647(new net.minecraft.class_2487());
            proxyTag.method_10548("width", 2.5f);
            proxyTag.method_10548("height", 2.5f);
            proxyTag.method_10556("response", false);
            spawned.method_5651(proxyTag);
            spawned.method_5780(PROXY_TAG);
            level.method_8649(spawned);
            proxies.put(player.method_5667(), spawned.method_5667());
            // The reverse link lets barrierForProxy resolve hits on this proxy.
            PROXY_TO_BARRIER.put(spawned.method_5667(), barrier.id);
        }
        // Drop links for players who disconnected.
        for (Map.Entry<UUID, UUID> entry : List.copyOf(proxies.entrySet())) {
            if (level.method_8503().method_3760().method_14602(entry.getKey()) == null) {
                discardProxy(level, entry.getValue());
                proxies.remove(entry.getKey());
            }
        }
    }

    /** Nearest surface point from {@code from}, stepped along the ray toward (or away from) the centre. */
    @Nullable
    private static net.minecraft.class_243 nearestWall(Barrier barrier, net.minecraft.class_243 from) {
        boolean fromInside = barrier.contains(from);
        net.minecraft.class_243 center = barrier.center();
        net.minecraft.class_243 dir = center.method_1020(from);
        // Horizontal for triangular prisms.
        dir = new net.minecraft.class_243(dir.field_1352, barrier.isTriangle() ? 0 : dir.field_1351, dir.field_1350);
        // Closer than 0.1 blocks to the centre in the plane that is searched, so there is no
        // direction to step along.
        if (dir.method_1027() < 0.01) return null; // standing at the exact centre: no wall direction
        // From inside, steps go away from the centre; from outside, they go toward it. Each step
        // is 0.5 blocks.
        net.minecraft.class_243 step = dir.method_1029().method_1021(fromInside ? -0.5 : 0.5);
        net.minecraft.class_243 p = from;
        // Ten half-block steps search 5 blocks. A wall farther away yields null.
        for (int i = 0; i < Math.ceil(10.0); i++) {
            net.minecraft.class_243 next = p.method_1019(step);
            if (barrier.contains(next) != fromInside) {
                // Returns the midpoint between the last point on the start side and the first
                // point across, which is 0.25 blocks past p.
                return p.method_1019(step.method_1021(0.5));
            }
            p = next;
        }
        return null;
    }

    private static void discardProxy(net.minecraft.class_3218 level, @org.jetbrains.annotations.Nullable UUID uuid) {
        if (uuid == null) return;
        PROXY_TO_BARRIER.remove(uuid);
        if (level.method_14190(uuid) instanceof class_8150 proxy) {
            proxy.method_31472();
        }
    }

    /**
     * Drops tracked state and wall proxies of barriers that are no longer operational, and old
     * thorn bite timestamps.
     */
    private static void sweepStaleState(MinecraftServer server) {
        Set<Integer> live = new HashSet<>();
        for (Barrier barrier : BarrierManager.all()) {
            if (BarrierManager.isOperational(barrier)) live.add(barrier.id);
        }
        INSIDERS.keySet().removeIf(id -> !live.contains(id));
        INSIDE_POSITIONS.keySet().removeIf(id -> !live.contains(id));
        RECENT_REJECTS.keySet().removeIf(id -> !live.contains(id));
        ABSENT_INSIDERS.keySet().removeIf(id -> !live.contains(id));

        NEARBY.keySet().removeIf(id -> !live.contains(id));
        NEARBY_TICK.keySet().removeIf(id -> !live.contains(id));
        long now = server.method_30002().method_8510();
        // Bites older than 1,200 ticks, which is 60 s at 20 ticks per second, are forgotten.
        THORN_BITES.values().removeIf(t -> t < now - 1_200); // forget bites older than a minute
        for (Integer barrierId : List.copyOf(WALL_PROXIES.keySet())) {
            if (live.contains(barrierId)) continue;
            Map<UUID, UUID> proxies = WALL_PROXIES.remove(barrierId);
            if (proxies == null) continue;
            // The proxy's level is not stored, so every level is asked to discard it.
            for (net.minecraft.class_3218 level : server.method_3738()) {
                for (UUID proxyId : proxies.values()) discardProxy(level, proxyId);
            }
        }
    }

    /** Removes every wall proxy entity and forgets all proxy links. */
    public static void discardAllProxies(MinecraftServer server) {
        for (net.minecraft.class_3218 level : server.method_3738()) {
            for (Map<UUID, UUID> proxies : WALL_PROXIES.values()) {
                for (UUID proxyId : proxies.values()) discardProxy(level, proxyId);
            }
        }
        WALL_PROXIES.clear();
        PROXY_TO_BARRIER.clear();
    }

    /**
     * Occupants that vanished from the world while inside (e.g. logged out), barrier id to
     * entity to the handler tick at which they are forgotten.
     */
    private static final Map<Integer, Map<UUID, Long>> ABSENT_INSIDERS = new HashMap<>();

    /**
     * 24,000 handler ticks, which is 20 minutes at 20 ticks per second.
     */
    private static final long ABSENT_RETAIN_TICKS = 24_000L; // about one game day

    /** True while the entity is a tracked occupant, present or recently absent. */
    @org.jetbrains.annotations.Nullable
    public static boolean isOccupant(Barrier barrier, UUID playerId) {
        Set<UUID> live = INSIDERS.get(barrier.id);
        if (live != null && live.contains(playerId)) return true;
        Map<UUID, Long> absent = ABSENT_INSIDERS.get(barrier.id);
        return absent != null && absent.containsKey(playerId);
    }

    /** Reverse lookup for a wall proxy; null for unknown proxies. */
    public static Barrier barrierForProxy(UUID proxyUuid) {
        Integer id = PROXY_TO_BARRIER.get(proxyUuid);
        return id == null ? null : BarrierManager.byId(id);
    }

    private static final double CONTACT_BAND = 0.35;

    /** Updates membership when an entity teleports across a barrier's boundary. */
    public static void onTeleportAcross(net.minecraft.class_3218 level, net.minecraft.class_1309 entity,
            net.minecraft.class_243 from, net.minecraft.class_243 to) {
        UUID id = entity.method_5667();
        for (Barrier barrier : BarrierManager.in(level)) {
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            // Panels have no inside, so crossing one never changes membership.
            if (type == null || barrier.isPanel() || !(type.containment || type.blockEntry)) continue;
            boolean fromInside = barrier.contains(from);
            boolean toInside = barrier.contains(to);
            if (fromInside == toInside) continue; // no crossing
            if (toInside) {
                Set<UUID> inside = INSIDERS.get(barrier.id);
                // Only a set that already exists gains the entity. The position is recorded either
                // way, for a later snap-back.
                if (inside != null) inside.add(id);
                INSIDE_POSITIONS.computeIfAbsent(barrier.id, ignored -> new HashMap<>()).put(id, to);
                Map<UUID, Long> rejects = RECENT_REJECTS.get(barrier.id);
                if (rejects != null) rejects.remove(id);
            } else {
                Set<UUID> inside = INSIDERS.get(barrier.id);
                if (inside != null) inside.remove(id);
                Map<UUID, net.minecraft.class_243> positions = INSIDE_POSITIONS.get(barrier.id);
                if (positions != null) positions.remove(id);
            }
        }
    }

    /** Containment snap-back: to the last known inside point, or to the wall along the centre line. */
    private static void snapBack(net.minecraft.class_3218 level, Barrier barrier, BarriersConfig.BarrierType type,
            net.minecraft.class_1309 entity, @org.jetbrains.annotations.Nullable net.minecraft.class_243 lastInside) {
        // The target must fit the body's half-width inside, not just its centre.
        double half = bodyClearance(entity);
        net.minecraft.class_243 target;
        // The last inside point is used only if the body's half-width fits around it on all six
        // axis directions. Otherwise the target is the wall point, inset by that half-width.
        if (lastInside != null && fitsInside(barrier, lastInside, half)) {
            target = lastInside;
        } else {
            target = surfacePoint(barrier, entity.method_19538(), true, half);
        }
        BarrierEventHandler.forceTeleport(entity, target);
        shove(level, barrier, type, entity, true);
    }

    /** Block-entry ejection: nearest surface outward, raised out of solid blocks when needed. */
    static void ejectOut(net.minecraft.class_3218 level, Barrier barrier, BarriersConfig.BarrierType type, net.minecraft.class_1309 entity) {
        net.minecraft.class_243 target = surfacePoint(barrier, entity.method_19538(), false);
        target = avoidSuffocation(level, entity, target);
        BarrierEventHandler.forceTeleport(entity, target);
        shove(level, barrier, type, entity, false);
    }

    /**
     * Moves the target up until the entity's height fits in non-suffocating blocks, falling back
     * to the ground surface.
     */
    static net.minecraft.class_243 avoidSuffocation(net.minecraft.class_3218 level, net.minecraft.class_1309 entity, net.minecraft.class_243 target) {
        // Height in whole blocks, rounded up with a minimum of 1. A 1.8-high body needs 2 clear
        // blocks.
        int height = Math.max(1, net.minecraft.class_3532.method_15386(entity.method_17682()));
        if (columnClear(level, target, height)) return target;
        net.minecraft.class_2338 base = net.minecraft.class_2338.method_49637(target.field_1352, target.field_1351, target.field_1350);
        // Tries up to 20 whole blocks above the target's block, keeping x and z.
        for (int dy = 1; dy <= 20; dy++) {
            net.minecraft.class_243 raised = new net.minecraft.class_243(target.field_1352, base.method_10264() + dy, target.field_1350);
            if (columnClear(level, raised, height)) return raised;
        }
        // Nothing clear within reach (buried column): settle on the ground surface rather than
        // return the suffocating point.
        int surface = level.method_8624(net.minecraft.class_2902.class_2903.field_13203, base.method_10263(), base.method_10260());
        return new net.minecraft.class_243(target.field_1352, surface, target.field_1350);
    }

    private static boolean columnClear(net.minecraft.class_3218 level, net.minecraft.class_243 pos, int height) {
        net.minecraft.class_2338 foot = net.minecraft.class_2338.method_49637(pos.field_1352, pos.field_1351, pos.field_1350);
        for (int i = 0; i < height; i++) {
            net.minecraft.class_2338 block = foot.method_10086(i);
            if (level.method_8320(block).method_26228(level, block)) return false;
        }
        return true;
    }

    /** Arms anti-re-entry tracking for an entity that was just ejected. */
    static void trackReject(Barrier barrier, net.minecraft.class_1309 entity) {
        FAST.add(barrier.id);
        RECENT_REJECTS.computeIfAbsent(barrier.id, ignored -> new HashMap<>())
                .put(entity.method_5667(), ticks + REJECT_TRACK_TICKS);
    }

    /** Nearest surface point inward (true) or outward (false), stepped along the centre ray. */
    private static net.minecraft.class_243 surfacePoint(Barrier barrier, net.minecraft.class_243 from, boolean inward) {
        return surfacePoint(barrier, from, inward, 0.0);
    }

    private static net.minecraft.class_243 surfacePoint(Barrier barrier, net.minecraft.class_243 from, boolean inward, double inset) {
        if (barrier.isCube()) return cubeSurfacePoint(barrier, from, inward, inset);
        net.minecraft.class_243 center = barrier.center();
        net.minecraft.class_243 rawDir = center.method_1020(from);
        net.minecraft.class_243 dir = new net.minecraft.class_243(rawDir.field_1352, barrier.isTriangle() ? 0 : rawDir.field_1351, rawDir.field_1350);
        // At the centre, +x is used so the ray is still defined.
        if (dir.method_1027() < 0.01) dir = new net.minecraft.class_243(1, 0, 0); // standing at centre: pick any direction
        net.minecraft.class_243 unit = dir.method_1029();
        net.minecraft.class_243 step = unit.method_1021(inward ? 0.5 : -0.5);
        net.minecraft.class_243 p = from;
        // 256 half-block steps cover 128 blocks.
        for (int i = 0; i < 256; i++) { // up to 128 blocks
            // Stops at the first point on the target side, then adds one more half step. The
            // result lands 0.5 to 1 block past the crossing.
            if (barrier.contains(p) == inward) {
                net.minecraft.class_243 surface = p.method_1019(step);
                if (inset <= 0) return surface;
                // Move the body half-width further along the same ray.
                net.minecraft.class_243 fit = surface.method_1019(unit.method_1021(inward ? inset : -inset));
                // If adding the inset crosses the far side, the shape cannot hold the body, and
                // the centre is used instead.
                if (inward && !barrier.contains(fit)) return center; // too small to body-fit
                return fit;
            }
            p = p.method_1019(step);
        }
        return inward ? center : from; // fallback (degenerate shape)
    }

    /**
     * Cube surface point: inward clamps into the box; outward exits through the nearest side or
     * top face.
     */
    private static net.minecraft.class_243 cubeSurfacePoint(Barrier barrier, net.minecraft.class_243 from, boolean inward, double inset) {
        net.minecraft.class_243 p0 = barrier.points.get(0);
        net.minecraft.class_243 p1 = barrier.points.get(1);
        double minx = Math.min(p0.field_1352, p1.field_1352), maxx = Math.max(p0.field_1352, p1.field_1352);
        double miny = Math.min(p0.field_1351, p1.field_1351), maxy = Math.max(p0.field_1351, p1.field_1351);
        double minz = Math.min(p0.field_1350, p1.field_1350), maxz = Math.max(p0.field_1350, p1.field_1350);
        // Horizontal margin: 0.5 plus the body half-width.
        double edge = 0.5 + Math.max(0.0, inset);
        if (inward) {
            return new net.minecraft.class_243(
                    insetClamp(from.field_1352, minx, maxx, edge),
                    insetClamp(from.field_1351, miny, maxy, 0.05),
                    insetClamp(from.field_1350, minz, maxz, edge));
        }
        // Outward: pick the nearest side or top face; never through the floor.
        double dw = from.field_1352 - minx, de = maxx - from.field_1352;
        double dn = from.field_1350 - minz, ds = maxz - from.field_1350;
        double du = maxy - from.field_1351;
        // Ties resolve in the order min-x, max-x, min-z, max-z, then top. The floor is never an
        // exit.
        double door = Math.min(dw, Math.min(de, Math.min(dn, Math.min(ds, du))));
        if (door == dw) return new net.minecraft.class_243(minx - edge, from.field_1351, from.field_1350);
        if (door == de) return new net.minecraft.class_243(maxx + edge, from.field_1351, from.field_1350);
        if (door == dn) return new net.minecraft.class_243(from.field_1352, from.field_1351, minz - edge);
        if (door == ds) return new net.minecraft.class_243(from.field_1352, from.field_1351, maxz + edge);
        return new net.minecraft.class_243(from.field_1352, maxy + 0.05, from.field_1350); // just over the top
    }

    /** Clamps into [lo + margin, hi - margin], or to the midpoint when the span is too small. */
    private static double insetClamp(double v, double lo, double hi, double margin) {
        // With a span of 1.5 and a margin of 0.8 there is no room for the margin, so the midpoint
        // is used.
        if (hi - lo <= margin * 2) return (lo + hi) / 2;
        return Math.max(lo + margin, Math.min(hi - margin, v));
    }

    /** The body half-width a wall snap-back must clear. */
    private static double bodyClearance(net.minecraft.class_1309 entity) {
        double clearance = entity.method_17681() * 0.5;
        return Math.max(0.0, clearance);
    }

    private static boolean fitsInside(Barrier barrier, net.minecraft.class_243 at, double half) {
        if (!barrier.contains(at)) return false;
        if (half <= 0) return true;
        // Only six axis probes are checked, not the box corners.
        return barrier.contains(at.method_1031(half, 0, 0))
                && barrier.contains(at.method_1031(-half, 0, 0))
                && barrier.contains(at.method_1031(0, half, 0))
                && barrier.contains(at.method_1031(0, -half, 0))
                && barrier.contains(at.method_1031(0, 0, half))
                && barrier.contains(at.method_1031(0, 0, -half));
    }

    /** Wall-pressure impulse with an impact flare. */
    private static void shove(net.minecraft.class_3218 level, Barrier barrier, BarriersConfig.BarrierType type,
                              net.minecraft.class_1309 entity, boolean inward) {
        net.minecraft.class_243 dir = barrier.center().method_1020(entity.method_19538());
        // The push is horizontal; a fixed 0.2 lift is added below.
        dir = new net.minecraft.class_243(dir.field_1352, 0, dir.field_1350);
        if (dir.method_1027() < 0.01) dir = new net.minecraft.class_243(1, 0, 0); // standing at centre: push any way
        // At least 0.1 of push, even for a zero or negative configured strength.
        dir = dir.method_1029().method_1021(Math.max(0.1, type.wallPushStrength));
        if (!inward) dir = dir.method_1021(-1); // away from the centre
        entity.method_18799(dir.method_1031(0, 0.2, 0));
        entity.field_6037 = true;
        BarrierVisuals.impactFlare(level, barrier, type,
                new net.minecraft.class_243(entity.method_23317(), entity.method_23318() + entity.method_17682() / 2.0F, entity.method_23321()));
    }

    /**
     * One barrier pulse: finishes dispels and shatters, charges upkeep, reconciles membership,
     * applies effects, enforces block entry and containment, and updates integrity.
     */
    private static void pulse(net.minecraft.class_3218 level, Barrier barrier, BarriersConfig.BarrierType type,
                              BarriersConfig config, int intervalTicks, List<Barrier> collapsed) {
        double intervalSeconds = intervalTicks / 20.0;

        // ── Dispel: remove once the dispel animation has run.
        if (barrier.dispelTick > 0) {
            // While a dispel runs, the pulse does nothing else: no upkeep, no effects, no
            // membership changes.
            if (level.method_8510() - barrier.dispelTick >= BarrierManager.dispelTicks()) {
                cleanupBarrier(level.method_8503(), barrier);
            }
            return;
        }

        if (barrier.shatterTick > 0) {
            // Clamped to at least 1 tick.
            int anim = Math.max(1, config.shatterAnimTicks);
            if (level.method_8510() - barrier.shatterTick >= anim) {
                cleanupBarrier(level.method_8503(), barrier, BarrierEvents.RemoveCause.COLLAPSED);
            }
            return;
        }

        // ── Durability: a broken shell loses a layer or collapses.
        if (barrier.maxIntegrity > 0 && barrier.integrity <= 0) {
            // A shell already broken before this pulse loses a layer, or collapses, before any
            // upkeep is charged.
            if (breakLayer(level, barrier, type)) return; // a spare layer took the blow; the shell lives
            collapsed.add(barrier);
            return;
        }

        // ── Upkeep: online owners pay; nothing happens while no owner is online.
        double upkeep = BarrierManager.upkeepPerSecond(type, barrier) * intervalSeconds;
        if (upkeep > 0) {
            List<IExistence> pockets = new ArrayList<>(2);
            boolean ownerOnline = false;
            boolean exempt = false;
            for (UUID ownerId : new UUID[]{barrier.owner, barrier.coOwner}) {
                if (ownerId == null) continue;
                net.minecraft.class_3222 owner = level.method_8503().method_3760().method_14602(ownerId);
                if (owner == null) continue;
                ownerOnline = true;
                // One online owner passing this check exempts the whole pulse from upkeep, even if
                // the other owner is online and could pay.
                if (owner.method_56992()) {
                    exempt = true;
                } else {
                    IExistence pocket = TensuraStorages.getExistenceFrom(owner);
                    if (pocket != null) pockets.add(pocket);
                }
            }
            // With no owner online, membership is dropped and the rest of the pulse is skipped.
            // The next pulse with an owner online therefore counts as a first pulse again, so
            // non-anchored barriers adopt whatever is inside instead of ejecting it.
            if (!ownerOnline) {
                INSIDERS.remove(barrier.id);
                return;
            }
            // Upkeep that cannot be paid collapses the barrier.
            if (!exempt && !FamilyBondHandler.charge(level, barrier, type, pockets, upkeep)) {
                collapsed.add(barrier); // upkeep could not be paid
                return;
            }
        }

        // ── Entity effects & membership ──
        Set<UUID> wasInside = INSIDERS.get(barrier.id);
        // Until a pulse stores a set, the barrier has no membership. On that first pulse unknown
        // entities inside are adopted, not ejected, unless the barrier is anchored, and no owner
        // alerts fire. This way a barrier raised around beings keeps them rather than throwing
        // them out.
        boolean firstPulse = wasInside == null;
        if (firstPulse) wasInside = Set.of();

        Set<UUID> nowInside = new HashSet<>();
        List<net.minecraft.class_1309> insideEntities = new ArrayList<>();
        double drain = 0; // contact wear this pulse, spent once after the scan

        // Out of player range, the scan is empty and the stored membership is left as it was.
        boolean worthy = worthPulsing(level, barrier, config);
        List<net.minecraft.class_1309> entities = worthy ? entitiesNear(level, barrier) : List.of();
        for (net.minecraft.class_1309 entity : entities) {
            boolean inside = barrier.contains(entity.method_19538());
            // Any part of the body inside counts for effects.
            boolean reaching = inside || bodyReachesInside(barrier, entity);
            if (inside) insideEntities.add(entity);
            boolean contactCharged = false;
            boolean matches = BarrierFilters.matches(barrier, type, entity);
            // Effects may also hit the owner when the type says so.
            boolean applyEffects = matches
                    || (type.effectsAffectOwner && barrier.isOwner(entity.method_5667())
                        && BarrierFilters.matchesIgnoringOwner(barrier, type, entity));
            boolean tracked = wasInside.contains(entity.method_5667());
            boolean safe = BarrierFilters.hasAnySkill(entity, type.containmentBypassSkills);

            if (inside) {
                // Ejection needs an entity that is untracked, unprotected by skills or spawn
                // grace, and matched by block entry. It also needs a non-panel barrier that is
                // either past its first pulse or anchored.
                if (!barrier.isPanel() && (!firstPulse || barrier.anchored) && !tracked && type.blockEntry && !safe
                        && !withinSpawnGrace(entity, config)
                        && BarrierFilters.matchesBlockEntry(barrier, type, entity)) {
                    // An untracked intruder: throw it out and watch for re-entry.
                    ejectOut(level, barrier, type, entity);
                    trackReject(barrier, entity);
                    drain += contactDrain(barrier, type, entity, 1.0);
                    continue;
                }
                nowInside.add(entity.method_5667());
                boolean contains = type.containment && BarrierFilters.matchesContainment(barrier, type, entity);
                if (!applyEffects && !matches && !contains) continue;
                if (applyEffects) {
                    applyFieldEffects(barrier, type, entity, intervalTicks);
                }
                if (contains) {
                    INSIDE_POSITIONS.computeIfAbsent(barrier.id, ignored -> new HashMap<>())
                            .put(entity.method_5667(), entity.method_19538());
                    drain += contactDrain(barrier, type, entity, 1.0);
                    contactCharged = true;
                }
                if (matches && type.alertOwner && !firstPulse && !tracked
                        && BarrierFilters.epOf(entity) >= Math.max(0, type.alertOwnerMinEP)) {
                    alertOwner(level, barrier, entity);
                }
            } else if (!barrier.isPanel() && type.containment && tracked
                    && !safe
                    && !barrier.inAperture(entity.method_19538(), level.method_8510())
                    && BarrierFilters.matchesContainment(barrier, type, entity)) {
                // A contained being got out: put it back and charge the escape.
                java.util.Map<UUID, net.minecraft.class_243> positions =
                        INSIDE_POSITIONS.computeIfAbsent(barrier.id, ignored -> new HashMap<>());
                snapBack(level, barrier, type, entity, positions.get(entity.method_5667()));
                // A captive put back stays a member.
                nowInside.add(entity.method_5667());
                // Escapes wear the wall at least as much as an ordinary contact.
                drain += contactDrain(barrier, type, entity, Math.max(1.0, type.escapeDrainMultiplier));
                contactCharged = true;
            } else if (reaching) {
                // A tracked entity partly outside, with its centre out but its body reaching in,
                // keeps its membership.
                if (tracked) nowInside.add(entity.method_5667());
                if (applyEffects) {
                    applyFieldEffects(barrier, type, entity, intervalTicks);
                }
            }
            // A plain touch is charged at most once per entity per pulse, and only when inside or
            // pressing inward.
            if (!contactCharged && matches && touchingShell(barrier, entity)
                    && (inside || pressingInward(barrier, entity))) {
                drain += contactDrain(barrier, type, entity, 1.0);
            }
            // Thorns hurt matching beings touching a containment or block-entry shell.
            if (type.thornsLevel > 0 && matches
                    && (type.containment || type.blockEntry)
                    && touchingShell(barrier, entity)) {
                bite(level, barrier, type, entity);
            }
        }

        // Store the new membership, keeping occupants that vanished from the world for a while.
        if (worthy) {
            retainAbsentInsiders(level, barrier, wasInside, entities, nowInside);
            INSIDERS.put(barrier.id, nowInside);
            // The barrier stays on the fast path while it has members, an aperture direction, or
            // wall proxies to keep.
            if (!nowInside.isEmpty() || barrier.apertureDir != null || keepsWallProxies(type, barrier)) {
                FAST.add(barrier.id);
            } else {
                FAST.remove(barrier.id);
            }
        }

        // Fold this pulse's contact wear and regeneration into integrity, once.
        if (barrier.maxIntegrity > 0) {
            drain *= BarrierManager.shapeDamageFactor(barrier, true);
            if (drain > 0) barrier.lastDamageMillis = System.currentTimeMillis();
            double regen = type.integrityRegenPerSecond * intervalSeconds;
            if (type.survivor) {
                CustomBarriersConfig.Uniques.Survivor cfg = CustomBarriersConfig.get().uniques.survivor;
                // Undamaged for the configured delay: heal a fraction of max per second.
                long quiet = System.currentTimeMillis() - barrier.lastDamageMillis;
                // A heal delay of 5 s means 5,000 ms without wear.
                if (drain <= 0 && quiet >= (long) (cfg.healDelaySeconds * 1000.0)) {
                    // The survivor rate is a fraction of max per second. A rate of 0.02 on a max
                    // of 500 over a 1 s interval heals 10.
                    regen += barrier.maxIntegrity * Math.max(0.0, cfg.healPercentPerSecond) * intervalSeconds;
                }
            }
            if (barrier.isLeonShell() && drain <= 0) {
                // Undamaged for the configured delay: repair a percentage of max per second.
                BarriersConfig leonCfg = BarriersConfig.get();
                long quiet = System.currentTimeMillis() - barrier.lastDamageMillis;
                if (quiet >= (long) (Math.max(0.0, leonCfg.leonRepairDelaySeconds) * 1000.0)) {
                    // The Leon rate is a percent. A rate of 2 on a max of 500 over a 1 s interval
                    // repairs 10.
                    regen += barrier.maxIntegrity * Math.max(0.0, leonCfg.leonRepairPercentPerSecond) / 100.0 * intervalSeconds;
                }
            }
            // Capped at max but not floored, so integrity can go negative.
            barrier.integrity = Math.min(barrier.maxIntegrity, barrier.integrity - drain + regen);
            BarrierManager.markDirty();
            if (barrier.integrity <= 0 && !breakLayer(level, barrier, type)) {
                collapsed.add(barrier);
                return;
            }
        }

        if (type.nuclearBomb) {
            NuclearBombHandler.charge(level, barrier);
        }

        EnvyHandler.onPulse(level, barrier, type, insideEntities);
        SoulConsumeHandler.onPulse(level, barrier, type, insideEntities);
        MurdererHandler.onPulse(level, barrier, type, insideEntities);
        // Beings no longer inside are released from suppression.
        for (net.minecraft.class_1309 dropped : entities) {
            // Release uses list membership, so an entity scanned but not inside this pulse is
            // restored.
            if (!insideEntities.contains(dropped)
                    && MurdererHandler.isSuppressed(dropped.method_5667())) {
                MurdererHandler.restore(dropped);
            }
        }

        // Public pulse event.
        if (worthy) {
            BarrierEvents.PULSE.invoker()
                    .onPulse(level, barrier, type, insideEntities);
        }

        // The owner and beings the barrier does not target receive its protective effects.
        if (!type.protectedEffects.isEmpty()) {
            List<net.minecraft.class_1293> protectedEffects = parsedEffects(type.protectedEffects, intervalTicks);
            if (!protectedEffects.isEmpty()) {
                for (net.minecraft.class_1309 entity : insideEntities) {
                    // Targets other than the owner are skipped; the owner always receives the
                    // protective effects.
                    if (!isOwner(barrier, entity) && BarrierFilters.matches(barrier, type, entity)) continue;
                    for (net.minecraft.class_1293 effect : protectedEffects) {
                        entity.method_6092(new net.minecraft.class_1293(effect)); // fresh copy — applied instances are not reusable
                    }
                }
            }
        }
    }

    /**
     * Keeps occupants that left the world (not seen by the scan and not loaded) as absent
     * insiders for a while, so they still count when they come back. Absent entries seen again
     * or expired are dropped.
     */
    private static void retainAbsentInsiders(net.minecraft.class_3218 level, Barrier barrier,
                                             Set<UUID> previous, List<net.minecraft.class_1309> scanned, Set<UUID> inside) {
        Map<UUID, Long> absent = ABSENT_INSIDERS.get(barrier.id);
        boolean missMade = false;
        for (UUID id : previous) {
            if (!inside.contains(id)) {
                missMade = true;
                break;
            }
        }
        // Nothing left since the last pulse and nothing absent, so there is nothing to reconcile.
        if (!missMade && (absent == null || absent.isEmpty())) {
            return;
        }
        Set<UUID> seen = new HashSet<>(scanned.size() * 2);
        for (net.minecraft.class_1309 entity : scanned) {
            seen.add(entity.method_5667());
        }
        for (UUID id : previous) {
            if (inside.contains(id)) continue;
            if (!seen.contains(id)) {
                if (level.method_14190(id) == null) {
                    // Only occupants the level cannot find by id are kept as absent. A loaded
                    // occupant that is simply out of the scan box is dropped from membership.
                    if (absent == null) absent = ABSENT_INSIDERS.computeIfAbsent(barrier.id, ignored -> new HashMap<>());
                    // putIfAbsent keeps the first expiry, so later pulses do not push the
                    // retention window forward.
                    absent.putIfAbsent(id, ticks + ABSENT_RETAIN_TICKS);
                }
            }
        }
        if (absent == null) return;
        // An absent occupant seen again by the scan is dropped here. If it is still inside, it is
        // already in the new set.
        absent.keySet().removeAll(seen);
        absent.values().removeIf(expiry -> expiry <= ticks);
        // Absent occupants count as members of the stored set, so on return they are treated as
        // tracked and are not ejected.
        inside.addAll(absent.keySet());
        if (absent.isEmpty()) ABSENT_INSIDERS.remove(barrier.id);
    }

    /**
     * Integrity wear from one contact: a percentage of max integrity scaled by the intruder's EP
     * against the owner's, plus flat per-EP and per-entity terms, times {@code weight}.
     */
    private static double contactDrain(Barrier barrier, BarriersConfig.BarrierType type, net.minecraft.class_1309 entity, double weight) {
        // Each contact is worth a percentage of max integrity, scaled by EP ratio and clamped,
        // plus flat per-EP and per-entity terms, all times weight. For example, with max 1000, 2%,
        // intruder EP 5000 against owner EP 10000, and exponent 1, the ratio is 0.5 and the first
        // term is 10 before the flat terms.
        if (barrier.maxIntegrity <= 0) return 0;
        // The owner and tamed or allied beings never wear the wall.
        if (barrier.isOwner(entity.method_5667())) return 0;
        if (BarrierFilters.isTamedOrAllied(entity)) return 0;
        // Anchored barriers are not worn by passive mobs.
        if (barrier.anchored && isPassive(entity)) return 0;
        double drain = 0;
        if (type.contactDrainPercentPerSecond > 0) {
            double eta = BarrierFilters.epOf(entity);
            double dirMod = Math.max(0.0, eta);
            double ref = referenceEp(barrier, dirMod);
            // With no owner EP available, referenceEp returns the intruder's EP, so the ratio is
            // 1.
            double ratio = ref <= 0 ? 1.0 : dirMod / ref;
            // An exponent of 0 makes every ratio, including 0, count as 1.
            double mod = Math.pow(ratio, Math.max(0.0, type.contactDrainEpExponent));
            mod = Math.max(Math.max(0.0, type.contactDrainMinMultiplier),
                    Math.min(Math.max(0.0, type.contactDrainMaxMultiplier), mod));
            drain += barrier.maxIntegrity * (type.contactDrainPercentPerSecond / 100.0) * mod;
        }
        drain += BarrierFilters.epOf(entity) * Math.max(0.0, type.integrityDrainPerEP)
                + Math.max(0.0, type.contactDrainPerEntity);
        return drain * Math.max(0.0, weight);
    }

    /** Not a player, not a monster, and not a mob with a target. */
    private static boolean isPassive(net.minecraft.class_1309 e) {
        // Players and monsters never count as passive. Other mobs count as passive only while they
        // have no target.
        if (e instanceof net.minecraft.class_1657) return false;
        if (e instanceof net.minecraft.class_1569) return false;
        return !(e instanceof net.minecraft.class_1308 mob) || mob.method_5968() == null;
    }

    /**
     * The barrier's EP reference for contact wear: the cached owner EP, else the online owner's
     * live EP (which is then cached), else the fallback.
     */
    private static double referenceEp(Barrier barrier, double dirFallback) {
        // A positive cached value is returned without consulting the live owner.
        if (barrier.ownerEp > 0) return barrier.ownerEp;
        net.minecraft.server.MinecraftServer server = BarrierManager.server();
        if (server != null && barrier.owner != null) {
            net.minecraft.class_3222 owner = server.method_3760().method_14602(barrier.owner);
            if (owner != null) {
                double live = BarrierFilters.epOf(owner);
                if (live > 0) {
                    barrier.ownerEp = live;
                    return live;
                }
            }
        }
        return dirFallback;
    }

    private static final class_2960 ANTI_SKILL_EFFECT = class_2960.method_60655("tensura", "anti_skill");

    /**
     * Applies the barrier's effects and ignition; anti-skill spares beings whose EP exceeds the
     * owner's by more than the configured ratio.
     */
    private static void applyFieldEffects(Barrier barrier, BarriersConfig.BarrierType type, class_1309 entity,
            int intervalTicks) {
        boolean spareAntiSkill = false;
        double maxRatio = BarriersConfig.get().antiSkillMaxEpRatio;
        if (maxRatio > 0 && type.effects.contains("tensura:anti_skill") && !barrier.isOwner(entity.method_5667())) {
            double theirs = BarrierFilters.epOf(entity);
            double ours = referenceEp(barrier, theirs);
            // With a ratio of 2 and owner EP 1000, an intruder above 2000 EP is spared anti-skill.
            // Other effects still apply.
            spareAntiSkill = ours > 0 && theirs > ours * maxRatio;
        }
        for (class_1293 effect : parsedEffects(type.effects, intervalTicks)) {
            if (spareAntiSkill && effect.method_5579().method_40226(ANTI_SKILL_EFFECT)) continue;
            entity.method_6092(new class_1293(effect)); // fresh copy per entity
        }
        if (type.igniteSeconds > 0) {
            entity.method_5639((float) type.igniteSeconds);
        }
    }

    /** Last thorn bite game time per entity. */
    private static final Map<UUID, Long> THORN_BITES = new ConcurrentHashMap<>();

    /** Thorn damage on shell contact, rate-limited per entity. */
    private static void bite(class_3218 level, Barrier barrier, BarriersConfig.BarrierType type, class_1309 entity) {
        CustomBarriersConfig.Uniques.Thorns cfg = CustomBarriersConfig.get().uniques.thorns;
        long now = level.method_8510();
        // The gap is at least 1 tick. An interval of 1.5 s gives 30 ticks.
        long gap = (long) (Math.max(0.05, cfg.intervalSeconds) * 20.0);
        Long last = THORN_BITES.get(entity.method_5667());
        if (last != null && now - last < gap) return;
        // The stamp is set before the damage check, so a zero-damage config still uses up the
        // window.
        THORN_BITES.put(entity.method_5667(), now);
        // Thorn level is clamped to 0–10 before scaling.
        double damage = Math.max(0.0, cfg.damagePerLevel) * Math.max(0, Math.min(10, type.thornsLevel));
        if (damage <= 0) return;
        entity.method_5643(level.method_48963().method_48831(), (float) damage);
        BarrierVisuals.impactFlare(level, barrier, type,
                entity.method_19538().method_1031(0.0, entity.method_17682() / 2.0F, 0.0));
    }

    /** Whether any corner, edge midpoint or centre of the entity's box is inside the barrier. */
    private static boolean bodyReachesInside(Barrier barrier, net.minecraft.class_1309 entity) {
        net.minecraft.class_238 box = entity.method_5829();
        // 27 sample points, taken at the min, the mid and the max of each axis.
        double[] xs = {box.field_1323, (box.field_1323 + box.field_1320) / 2.0, box.field_1320};
        double[] ys = {box.field_1322, (box.field_1322 + box.field_1325) / 2.0, box.field_1325};
        double[] zs = {box.field_1321, (box.field_1321 + box.field_1324) / 2.0, box.field_1324};
        for (double x : xs) {
            for (double y : ys) {
                for (double z : zs) {
                    if (barrier.contains(new net.minecraft.class_243(x, y, z))) return true;
                }
            }
        }
        return false;
    }

    private static boolean pressingInward(Barrier barrier, net.minecraft.class_1309 entity) {
        net.minecraft.class_243 velocity = entity.method_18798();
        // Nearly still bodies do not press. Otherwise, more than 0.01 of velocity must point
        // toward the centre.
        if (velocity.method_1027() < 0.0001) return false;
        net.minecraft.class_243 inward = barrier.center().method_1020(entity.method_19538());
        return inward.method_1027() >= 1.0E-6 && velocity.method_1026(inward.method_1029()) > 0.01;
    }

    /** Whether the shell lies within the body half-width plus the contact band of the body's centre. */
    private static boolean touchingShell(Barrier barrier, net.minecraft.class_1309 entity) {
        net.minecraft.class_243 body = entity.method_19538().method_1031(0.0, entity.method_17682() * 0.5, 0.0);
        // A 0.6-wide body probes 0.65 blocks from its middle.
        double reach = entity.method_17681() * 0.5 + CONTACT_BAND;
        boolean inside = barrier.contains(body);
        return barrier.contains(body.method_1031(reach, 0.0, 0.0)) != inside
                || barrier.contains(body.method_1031(-reach, 0.0, 0.0)) != inside
                || barrier.contains(body.method_1031(0.0, reach, 0.0)) != inside
                || barrier.contains(body.method_1031(0.0, -reach, 0.0)) != inside
                || barrier.contains(body.method_1031(0.0, 0.0, reach)) != inside
                || barrier.contains(body.method_1031(0.0, 0.0, -reach)) != inside;
    }

    /** Breaks one layer and restores integrity from the next; false when no spare layer is left. */
    private static boolean breakLayer(class_3218 level, Barrier barrier, BarriersConfig.BarrierType type) {
        // The last layer cannot break into another, so the caller collapses the barrier.
        if (barrier.layersRemaining <= 1) return false;
        BarrierVisuals.shatter(level, barrier, type, false);
        barrier.layersRemaining--;
        BarrierEvents.LAYER_BREAK.invoker().onLayerBreak(level, barrier, barrier.layersRemaining);
        // The carry is multiplied directly against the old max. A carry of 0.25 on 400 adds 100 to
        // the next layer's base.
        double carry = Math.max(0.0, type.layerCarryPercent) * barrier.maxIntegrity;
        double base = barrier.baseLayerIntegrity > 0 ? barrier.baseLayerIntegrity : barrier.maxIntegrity;
        barrier.maxIntegrity = BarrierManager.roundHealth(base + carry);
        barrier.integrity = barrier.maxIntegrity;
        barrier.lastDamageMillis = System.currentTimeMillis();
        BarrierManager.markDirty();
        return true;
    }

    private static void discardProxiesFor(MinecraftServer server, Barrier barrier) {
        Map<UUID, UUID> proxies = WALL_PROXIES.remove(barrier.id);
        if (proxies == null) return;
        for (class_3218 level : server.method_3738()) {
            for (UUID proxyId : proxies.values()) discardProxy(level, proxyId);
        }
    }

    /** Removes the barrier, as dispelled if a dispel was running, and purges its tracked state. */
    static void cleanupBarrier(MinecraftServer server, Barrier barrier) {
        cleanupBarrier(server, barrier, barrier.dispelTick > 0 ? BarrierEvents.RemoveCause.DISPELLED
                : BarrierEvents.RemoveCause.REMOVED);
    }

    /** Removes the barrier with the given cause and purges its tracked state and proxies. */
    static void cleanupBarrier(MinecraftServer server, Barrier barrier, BarrierEvents.RemoveCause cause) {
        // The manager removal comes first, then every per-barrier map, so no pass finds leftover
        // tracking for an id that is gone.
        BarrierManager.remove(barrier.id, cause);
        INSIDERS.remove(barrier.id);
        INSIDE_POSITIONS.remove(barrier.id);
        RECENT_REJECTS.remove(barrier.id);
        ABSENT_INSIDERS.remove(barrier.id);
        NEARBY.remove(barrier.id);

        NEARBY_TICK.remove(barrier.id);
        Map<UUID, UUID> proxies = WALL_PROXIES.remove(barrier.id);
        if (proxies != null) {
            for (net.minecraft.class_3218 level : server.method_3738()) {
                for (UUID uuid : proxies.values()) discardProxy(level, uuid);
            }
        }
    }

    /** Starts a dispel and drops the barrier's tracked state; false when the barrier is unknown. */
    public static boolean dispelGracefully(MinecraftServer server, Barrier barrier) {
        if (barrier == null || BarrierManager.byId(barrier.id) == null) return false;
        // A fading barrier is reported as handled without starting a second dispel.
        if (BarrierManager.isFading(barrier)) return true; // already going away
        BarrierManager.dispel(barrier);
        INSIDERS.remove(barrier.id);
        INSIDE_POSITIONS.remove(barrier.id);
        RECENT_REJECTS.remove(barrier.id);
        ABSENT_INSIDERS.remove(barrier.id);
        discardProxiesFor(server, barrier);
        return true;
    }

    /** Removes a barrier now, shattering it first when asked for a collapse. */
    public static void removeImmediately(MinecraftServer server, Barrier barrier, BarrierEvents.RemoveCause cause,
            boolean shatter) {
        if (barrier == null || BarrierManager.byId(barrier.id) == null) return;
        if (shatter && cause == BarrierEvents.RemoveCause.COLLAPSED) {
            collapse(server, barrier);
        } else {
            cleanupBarrier(server, barrier, cause);
        }
    }

    /** A baby spawned inside a barrier becomes a tracked occupant instead of an intruder. */
    public static void adoptSpawnedInside(class_3218 level, class_1309 entity) {
        // Only entities passing this check are adopted; others are left to the usual pulse rules.
        if (!entity.method_6109()) return;
        for (Barrier barrier : BarrierManager.at(level, entity.method_19538())) {
            if (!BarrierManager.isOperational(level, barrier)) continue;
            // A baby can start tracking on a barrier that no pulse has primed yet.
            INSIDERS.computeIfAbsent(barrier.id, id -> new HashSet<>()).add(entity.method_5667());
            INSIDE_POSITIONS.computeIfAbsent(barrier.id, id -> new HashMap<>())
                    .put(entity.method_5667(), entity.method_19538());
            Map<UUID, Long> rejects = RECENT_REJECTS.get(barrier.id);
            if (rejects != null) rejects.remove(entity.method_5667());
        }
    }

    /** A player logging in inside a barrier counts as an occupant unless recently ejected. */
    public static void onPlayerJoin(class_3222 player) {
        if (player.method_37908() instanceof class_3218 level) {
            UUID id = player.method_5667();
            for (Barrier barrier : BarrierManager.at(level, player.method_19538())) {
                if (!BarrierManager.isOperational(level, barrier)) continue;
                Map<UUID, Long> rejects = RECENT_REJECTS.get(barrier.id);
                // Recently ejected players stay ejected.
                if (rejects != null && rejects.containsKey(id)) continue;
                // Anchored barriers start tracking; others only join an already primed set.
                Set<UUID> insiders = barrier.anchored
                        ? INSIDERS.computeIfAbsent(barrier.id, key -> new HashSet<>())
                        : INSIDERS.get(barrier.id);
                // A non-anchored barrier without a primed set does not start tracking on join.
                if (insiders == null) continue;
                insiders.add(id);
                INSIDE_POSITIONS.computeIfAbsent(barrier.id, key -> new HashMap<>()).put(id, player.method_19538());
            }
        }
    }

    private static boolean withinSpawnGrace(net.minecraft.class_1309 entity, BarriersConfig config) {
        // Grace applies only to young entities whose age is below the configured ticks; a negative
        // setting disables it.
        return entity.method_6109() && entity.field_6012 < Math.max(0, config.spawnEjectionGraceTicks);
    }

    /** Records everything already inside a newly anchored barrier as its occupants. */
    public static void primeAnchoredBarrier(class_3218 level, Barrier barrier) {
        BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
        if (type == null) return;
        Set<UUID> residents = new HashSet<>();
        for (class_1309 entity : entitiesNear(level, barrier)) {
            if (!barrier.contains(entity.method_19538())) continue;
            residents.add(entity.method_5667());
            INSIDE_POSITIONS.computeIfAbsent(barrier.id, ignored -> new HashMap<>())
                    .put(entity.method_5667(), entity.method_19538());
        }
        // Replaces any earlier membership with exactly what is inside now.
        INSIDERS.put(barrier.id, residents);
    }

    /** Collapses a barrier: shatter animation (or immediate removal), shards, and a nearby notice. */
    private static void collapse(MinecraftServer server, Barrier barrier) {
        boolean animating = BarrierManager.beginShatter(barrier);
        // When no animation starts, the barrier is removed at once with the collapse cause.
        if (!animating) {
            cleanupBarrier(server, barrier, BarrierEvents.RemoveCause.COLLAPSED);
        } else {
            INSIDERS.remove(barrier.id);
            INSIDE_POSITIONS.remove(barrier.id);
            RECENT_REJECTS.remove(barrier.id);
            ABSENT_INSIDERS.remove(barrier.id);
            discardProxiesFor(server, barrier);
        }
        for (class_3218 level : server.method_3738()) {
            // Only the barrier's own dimension, matched by its id string, gets the shards and the
            // notice.
            if (!level.method_27983().method_29177().toString().equals(barrier.dimension)) continue;
            BarriersConfig.BarrierType type = BarrierManager.typeDef(barrier);
            if (type != null) {
                BarrierVisuals.shatter(level, barrier, type, true);
            }
            // Custom, anchored and ephemeral barriers shatter without a chat notice.
            if (!"custom".equals(barrier.type) && !barrier.anchored && !barrier.ephemeral) {
                class_2561 message = class_2561.method_43470("A " + BarrierManager.prettyName(barrier.type)
                        + " barrier has shattered!")
                        .method_27695(class_124.field_1061, class_124.field_1067);
                for (class_3222 player : level.method_18456()) {
                    if (player.method_19538().method_1025(barrier.center()) < 25600.0) { // within 160 blocks
                        player.method_43496(message);
                    }
                }
            }
        }
        DravoVik.LOGGER.info("[DravoVik] Barrier #{} ({}) collapsed", barrier.id, barrier.type);
    }

    /** Tells the online owners that something entered their barrier. */
    private static void alertOwner(class_3218 level, Barrier barrier, class_1309 intruder) {
        class_2561 message = class_2561.method_43470(String.format("%s entered a barrier (EP %,.0f)",
                intruder.method_5477().getString(), BarrierFilters.epOf(intruder))).method_27692(class_124.field_1080);
        for (UUID ownerId : new UUID[]{barrier.owner, barrier.coOwner}) {
            if (ownerId == null) continue;
            class_3222 owner = level.method_8503().method_3760().method_14602(ownerId);
            if (owner != null) owner.method_43496(message);
        }
    }

    /** Parsed effect lists, keyed by the config list instance. */
    private static final Map<List<String>, List<class_1293>> EFFECT_CACHE = new IdentityHashMap<>();

    /** Parses "id" or "id*level" entries into effect instances lasting a little past the pulse. */
    private static List<class_1293> parsedEffects(List<String> configEntries, int intervalTicks) {
        // The cache is keyed by list identity and ignores intervalTicks. Durations are fixed by
        // the interval in force when a list is first parsed, and a different interval only takes
        // effect after reset(). A reloaded config with new list instances parses afresh.
        List<class_1293> cached = EFFECT_CACHE.get(configEntries);
        if (cached != null) return cached;
        List<class_1293> effects = new ArrayList<>();
        for (String raw : configEntries) {
            String id = raw.trim();
            int amplifier = 0;
            int star = id.lastIndexOf('*');
            // The index must be above 0, so a leading '*' is not taken as a level separator and
            // the whole entry is looked up as an id.
            if (star > 0) {
                try {
                    // Levels count from 1: "id*2" gives amplifier 1. "id*0" and negative levels
                    // clamp to amplifier 0.
                    amplifier = Math.max(0, Integer.parseInt(id.substring(star + 1).trim()) - 1);
                } catch (NumberFormatException e) {
                    // keep amplifier 0
                }
                id = id.substring(0, star).trim();
            }
            try {
                class_6880<class_1291> effect = class_7923.field_41174.method_55841(class_2960.method_60654(id))
                        .orElse(null);
                if (effect != null) {
                    // Each effect lasts 40 ticks past the pulse interval, so it overlaps the next
                    // pulse instead of lapsing. An interval of 20 gives 60 ticks.
                    effects.add(new class_1293(effect, intervalTicks + 40, amplifier, false, false, true));
                    continue;
                }
                DravoVik.LOGGER.warn("[DravoVik] Unknown effect '{}' in barrier config", raw);
            } catch (Exception e) {
                DravoVik.LOGGER.warn("[DravoVik] Bad effect entry '{}' in barrier config", raw);
            }
        }
        // Unknown or malformed entries are skipped and cached as such, so each one is warned about
        // only once per list.
        EFFECT_CACHE.put(configEntries, effects);
        return effects;
    }

    private static boolean isOwner(Barrier barrier, class_1309 entity) {
        return barrier.isOwner(entity.method_5667());
    }

    /** Clears cached effects and all tracked membership. */
    public static void reset() {
        EFFECT_CACHE.clear();
        INSIDERS.clear();
        INSIDE_POSITIONS.clear();
        RECENT_REJECTS.clear();
        ABSENT_INSIDERS.clear();
        NEARBY.clear();
        NEARBY_TICK.clear();
    }

}
