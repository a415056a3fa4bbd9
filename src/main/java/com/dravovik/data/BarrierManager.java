package com.dravovik.data;

import com.dravovik.anchor.BarrierAnchorBlockEntity;
import com.dravovik.api.BarrierEvents;
import com.dravovik.config.AnchorBarriersConfig;
import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.events.BarrierFilters;
import com.dravovik.events.BarrierVisuals;
import com.dravovik.util.HealthRounding;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1291;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Runtime facade over the persisted {@link BarrierData}.
 * <p>
 * All methods resolve the current {@link BarrierData} through the active
 * {@link MinecraftServer}; if no server is available (early startup) they no-op
 * or return safe defaults.
 */
public final class BarrierManager {
    private BarrierManager() {}

    @Nullable
    private static MinecraftServer server;

    /**
     * Bumped whenever the barrier set / any barrier's geometry changes so the
     * per-tick lookup caches ({@link #in} / {@link #at} / {@link #byId}) know to
     * rebuild instead of scanning the whole world every frame.
     */
    private static volatile int version = 0;

    public static void setServer(@Nullable MinecraftServer server) {
        BarrierManager.server = server;
        // The version bump and cleared caches stop lookups made against the previous server from
        // being reused.
        version++;
        LEVEL_BY_KEY.clear();
        levelCacheCount = -1;
        clearLookupCache();
        CAST_TIMES.clear();
    }

    /** Current lookup-cache version. */
    public static int version() { return version; }

    @Nullable
    public static MinecraftServer server() { return server; }

    @Nullable
    private static BarrierData data() {
        return server == null ? null : BarrierData.get(server);
    }

    public static List<Barrier> all() {
        BarrierData data = data();
        // A read-only view of the live list, so later adds and removes show through it.
        return data == null ? List.of() : Collections.unmodifiableList(data.barriers);
    }

    private record LevelCache(long tick, int version, List<Barrier> barriers) {}

    private static final Map<class_5321<class_1937>, LevelCache> IN_CACHE = new HashMap<>();

    /** Operational, non-fading barriers in {@code level}'s dimension. */
    public static List<Barrier> in(class_3218 level) {
        List<Barrier> all = all();
        if (all.isEmpty()) return List.of();
        long tick = level.method_8510();
        LevelCache cached = IN_CACHE.get(level.method_27983());
        // The cache holds for one tick and one version. Anchor presence is not versioned, so
        // checking the tick picks up anchors that appear or vanish within one tick.
        if (cached != null && cached.tick() == tick && cached.version() == version) return cached.barriers();
        String dim = level.method_27983().method_29177().toString();
        List<Barrier> out = new ArrayList<>();
        for (Barrier b : all) {
            if (b.dimension.equals(dim) && !isFading(b) && isOperational(level, b)) out.add(b);
        }
        // Empty results share List.of(), and callers get a read-only view either way.
        List<Barrier> result = out.isEmpty() ? List.of() : Collections.unmodifiableList(out);
        IN_CACHE.put(level.method_27983(), new LevelCache(tick, version, result));
        return result;
    }

    /**
     * Drop every lookup cache so the next
     * {@link #in}/{@link #at}/{@link #byId} call re-scans from current state.
     */
    public static void clearLookupCache() {
        lastAt = null;
        BY_ID = Map.of();
        byIdVersion = -1;
        byIdSize = -1;
        IN_CACHE.clear();
    }

    /**
     * Whether {@code barrier}'s source anchor (if any) is currently present and
     * owns it — non-anchored barriers are always operational. Called inside
     * {@link #in} with the level we're already filtering for.
     */
    public static boolean isOperational(class_3218 level, Barrier barrier) {
        if (!barrier.anchored) return true;
        if (!AnchorBarriersConfig.get().enabled) return false;
        if (!barrier.dimension.equals(level.method_27983().method_29177().toString())) return false;
        class_2338 pos = class_2338.method_10092(barrier.anchorPos);
        // This returns false before the block entity is read when the position check fails.
        if (!level.method_22340(pos)) return false;
        // Only the anchor that owns this barrier keeps it operational. Another anchor placed at
        // the same position does not.
        return level.method_8321(pos) instanceof BarrierAnchorBlockEntity be
                && be.ownsBarrier(barrier);
    }

    /** Dimension id -> loaded level, rebuilt whenever the server's level count
     *  changes. */
    private static final Map<String, class_3218> LEVEL_BY_KEY = new HashMap<>();
    private static int levelCacheCount = -1;

    @Nullable
    public static class_3218 levelFor(String dimension) {
        MinecraftServer s = server;
        if (s == null) return null;
        int count = s.method_29435().size();
        // The map rebuilds only when the level count changes. -1 forces the first build.
        if (levelCacheCount != count) {
            LEVEL_BY_KEY.clear();
            for (class_3218 level : s.method_3738()) {
                LEVEL_BY_KEY.put(level.method_27983().method_29177().toString(), level);
            }
            levelCacheCount = count;
        }
        return LEVEL_BY_KEY.get(dimension);
    }

    /** Same as {@link #isOperational(class_3218, Barrier)} but resolves the
     *  {@link class_3218} from the barrier's dimension string. */
    public static boolean isOperational(Barrier barrier) {
        if (!barrier.anchored) return true;
        class_3218 level = levelFor(barrier.dimension);
        return level != null && isOperational(level, barrier);
    }

    private record AtCache(class_5321<class_1937> dimension, long tick, int version,
                          double x, double y, double z, List<Barrier> barriers) {}

    private static AtCache lastAt;

    /** Barriers (active in the level's dimension) that contain {@code pos}. */
    public static List<Barrier> at(class_3218 level, class_243 pos) {
        List<Barrier> active = in(level);
        if (active.isEmpty()) return List.of();
        long tick = level.method_8510();
        AtCache c = lastAt;
        // This is a single-entry cache for the last query. It hits only on the same tick, version
        // and exact coordinates. The dimension key is compared by identity, so a different key
        // instance misses.
        if (c != null && c.tick() == tick && c.version() == version
                && c.dimension() == level.method_27983()
                && c.x() == pos.field_1352 && c.y() == pos.field_1351 && c.z() == pos.field_1350)
            return c.barriers();
        List<Barrier> out = null;
        for (Barrier b : active) if (b.contains(pos)) {
            if (out == null) out = new ArrayList<>(2);
            out.add(b);
        }
        List<Barrier> result = out == null ? List.of() : Collections.unmodifiableList(out);
        lastAt = new AtCache(level.method_27983(), tick, version, pos.field_1352, pos.field_1351, pos.field_1350, result);
        return result;
    }

    public static List<Barrier> at(class_1297 entity) {
        if (entity.method_37908() instanceof class_3218 level) return at(level, entity.method_19538());
        return List.of();
    }

    private static Map<Integer, Barrier> BY_ID = Map.of();
    private static int byIdVersion = -1;
    private static int byIdSize = -1;

    /**
     * Lookup by stable id. The id map is rebuilt only when the version or the
     * {@link #all()} size changes, so repeated lookups are O(1).
     */
    @Nullable
    public static Barrier byId(int id) {
        List<Barrier> all = all();
        if (all.isEmpty()) return null;
        // The size check catches adds or removes made straight on the barrier list without a
        // version bump.
        if (byIdVersion != version || byIdSize != all.size()) {
            Map<Integer, Barrier> m = new HashMap<>(all.size() * 2);
            for (Barrier b : all) m.put(b.id, b);
            BY_ID = m;
            byIdVersion = version;
            byIdSize = all.size();
        }
        return BY_ID.get(id);
    }

    /** Resolve the {@link BarriersConfig.BarrierType} for a barrier — barriers
     *  that carry their definition inline use it; everything else looks up the
     *  configured types. */
    @Nullable
    public static BarriersConfig.BarrierType typeDef(Barrier b) {
        // An inline definition takes precedence over the configured type of the same name.
        if (b.customType != null) return b.customType;
        return BarriersConfig.get().types.get(b.type);
    }

    // ---- creation --------------------------------------------------------

    /** Create a barrier of a preset type; radius clamped by scaling. */
    @Nullable
    public static Barrier create(class_3218 level, class_243 center, String type, double requestedRadius,
                                 @Nullable class_3222 owner) {
        BarriersConfig.BarrierType def = BarriersConfig.get().types.get(type);
        if (def == null) return null;

        double requested = requestedRadius > 0 ? requestedRadius : def.radius;
        double allowed = allowedRadius(def, owner);
        // The floor of 2 or minimumRadius is applied last, so it wins over a smaller allowed
        // radius. For example, allowed 3 with minimumRadius 5 still yields 5.
        double radius = Math.max(Math.max(2.0, BarriersConfig.get().minimumRadius), Math.min(requested, allowed));

        Barrier barrier = newBarrier(level, type, owner);
        if (barrier == null) return null;
        if (def.shape == null) barrier.shape = "sphere";
        else {
            String sh = def.shape.toLowerCase();
            // Preset types allow only three shapes besides the sphere. Anything else becomes a
            // sphere.
            barrier.shape = sh.equals("hexagon") || sh.equals("striped") || sh.equals("chained") ? sh : "sphere";
        }
        barrier.x = center.field_1352;
        barrier.y = center.field_1351;
        barrier.z = center.field_1350;
        barrier.radius = radius;
        finishCreate(level, barrier, def, resolveBuffs(def, owner));
        markCast(owner, type);
        chargeCast(owner, def);
        return barrier;
    }

    /** Create a barrier straight from a custom type definition — the shape comes
     *  from the definition (unknown shapes fall back to a sphere) and the radius
     *  is clamped the same way as {@link #create}. The definition travels with
     *  the barrier via {@code barrier.customType}. */
    @Nullable
    public static Barrier createCustom(class_3218 level, class_243 center, String typeName,
                                       BarriersConfig.BarrierType def, double requestedRadius,
                                       @Nullable class_3222 owner) {
        double requested = requestedRadius > 0 ? requestedRadius : def.radius;
        double allowed = allowedRadius(def, owner);
        double radius = Math.max(Math.max(2.0, BarriersConfig.get().minimumRadius), Math.min(requested, allowed));

        Barrier barrier = newBarrier(level, typeName, owner);
        if (barrier == null) return null;
        String sh = def.shape == null ? "sphere" : def.shape.toLowerCase();
        barrier.shape = switch (sh) {
            // Custom definitions unlock extra shapes. Matching runs on the lower-cased name.
            case "hexagon", "striped", "chained", "black_hole", "runic", "tanya", "leon" -> sh;
            default -> "sphere";
        };
        barrier.x = center.field_1352;
        barrier.y = center.field_1351;
        barrier.z = center.field_1350;
        barrier.radius = radius;
        barrier.customType = def;
        finishCreate(level, barrier, def, resolveBuffs(def, owner));
        markCast(owner, typeName);
        chargeCast(owner, def);
        return barrier;
    }

    /**
     * Create a barrier anchored to a {@link BarrierAnchorBlockEntity}.
     * The barrier sits at the anchor's block center; the {@link Barrier#anchored} flag +
     * {@link Barrier#anchorPos} / {@code anchorUuid} link it back to the anchor.
     */
    @Nullable
    public static Barrier createAnchored(class_3218 level, class_2338 anchorPos, UUID anchorUuid, @Nullable UUID owner,
                                         String ownerName, BarriersConfig.BarrierType def, double requestedRadius) {
        return createAnchored(level, anchorPos, anchorUuid, owner, ownerName, def, requestedRadius, null);
    }

    /** Create an anchor barrier. For a cube shape, six block extents around the
     *  anchor (-z, +z, -x, +x, -y, +y) give the exact box when provided;
     *  otherwise the box spans the radius. */
    @Nullable
    public static Barrier createAnchored(class_3218 level, class_2338 anchorPos, UUID anchorUuid, @Nullable UUID owner,
                                         String ownerName, BarriersConfig.BarrierType def, double requestedRadius,
                                         int @Nullable [] panel) {
        // Anchored barriers clamp only to [2, max(2, maxRadius)]. Neither allowedRadius nor
        // minimumRadius applies here.
        double liveRadius = Math.max(2.0, Math.min(requestedRadius, Math.max(2.0, def.maxRadius)));
        Barrier barrier = newBarrier(level, "barrier_anchor", null);
        if (barrier == null) return null;
        // Shape names are matched as given, case-sensitively. A null shape falls through to the
        // sphere.
        barrier.shape = switch (def.shape == null ? "" : def.shape) {
            case "striped", "hexagon", "chained", "leon", "cube" -> def.shape;
            default -> "sphere";
        };
        class_243 center = class_243.method_24953(anchorPos);
        barrier.x = center.field_1352;
        barrier.y = center.field_1351;
        barrier.z = center.field_1350;
        barrier.radius = liveRadius;
        if (barrier.shape.equals("cube")) {
            class_243 min;
            class_243 max;
            if (panel != null && panel.length == 6) {
                // Panel order is [-z, +z, -x, +x, -y, +y]. The +1 on the max side takes in the
                // anchor block itself. For an anchor at (10,64,10) and panel {2,3,1,1,0,4}, min is
                // (9,64,8) and max is (12,69,14).
                min = new class_243(anchorPos.method_10263() - panel[2], anchorPos.method_10264() - panel[4], anchorPos.method_10260() - panel[0]);
                max = new class_243(anchorPos.method_10263() + 1 + panel[3], anchorPos.method_10264() + 1 + panel[5], anchorPos.method_10260() + 1 + panel[1]);
            } else {
                class_243 reach = new class_243(liveRadius, liveRadius, liveRadius);
                min = center.method_1020(reach);
                max = center.method_1019(reach);
            }
            barrier.points = new ArrayList<>(List.of(min, max));
            // An asymmetric panel moves the center off the anchor block to the box midpoint. The
            // radius becomes the half-diagonal, so the broad-phase sphere still covers the whole
            // box.
            class_243 mid = min.method_1019(max).method_1021(0.5);
            barrier.x = mid.field_1352;
            barrier.y = mid.field_1351;
            barrier.z = mid.field_1350;
            barrier.radius = max.method_1020(mid).method_1033();
        }
        barrier.owner = owner;
        barrier.ownerName = ownerName == null ? "" : ownerName;
        // Snapshot the owner's EP if they are online; an offline owner keeps 0.
        if (owner != null && server != null) {
            class_3222 p = server.method_3760().method_14602(owner);
            if (p != null) barrier.ownerEp = BarrierFilters.epOf(p);
        }
        barrier.anchored = true;
        // Stored in packed long form. isOperational and the conflict scan unpack it with
        // method_10092.
        barrier.anchorPos = anchorPos.method_10063();
        barrier.anchorUuid = anchorUuid;
        barrier.customType = def;
        // Anchored barriers get no skill buffs and are neither cooled down nor charged for.
        finishCreate(level, barrier, def, Buffs.NONE);
        return barrier;
    }

    /** Create a flat panel between two corners. The thinnest axis is the panel's
     *  normal; the two in-plane axes are snapped outward to whole blocks (at least
     *  one block wide). Returns null when the selection is too narrow. */
    @Nullable
    public static Barrier createPanel(class_3218 level, class_243 c1, class_243 c2, String type,
                                      @Nullable class_3222 owner) {
        BarriersConfig.BarrierType def = BarriersConfig.get().types.get(type);
        if (def == null) return null;
        double[] spans = {Math.abs(c2.field_1352 - c1.field_1352), Math.abs(c2.field_1351 - c1.field_1351),
                Math.abs(c2.field_1350 - c1.field_1350)};
        int large = 0;
        for (int i = 1; i < 3; i++) if (spans[i] > spans[large]) large = i;
        // The normal is the thinnest of the remaining axes, so the three indices stay distinct.
        int normal = large == 0 ? 1 : 0;
        for (int i = 1; i < 3; i++) if (i != large && spans[i] < spans[normal]) normal = i;
        int mid = 3 - large - normal;
        // Example: c1 (0.3,64,0.2) and c2 (5.7,64.4,0.9) give spans 5.4 / 0.4 / 0.7. That makes x
        // large, y the normal and z mid, and since both in-plane spans are at least 0.5 the panel
        // is built.
        if (spans[large] < 0.5 || spans[mid] < 0.5) return null;
        double[] a = {c1.field_1352, c1.field_1351, c1.field_1350};
        double[] b = {c2.field_1352, c2.field_1351, c2.field_1350};
        for (int ax = 0; ax < 3; ax++) {
            if (ax == normal) continue;
            // Continuing the example, x snaps to 0..6 and z to 0..1. y keeps 64..64.4 because the
            // normal axis is never snapped.
            double lo = Math.floor(Math.min(a[ax], b[ax]));
            double hi = Math.ceil(Math.max(a[ax], b[ax]));
            // This keeps every in-plane edge at least one block long, even when floor and ceil
            // meet on a whole coordinate.
            if (hi - lo < 1.0) hi = lo + 1.0;
            a[ax] = lo;
            b[ax] = hi;
        }
        c1 = new class_243(a[0], a[1], a[2]);
        c2 = new class_243(b[0], b[1], b[2]);
        class_243 center = c1.method_1019(c2).method_1021(0.5);
        Barrier barrier = newBarrier(level, type, owner);
        if (barrier == null) return null;
        barrier.shape = "panel";
        barrier.points = new ArrayList<>(List.of(c1, c2));
        barrier.x = center.field_1352;
        barrier.y = center.field_1351;
        barrier.z = center.field_1350;
        // The radius is the half-diagonal from a corner, which bounds the whole panel for
        // broad-phase tests.
        barrier.radius = c1.method_1020(center).method_1033();
        finishCreate(level, barrier, def, resolveBuffs(def, owner));
        markCast(owner, type);
        chargeCast(owner, def);
        return barrier;
    }

    /** A held {@code rho_aias} shield; see {@link #createHeldShield}. */
    @Nullable
    public static Barrier createRhoAias(class_3218 level, class_3222 caster, class_243 pos, class_243 facing,
                                        double r, double flatness, BarriersConfig.BarrierType def) {
        return createHeldShield(level, caster, "rho_aias", pos, facing, r, flatness, def);
    }

    /** An ephemeral shield surface of {@code shape} facing along {@code facing};
     *  the flatness is clamped to [0.02, 1]. */
    @Nullable
    public static Barrier createHeldShield(class_3218 level, class_3222 caster, String shape, class_243 pos,
                                           class_243 facing, double r, double flatness,
                                           BarriersConfig.BarrierType def) {
        Barrier b = newBarrier(level, shape, caster);
        if (b == null) return null;
        b.ephemeral = true;
        b.customType = def;
        b.shape = shape;
        // For shield surfaces, points[0] holds the unit facing, not a position. moveTo relies on
        // isShieldSurface to leave it unshifted.
        b.points = new ArrayList<>(List.of(facing.method_1029()));
        b.x = pos.field_1352; b.y = pos.field_1351; b.z = pos.field_1350;
        b.radius = r;
        // height carries the flatness here, in [0.02, 1], not a height in blocks.
        b.height = Math.max(0.02, Math.min(1.0, flatness));
        finishCreate(level, b, def, Buffs.NONE);
        return b;
    }

    /** Re-aim a held shield: move its center and replace its facing. */
    public static void aimRhoAias(Barrier b, class_243 pos, class_243 facing) {
        b.x = pos.field_1352; b.y = pos.field_1351; b.z = pos.field_1350;
        // There is no version bump and no dirty mark. The tick-keyed caches in in() and at() see
        // the new pose from the next tick on.
        if (b.points.isEmpty()) b.points.add(facing.method_1029());
        else b.points.set(0, facing.method_1029());
    }

    @Nullable
    public static Barrier createDefensiveWall(class_3218 level, class_3222 caster, class_243 pos, class_243 facing,
                                               double width, double height, BarriersConfig.BarrierType def) {
        Barrier b = newBarrier(level, "defensive_wall", caster);
        if (b == null) return null;
        b.ephemeral = true;
        b.customType = def;
        b.shape = "defensive_wall";
        b.points = new ArrayList<>(List.of(facing.method_1029()));
        b.x = pos.field_1352; b.y = pos.field_1351; b.z = pos.field_1350;
        // Width has a floor of 0.5. height is clamped like a shield's flatness.
        b.radius = Math.max(0.5, width); b.height = Math.max(0.02, Math.min(1.0, height));
        finishCreate(level, b, def, Buffs.NONE);
        return b;
    }

    @Nullable
    public static Barrier createBarrierWalk(class_3218 level, class_3222 caster, class_243 pos, double r,
                                             BarriersConfig.BarrierType def) {
        Barrier b = newBarrier(level, "barrier_float", caster);
        if (b == null) return null;
        b.ephemeral = true;
        b.customType = def;
        b.shape = "barrier_float";
        b.x = pos.field_1352; b.y = pos.field_1351; b.z = pos.field_1350;
        b.radius = r;
        finishCreate(level, b, def, Buffs.NONE);
        return b;
    }

    /** Move a {@code barrier_float} barrier in place. */
    public static void moveBarrierFloat(Barrier b, class_243 pos) {
        b.x = pos.field_1352; b.y = pos.field_1351; b.z = pos.field_1350;
    }

    /** Reposition a carried barrier's center. Unlike {@link #moveTo}, the shape's
     *  points stay put and neither the version nor the dirty flag is touched. */
    public static void moveCarried(Barrier b, class_243 pos) {
        b.x = pos.field_1352; b.y = pos.field_1351; b.z = pos.field_1350;
    }

    /** Move a barrier to {@code pos}, shifting its points along by the same delta
     *  (except for shield surfaces, whose point is a facing), then mark dirty and
     *  bump the version. */
    public static void moveTo(Barrier b, class_243 pos) {
        // Delta must be taken before the center is overwritten, or it would always be zero.
        class_243 delta = pos.method_1020(b.center());
        b.x = pos.field_1352; b.y = pos.field_1351; b.z = pos.field_1350;
        // Every stored corner moves by the same delta, so the shape keeps its size and stays
        // around the new center.
        if (!b.points.isEmpty() && !b.isShieldSurface()) for (int i = 0; i < b.points.size(); i++) b.points.set(i, b.points.get(i).method_1019(delta));
        markDirty();
        version++;
    }

    /** Bump the version so the lookup caches rebuild after a barrier was changed
     *  in place without going through the manager's mutators. */
    public static void touch() { version++; }

    @Nullable
    public static Barrier createContainmentRings(class_3218 level, class_3222 caster, class_243 pos, double r,
                                                  BarriersConfig.BarrierType def) {
        Barrier b = newBarrier(level, "containment_rings", caster);
        if (b == null) return null;
        b.ephemeral = true;
        b.customType = def;
        b.shape = "containment_rings";
        b.x = pos.field_1352; b.y = pos.field_1351; b.z = pos.field_1350;
        b.radius = r;
        finishCreate(level, b, def, Buffs.NONE);
        return b;
    }

    @Nullable
    public static Barrier createWorn(class_3218 level, class_3222 caster, class_243 pos, double r,
                                     BarriersConfig.BarrierType def) {
        Barrier b = newBarrier(level, "worn_hex", caster);
        if (b == null) return null;
        b.ephemeral = true;
        b.customType = def;
        // A blank or null shape falls back to worn_hex.
        b.shape = (def.shape == null || def.shape.isBlank()) ? "worn_hex" : def.shape;
        b.x = pos.field_1352; b.y = pos.field_1351; b.z = pos.field_1350;
        // The radius has a floor of 0.6.
        b.radius = Math.max(0.6, r);
        finishCreate(level, b, def, Buffs.NONE);
        return b;
    }

    /** Create a triangular barrier from exactly 3 corner points. The corners become
     *  the barrier's points; the radius is the farthest corner from the centroid
     *  (XZ), which must be at least 2 and within {@link #allowedRadius}. */
    @Nullable
    public static Barrier createTriangle(class_3218 level, List<class_243> corners, String type,
                                         @Nullable class_3222 owner) {
        BarriersConfig.BarrierType def = BarriersConfig.get().types.get(type);
        if (def == null || corners.size() != 3) return null;
        class_243 center = corners.get(0).method_1019(corners.get(1)).method_1019(corners.get(2)).method_1021(1.0 / 3.0);
        double r = 0;
        // The radius is measured in XZ only, and the corners' y values do not affect it. A
        // triangle wider than allowedRadius is rejected, not shrunk.
        for (class_243 c : corners) r = Math.max(r, Math.hypot(c.field_1352 - center.field_1352, c.field_1350 - center.field_1350));
        if (r < 2.0) return null;
        double allowed = allowedRadius(def, owner);
        if (r > allowed) return null;
        Barrier b = newBarrier(level, type, owner);
        if (b == null) return null;
        b.shape = "triangle";
        b.points = new ArrayList<>(corners);
        b.x = center.field_1352; b.y = center.field_1351; b.z = center.field_1350;
        b.radius = r;
        // At least 4 blocks tall, whatever triangleHeight is configured.
        b.height = Math.max(4.0, def.triangleHeight);
        finishCreate(level, b, def, resolveBuffs(def, owner));
        markCast(owner, type);
        chargeCast(owner, def);
        return b;
    }

    /** A triangular barrier from a custom type definition: unlike {@link #createTriangle}
     *  it skips the {@link #allowedRadius} cap — centred on the corners, the radius is
     *  the farthest corner (XZ), and the height comes from the type's
     *  {@code triangleHeight}. The definition travels with the barrier via
     *  {@code customType}. */
    @Nullable
    public static Barrier createCustomPyramid(class_3218 level, List<class_243> corners, String label,
                                              BarriersConfig.BarrierType def, @Nullable class_3222 owner) {
        if (corners.size() != 3) return null;
        class_243 center = corners.get(0).method_1019(corners.get(1)).method_1019(corners.get(2)).method_1021(1.0 / 3.0);
        double r = 0;
        for (class_243 c : corners) r = Math.max(r, Math.hypot(c.field_1352 - center.field_1352, c.field_1350 - center.field_1350));
        if (r < 2.0) return null;
        Barrier b = newBarrier(level, label, owner);
        if (b == null) return null;
        b.shape = "triangle";
        b.points = new ArrayList<>(corners);
        b.x = center.field_1352; b.y = center.field_1351; b.z = center.field_1350;
        b.radius = r;
        // Height is the type's own triangleHeight (like createTriangle).
        b.height = Math.max(4.0, def.triangleHeight);
        b.customType = def;
        finishCreate(level, b, def, resolveBuffs(def, owner));
        markCast(owner, label);
        chargeCast(owner, def);
        return b;
    }

    /** A box barrier spanning two corners ({@code min}/{@code max}) with the
     *  look of {@code def}. Center is the midpoint, radius the half-diagonal (for the
     *  broad-phase + balancing), and the two corners are stored as {@code points} so the
     *  check is the exact box. */
    @Nullable
    public static Barrier createCustomCube(class_3218 level, class_243 min, class_243 max, String label,
                                           BarriersConfig.BarrierType def, @Nullable class_3222 owner) {
        Barrier b = newBarrier(level, label, owner);
        if (b == null) return null;
        b.shape = "cube";
        b.points = new ArrayList<>(List.of(min, max));
        class_243 c = min.method_1019(max).method_1021(0.5);
        b.x = c.field_1352; b.y = c.field_1351; b.z = c.field_1350;
        // Example: min (0,0,0) and max (4,6,12) give center (2,3,6) and radius sqrt(4+9+36) = 7.
        b.radius = max.method_1020(c).method_1033();
        b.customType = def;
        finishCreate(level, b, def, resolveBuffs(def, owner));
        markCast(owner, label);
        chargeCast(owner, def);
        return b;
    }

    /** Effective multipliers for a prospective barrier, resolved from the type's
     *  skill-gated buffs. {@code skills} lists which buffed skill ids apply. */
    public record Buffs(double integrityMultiplier, double upkeepMultiplier, double radiusMultiplier, List<String> skills) {
        public static final Buffs NONE = new Buffs(1.0, 1.0, 1.0, List.of());
    }

    /**
     * Resolve the reward multipliers for a barrier of type {@code def} cast by
     * {@code owner}.  Iterates the type's {@link BarriersConfig.BarrierType#skillBuffs}
     * and, for each skill the owner possesses, folds its multipliers together
     * (see {@link #combine}).
     * <p>
     * Skips the loop entirely when {@code owner} is null or
     * {@code skillBuffs} is empty (the common case).
     */
    public static Buffs resolveBuffs(BarriersConfig.BarrierType def, @Nullable class_3222 owner) {
        // Without a caster, no skill can be tested, so there are no buffs.
        if (owner == null || def.skillBuffs.isEmpty()) return Buffs.NONE;
        // Per-axis [sum-of-gains, sum-of-losses] accumulators, reduced via combine().
        double[] ig = new double[2];
        double[] up = new double[2];
        double[] rd = new double[2];
        List<String> skills = new ArrayList<>();
        for (Map.Entry<String, BarriersConfig.SkillBuff> e : def.skillBuffs.entrySet()) {
            if (e.getValue() == null) continue;
            // Each skill is tested on its own, so every matching buff contributes.
            if (!BarrierFilters.hasAnySkill(owner, List.of(e.getKey()))) continue;
            accumulate(ig, e.getValue().integrityMultiplier);
            accumulate(up, e.getValue().upkeepMultiplier);
            accumulate(rd, e.getValue().radiusMultiplier);
            skills.add(e.getKey());
        }
        if (skills.isEmpty()) return Buffs.NONE;
        return new Buffs(combine(ig), combine(up), combine(rd), skills);
    }

    /** Fold one multiplier into an axis accumulator: gains add up, losses add
     *  their missing fraction; exactly 1× touches nothing. */
    private static void accumulate(double[] a, double m) {
        // A gain adds its whole factor, so 1.5 and 2.0 sum to 3.5 rather than multiplying to 3.0.
        // A loss adds only its shortfall, and a factor of 0 or below counts as a full loss of 1.
        if (m > 1.0) a[0] += m;
        else if (m < 1.0) a[1] += 1.0 - Math.max(0.0, m);
    }

    /** Reduce an accumulator to one factor: the summed gain (1 when none)
     *  divided by 1 plus the summed losses. */
    private static double combine(double[] a) {
        // Worked example: gains 1.5 and 2.0 with one loss of 0.8 give 3.5 / (1 + 0.2) ≈ 2.92. A
        // single 0.5 gives 1 / 1.5 ≈ 0.67. With no gains the numerator is 1, so losses alone only
        // divide.
        double gain = a[0] > 0 ? a[0] : 1.0;
        return gain / (1.0 + a[1]);
    }

    /** Hard radius ceiling for a cast of {@code def} by {@code owner}: the
     *  type's {@code maxRadius} (at least 2), further limited by the caster's
     *  max magicule when {@code radiusPerMagicule > 0} and the owner is not in
     *  creative:
     *  {@code radius(magicule) = magicule * radiusPerMagicule * skillBuff.radiusMultiplier},
     *  at least 2 and capped by maxRadius. */
    public static double allowedRadius(BarriersConfig.BarrierType def, @Nullable class_3222 owner) {
        double max = Math.max(2.0, def.maxRadius);
        if (def.radiusPerMagicule <= 0 || owner == null) return max;
        if (owner.method_56992()) return max;
        double mg = EnergyHelper.getMaxMagicule(owner);
        // Skill buffs that multiply barrier radius boost the magicule budget too.
        double rmult = resolveBuffs(def, owner).radiusMultiplier;
        // Example: 1000 max magicule × 0.01 per magicule × 1.5 radius buff = 15. The result is
        // then held between 2 and maxRadius.
        double byMag = mg * def.radiusPerMagicule * rmult;
        return Math.min(max, Math.max(2.0, byMag));
    }

    /** Can {@code owner} cast {@code def}?  Two independent gates:
     *   <ul>
     *     <li>{@code opOnly} — permission level 2 required for the type.</li>
     *     <li>{@code requiredSkills} — any one of the listed skills (a
     *         {@code "+"}-joined entry is an AND group) unlocks casting;
     *         ops and creative players skip this gate.</li>
     *   </ul> */
    public static boolean canCreate(BarriersConfig.BarrierType def, @Nullable class_3222 owner) {
        // opOnly is checked before the creative bypass, so a creative non-op is still refused an
        // opOnly type.
        if (def.opOnly && owner != null && !owner.method_5687(2)) return false;
        if (def.requiredSkills.isEmpty()) return true;
        if (owner == null) return true; // server-side/internal placement: no skill context
        if (owner.method_5687(2) || owner.method_56992()) return true;
        for (String entry : def.requiredSkills) {
            if (entry == null || entry.isBlank()) continue;
            boolean all = true;
            // "a+b" needs both skills, while separate entries are alternatives. Blank entries are
            // skipped.
            for (String probe : entry.split("\\+")) {
                if (!BarrierFilters.hasAnySkill(owner, List.of(probe.trim()))) {
                    all = false; break;
                }
            }
            if (all) return true;
        }
        return false;
    }

    // ---- casting rules (max active / cooldown) — per player per type -----
    /** {@code OwnerUUID -> (typeName -> lastCastMillis)}. Cooldowns are kept per
     *  player and per type, so one type's cooldown doesn't lock out the others. */
    private static final Map<UUID, Map<String, Long>> CAST_TIMES = new ConcurrentHashMap<>();

    /**
     * Whether {@code owner} may cast {@code type} right now. Returns {@code null}
     * when allowed, or a human-readable reason: blocked dimension, per-player
     * cap, cooldown (ops and creative players bypass it), a blocking effect, or
     * too few magicules (the last two are skipped in creative).
     */
    @Nullable
    public static String denyReason(String type, BarriersConfig.BarrierType def, @Nullable class_3222 owner) {
        // Checks run in order, and the first failing one is reported. Callers with no player are
        // never denied.
        if (owner == null) return null; // non-player caller
        String dim = owner.method_37908().method_27983().method_29177().toString();
        if (BarriersConfig.get().blockedDimensions.contains(dim))
            return "Barriers cannot be created in this dimension";

        // Per-player per-type active cap
        if (def.maxPerPlayer > 0) {
            // The cap counts this owner's barriers of this type in every dimension, fading ones
            // included.
            long count = all().stream()
                    .filter(b -> b.type.equals(type) && owner.method_5667().equals(b.owner))
                    .count();
            if (count >= def.maxPerPlayer)
                return String.format("You already sustain %d %s barrier%s (max %d) - dispel one first",
                        count, prettyName(type), count == 1 ? "" : "s", def.maxPerPlayer);
        }

        // Cooldown (ops bypass)
        if (def.castCooldownSeconds > 0 && !owner.method_5687(2) && !owner.method_56992()) {
            Map<String, Long> perType = CAST_TIMES.getOrDefault(owner.method_5667(), Map.of());
            Long last = perType.get(type);
            if (last != null) {
                // Example: a 10 s cooldown cast 3.5 s ago leaves 6.5 s, shown as "6.5s".
                double remaining = def.castCooldownSeconds - (System.currentTimeMillis() - last) / 1000.0;
                if (remaining > 0) return String.format("%s barrier not ready (%.1fs)", prettyName(type), remaining);
            }
        }

        // Blocking effects from the config (any one blocks).
        if (!owner.method_56992()) {
            for (String effId : BarriersConfig.get().castBlockingEffects) {
                // Each id is tried on its own, so one malformed id does not stop the later ones
                // from being checked.
                try {
                    class_6880.class_6883<class_1291> effect = class_7923.field_41174
                            .method_55841(class_2960.method_60654(effId.trim()))
                            .orElse(null);
                    if (effect != null && owner.method_6059(effect)) return "Your abilities are sealed";
                } catch (Exception ignored) { /* malformed id — skip */ }
            }

            // The caster must be able to pay the cast cost.
            if (def.magiculeCastCost > 0) {
                IExistence existence = TensuraStorages.getExistenceFrom(owner);
                if (existence == null || existence.getMagicule() < def.magiculeCastCost)
                    return "Not enough magicules";
            }
        }
        return null;
    }

    /** Spend the cast's magicule cost (not in creative). */
    private static void chargeCast(@Nullable class_3222 owner, BarriersConfig.BarrierType def) {
        if (owner == null || owner.method_56992() || def.magiculeCastCost <= 0) return;
        IExistence existence = TensuraStorages.getExistenceFrom(owner);
        // The balance is clamped at 0. denyReason has already required the full cost for
        // non-creative casters.
        if (existence != null) existence.setMagicule(Math.max(0, existence.getMagicule() - def.magiculeCastCost));
    }

    private static void markCast(@Nullable class_3222 owner, String type) {
        if (owner == null) return;
        // The cast time is recorded per player and type after the barrier exists. A failed
        // creation returns before this and starts no cooldown.
        CAST_TIMES.computeIfAbsent(owner.method_5667(), k -> new ConcurrentHashMap<>())
                .put(type, System.currentTimeMillis());
    }

    /**
     * Fraction {@code [0,1]} of the size penalty removed at a structural
     * integrity {@code level}: {@code 0} at level 0, otherwise the level times
     * the configured per-level value, clamped.
     */
    public static double structuralRelief(int level) {
        if (level <= 0) return 0.0;
        double factor = CustomBarriersConfig.get().baseline.structuralIntegrityPerLevel;
        // For example, level 3 with 0.2 per level gives 0.6. Level 6 would give 1.2, which is
        // clamped to 1.
        return Math.max(0.0, Math.min(1.0, level * factor));
    }

    /**
     * Effective max integrity for a barrier of {@code def} at the radius
     * {@code actualRadius} (as used by {@link Barrier#balanceRadius()}):
     * <pre>effectiveMax = maxIntegrity × (naturalRadius / radius) ^ exponent</pre>
     * where the exponent is the type's size exponent reduced by its
     * size-penalty reduction and by {@link #structuralRelief}. Radii below 2
     * are treated as 2, and cubes are further scaled by the configured cube
     * health factor.
     */
    public static double scaledMaxIntegrity(BarriersConfig.BarrierType def, double actualRadius) {
        if (def.maxIntegrity <= 0) return 0;
        double reference = Math.max(2.0, def.radius);          // the rated baseline
        double baseExp = def.integritySizeExponent;

        // sizePenaltyReduction peels a fraction off the exponent: 0 → no
        // reduction, 1 → exponent 0 (size-proof). Clamped to [0,1].
        double specRed = Math.max(0.0, Math.min(1.0, def.sizePenaltyReduction));
        double effExp = baseExp * (1.0 - specRed);

        // Structural integrity removes a further fraction of the remaining penalty.
        effExp *= (1.0 - structuralRelief(def.structuralIntegrityLevel));

        // Integrity shrinks as the radius grows. Take maxIntegrity 100, type radius 8, exponent 1
        // and reduction 0.5, so effExp is 0.5. At radius 16 this gives 100 × (8/16)^0.5 ≈ 70.7; at
        // radius 4 it gives ≈ 141.4.
        double scaleFactor = Math.pow(reference / Math.max(2.0, actualRadius), effExp);
        if ("cube".equals(def.shape)) {
            scaleFactor *= Math.max(0.01, BarriersConfig.get().cubeHealthFactor);
        }
        return def.maxIntegrity * scaleFactor;
    }

    /** The type's magicule upkeep drain per second at the barrier's current
     *  {@link Barrier#balanceRadius()}: scaled by {@code (radius / 2)} raised to
     *  {@link BarriersConfig.BarrierType#upkeepSizeExponent} and by the barrier's
     *  upkeep multiplier. Returns 0 when the type has no upkeep. */
    public static double upkeepPerSecond(BarriersConfig.BarrierType def, Barrier b) {
        if (def.magiculeUpkeepPerSecond <= 0) return 0.0;
        // Upkeep grows with the radius relative to 2. With radius 8 and exponent 2 the factor is
        // (8/2)^2 = 16, so 1/s becomes 16/s before the multiplier. A negative multiplier counts as
        // 0.
        double radiusFactor = Math.pow(Math.max(2.0, b.balanceRadius()) / 2.0, def.upkeepSizeExponent);
        return def.magiculeUpkeepPerSecond * radiusFactor * Math.max(0.0, b.upkeepMultiplier);
    }

    /** The player's custom-barrier slot pool, or null when no server. */
    @Nullable public static BarrierData.CustomSlots customSlots(UUID playerId) {
        BarrierData d = data();
        return d == null ? null : d.customSlotsFor(playerId);
    }

    /** The player's custom-barrier slot pool, resolved with the admin flag. */
    @Nullable public static BarrierData.CustomSlots customSlots(UUID playerId, boolean isAdmin) {
        BarrierData d = data();
        return d == null ? null : d.slotsFor(playerId, isAdmin);
    }

    // ---- convenience overloads reused across the mod ---------------------

    /** Returns the server's {@link BarrierData}; the player arg is ignored. */
    @Nullable
    public static BarrierData data(@Nullable class_3222 ignored) { return data(); }

    /** All barrier zones, or empty when no server. */
    public static List<BarrierZone> zones() {
        BarrierData d = data();
        return d == null ? List.of() : List.copyOf(d.zones().values());
    }

    /** Insert or replace the {@link BarrierZone} stored under
     *  {@code zone.name}. */
    public static void putZone(BarrierZone zone) {
        BarrierData d = data();
        if (d == null || zone == null || zone.name.isBlank()) return;
        d.zones().put(zone.name, zone);
        d.method_80();
    }

    /** Delete a zone by its lower-cased name. Returns true if removed. */
    public static boolean removeZone(String name) {
        BarrierData d = data();
        if (d == null || name == null) return false;
        // Only the lower-cased key is looked up. putZone stores zone.name unchanged, so zones
        // under mixed-case names are not found here.
        String key = name.toLowerCase(Locale.ROOT);
        if (d.zones().remove(key) == null) return false;
        d.method_80();
        return true;
    }

    /** First zone in {@code level}'s dimension that overlaps the sphere at
     *  {@code center} with {@code radius}, or null. */
    @Nullable
    public static BarrierZone zoneBlocking(class_3218 level,
                                           class_243 center, double radius) {
        BarrierData d = data();
        if (d == null || d.zones().isEmpty()) return null;
        String dim = level.method_27983().method_29177().toString();
        for (BarrierZone z : d.zones().values()) {
            if (!z.dimension.equals(dim)) continue;
            // A negative radius is treated as a point test.
            if (!z.overlapsSphere(center, Math.max(0, radius))) continue;
            return z;
        }
        return null;
    }

    /** Zones in {@code level}'s dimension that contain {@code point}.
     *  Empty list when none. */
    public static List<BarrierZone> zonesAt(class_3218 level,
                                            class_243 point) {
        List<BarrierZone> out = new ArrayList<>();
        String dim = level.method_27983().method_29177().toString();
        for (BarrierZone z : zones()) {
            if (!z.dimension.equals(dim)) continue;
            if (z.contains(point)) out.add(z);
        }
        return out;
    }

    // ---- allies (per-player) ---------------------------------------------

    /** Map of {@code allyUuid -> allyName} for {@code owner}; empty if no
     *  server. Use {@link #addAlly} / {@link #removeAlly} for changes so they
     *  get saved. */
    public static LinkedHashMap<UUID, String> allies(UUID owner) {
        BarrierData d = data();
        return d == null || owner == null ? new LinkedHashMap<>() : d.alliesOf(owner);
    }

    /** True if {@code other} has been allowed in {@code owner}'s barriers via
     *  the per-player allies map.  Self-allowed implicitly. */
    public static boolean isAlly(@Nullable UUID owner, @Nullable UUID other) {
        if (owner == null || other == null) return false;
        // Every owner counts as their own ally, even with no server.
        if (owner.equals(other)) return true;
        BarrierData d = data();
        return d != null && d.alliesOf(owner).containsKey(other);
    }

    /** Add {@code allied} to {@code owner}'s ally map under display name {@code name}. */
    public static void addAlly(UUID owner, UUID allied, String name) {
        BarrierData d = data();
        // Self-alliance is never stored, since isAlly already grants it.
        if (d == null || owner == null || allied == null || owner.equals(allied)) return;
        d.alliesOf(owner).put(allied, name == null ? "" : name);
        d.method_80();
    }

    /** Remove {@code allied} from {@code owner}'s allies map, if present. */
    public static void removeAlly(UUID owner, UUID allied) {
        BarrierData d = data();
        if (d == null || owner == null || allied == null) return;
        if (d.alliesOf(owner).remove(allied) != null) d.method_80();
    }

    // ---- public numeric helpers used by tooltips / config screens --------

    public static String prettyName(@Nullable String id) {
        return id == null ? "" : id.replace('_', ' ');
    }

    public static double roundHealth(double v) {
        return HealthRounding.round(v);
    }

    /** Multiply a barrier's max integrity by {@code mult} (at least 0.01) and
     *  refill its current integrity to the new max. */
    public static void applyStrength(Barrier b, double mult) {
        // With factor 1 nothing happens. Otherwise, for example, 200 × 1.5 = 300, and the barrier
        // is refilled to that.
        if (b.maxIntegrity <= 0 || mult == 1.0) return;
        b.maxIntegrity = roundHealth(b.maxIntegrity * Math.max(0.01, mult));
        b.integrity = b.maxIntegrity;
        markDirty();
    }

    /** Deal {@code amount} damage to a barrier (decrements current integrity).
     *  A no-op for barriers without integrity. */
    public static void damage(Barrier b, double amount) { damage(b, amount, null); }

    /** Damage factor of a Tanya shell for physical or magic damage; 1 for every
     *  other barrier. */
    public static double shapeDamageFactor(Barrier b, boolean physical) {
        if (!b.isTanyaShell()) return 1.0;
        var c = BarriersConfig.get();
        // A negative configured multiplier counts as 0.
        return Math.max(0.0, physical ? c.tanyaPhysicalDamageMultiplier : c.tanyaMagicDamageMultiplier);
    }

    public static void damage(Barrier b, double amount, @Nullable class_1297 source) {
        if (b.maxIntegrity <= 0 || amount <= 0) return;
        var ctx = new BarrierEvents.DamageContext(amount, source);
        // A DAMAGE listener can cancel the hit or change ctx.amount(). The changed amount is
        // checked again below.
        if (BarrierEvents.DAMAGE.invoker().onDamage(b, ctx).isFalse()) return;
        if (ctx.amount() <= 0) return;
        var def = typeDef(b);
        double incoming = def == null ? ctx.amount() : ctx.amount() * Math.max(0.0, def.incomingDamageFactor);
        if (incoming <= 0) return;
        // Nothing here holds integrity at zero or above.
        b.integrity -= incoming;
        b.lastDamageMillis = System.currentTimeMillis();
        markDirty();
    }

    /** Share {@code b} with {@code partner}: they become its co-owner and the
     *  skill buffs are re-resolved over both players. The barrier keeps its
     *  current integrity <em>fraction</em>; max integrity is recomputed. */
    public static void share(Barrier b, BarriersConfig.BarrierType def,
                             class_3222 owner, class_3222 partner) {
        b.coOwner = partner.method_5667();
        b.coOwnerName = partner.method_5477().getString();
        Buffs pb = resolveBuffsMulti(def, List.of(owner, partner));

        // Keep the fill fraction across the recompute. Example: 30 of 60 is 0.5, so a new max of
        // 90 refills to 45. Negative integrity counts as 0.
        double frac = b.maxIntegrity > 0 ? Math.max(0, b.integrity) / b.maxIntegrity : 1.0;

        // Scaled with the current radius and split across the layers.
        b.maxIntegrity = roundHealth(scaledMaxIntegrity(def, b.balanceRadius()) * pb.integrityMultiplier()
                / Math.max(1, b.layerCount));
        b.integrity = b.maxIntegrity * frac;
        b.upkeepMultiplier = pb.upkeepMultiplier();
        b.buffSkills = new ArrayList<>(pb.skills());
        markDirty();
    }

    /** {@link #resolveBuffs} for several casters — the buff gains fold over all
     *  contributors at once. */
    public static Buffs resolveBuffsMulti(BarriersConfig.BarrierType def, List<class_3222> owners) {
        if (def.skillBuffs.isEmpty()) return Buffs.NONE;
        double[] ig = new double[2], up = new double[2], rd = new double[2];
        List<String> skills = new ArrayList<>();
        // Buffs add up across owners, so a skill held by both counts twice: two 1.5 gains give
        // 3.0. The skills list can then repeat an id.
        for (class_3222 o : owners) {
            if (o == null) continue;
            for (var e : def.skillBuffs.entrySet()) {
                if (e.getValue() == null) continue;
                if (!BarrierFilters.hasAnySkill(o, List.of(e.getKey()))) continue;
                accumulate(ig, e.getValue().integrityMultiplier);
                accumulate(up, e.getValue().upkeepMultiplier);
                accumulate(rd, e.getValue().radiusMultiplier);
                skills.add(e.getKey());
            }
        }
        if (skills.isEmpty()) return Buffs.NONE;
        return new Buffs(combine(ig), combine(up), combine(rd), skills);
    }

    // ---- anchor/area overlap rules ----------------------------------------

    /** Does any non-dispelled anchored barrier in {@code level}'s dimension contain {@code pos}? */
    public static boolean insideAnchorBarrier(class_3218 level, class_243 pos) {
        String dim = level.method_27983().method_29177().toString();
        // Only dispelTick is checked here, so a shattering anchored barrier still counts as
        // inside.
        for (Barrier b : all()) if (b.anchored && b.dispelTick <= 0
                && b.dimension.equals(dim) && b.contains(pos)) return true;
        return false;
    }

    /** The shape footprint of a barrier: a sphere ({@code box} null) or an
     *  axis-aligned box for cubes. */
    public record Footprint(class_243 center, double radius, @Nullable class_238 box) {
        public static Footprint sphere(class_243 c, double r) { return new Footprint(c, Math.max(0, r), null); }
        /**
         * Box footprints keep radius 0, and their reach comes from the box instead.
         */
        public static Footprint box(class_238 b) { return new Footprint(b.method_1005(), 0, b); }

        /** Footprint of a barrier (mirrors {@link Barrier#isCube}). */
        public static Footprint of(Barrier b) {
            if (b.isCube()) {
                class_243 min = b.points.get(0), max = b.points.get(1);
                return box(new class_238(min, max));
            }
            return sphere(b.center(), b.radius);
        }

        /** How far this footprint reaches from its center — the culling bound
         *  for any distance test that has to be conservative about shape. */
        public double reach() {
            if (box == null) return radius;
            // Half the box diagonal. A 4×6×12 box gives sqrt(16+36+144)/2 = 7.
            return Math.sqrt(box.method_17939() * box.method_17939()
                    + box.method_17940() * box.method_17940()
                    + box.method_17941() * box.method_17941()) / 2.0;
        }

        public Footprint moved(class_243 delta) {
            return box == null ? sphere(center.method_1019(delta), radius) : box(box.method_997(delta));
        }

        /** Overlap test: boxes intersect; a sphere and a box meet when the
         *  box's nearest point lies inside the sphere; two spheres when their
         *  centers sit closer than the sum of their radii. */
        public boolean overlaps(Footprint other) {
            if (box == null && other.box == null)
                return center.method_1025(other.center) < (radius + other.radius) * (radius + other.radius);
            if (box != null && other.box != null) return box.method_994(other.box);
            Footprint s = box == null ? this : other;
            class_238 b = box == null ? other.box : box;
            double cx = Math.max(b.field_1323, Math.min(s.center.field_1352, b.field_1320));
            double cy = Math.max(b.field_1322, Math.min(s.center.field_1351, b.field_1325));
            double cz = Math.max(b.field_1321, Math.min(s.center.field_1350, b.field_1324));
            // The strict < means a sphere that only touches the box surface does not overlap it.
            // The sphere-sphere test above is also strict.
            return s.center.method_1028(cx, cy, cz) < s.radius * s.radius;
        }

        public @Nullable class_238 box() { return box; }
    }

    public record AnchorConflict(class_2338 anchor, double required) {}

    /** Would a new anchor shape ({@code mine}, anchored at {@code pos}) overlap
     *  the barrier of a different anchor — either an existing anchored barrier or
     *  the planned footprint of a running anchor in nearby chunks? Returns the
     *  first conflict with the distance along the center line that would clear
     *  it, or null. The anchor at {@code self} is ignored. */
    @Nullable
    public static AnchorConflict runningAnchorConflict(class_3218 level, class_2338 pos, Footprint mine,
                                                       double otherMaxShapeReach, class_2338 self) {
        String dim = level.method_27983().method_29177().toString();
        class_243 at = class_243.method_24953(pos);

        // Existing anchored barriers first.
        for (Barrier b : all()) {
            // Fading barriers and barriers from other dimensions are ignored, so an anchor that is
            // dissolving never blocks a new one.
            if (!b.anchored || isFading(b) || !b.dimension.equals(dim)) continue;
            class_2338 other = class_2338.method_10092(b.anchorPos);
            // The anchored barrier belonging to the asking anchor is skipped by comparing
            // positions, so resizing one's own shape is not a conflict.
            if (other.equals(self)) continue;
            Footprint theirs = Footprint.of(b);
            if (mine.overlaps(theirs))
                return new AnchorConflict(other, requiredDistance(mine, theirs, at, class_243.method_24953(other)));
        }

        // Broad phase over the asking anchor's own footprint reach plus the
        // largest shape any other anchor could cast, so large foreign shapes
        // whose anchors sit farther away are still found.
        double scan = mine.reach() + Math.max(0, otherMaxShapeReach) + 2.0;
        double limitSq = scan * scan;
        int rangeChunks = (int) Math.ceil(scan / 16);
        // The shift by 4 turns block coordinates into chunk coordinates. This matches the division
        // of scan by 16 above.
        int cx0 = pos.method_10263() >> 4, cz0 = pos.method_10260() >> 4;
        var cfg = AnchorBarriersConfig.get();
        for (int cx = cx0 - rangeChunks; cx <= cx0 + rangeChunks; cx++)
            for (int cz = cz0 - rangeChunks; cz <= cz0 + rangeChunks; cz++) {
                class_2818 chunk = level.method_14178().method_21730(cx, cz);
                // Chunks that the lookup does not return are skipped, so anchors in them are never
                // seen here.
                if (chunk == null) continue;
                for (var te : chunk.method_12021()) {
                    // The distance cut is measured from mine.center(), which for a cube can differ
                    // from pos. The asking anchor itself is skipped first, so it can never report
                    // itself.
                    if (te.equals(self) || mine.center().method_1025(class_243.method_24953(te)) > limitSq) continue;
                    if (!(chunk.method_8321(te) instanceof BarrierAnchorBlockEntity be)
                            || !be.isRunning()) continue;
                    Footprint theirs = be.plannedFootprint(cfg);
                    if (mine.overlaps(theirs))
                        return new AnchorConflict(te, requiredDistance(mine, theirs, at, class_243.method_24953(te)));
                }
            }
        return null;
    }

    /** Distance along the (at -> to) center line, moving away from {@code to},
     *  that keeps {@code mine} clear of {@code theirs}. Overlap is treated as
     *  monotone in that distance, hence a bisection. */
    private static double requiredDistance(Footprint mine, Footprint theirs, class_243 at, class_243 to) {
        class_243 delta = to.method_1020(at);
        double len = delta.method_1033();
        // Dir points from the other anchor toward this one, so moving along it separates them.
        // When the two centers coincide there is no line, and -x is used as an arbitrary
        // direction.
        class_243 dir = len < 1.0E-6 ? new class_243(-1, 0, 0) : delta.method_1021(-1 / len);
        // Bisection on the distance moved away from the other anchor. lo always overlaps and hi
        // always clears; 40 halvings shrink the gap to hi/2^40. The starting hi is past twice both
        // reaches plus the current gap, so it is taken to clear already.
        double lo = 0, hi = 2.0 * (mine.reach() + theirs.reach()) + len + 1.0;
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) / 2;
            if (mine.moved(dir.method_1021(mid)).overlaps(theirs)) lo = mid; else hi = mid;
        }
        // This returns the center-to-center distance, not the extra step. hi is used rather than
        // lo because hi is the side that clears.
        return len + hi;
    }

    /** Does a sphere at {@code pos} with {@code radius} (or the point itself when
     *  {@code radius <= 0}) touch any non-fading anchored barrier in the level's
     *  dimension? */
    public static boolean overlapsAnchorBarrier(class_3218 level, class_243 pos, double radius) {
        String dim = level.method_27983().method_29177().toString();
        for (Barrier b : all()) {
            if (!b.anchored || isFading(b) || !b.dimension.equals(dim)) continue;
            // A point uses the exact shape test. A sphere uses only the barrier's bounding sphere,
            // so a cube's corners count as covered.
            if (radius <= 0) { if (b.contains(pos)) return true; continue; }
            double rr = b.radius + radius;
            if (b.center().method_1025(pos) <= rr * rr) return true;
        }
        return false;
    }

    /** Non-anchored, non-fading, non-spell-wall barriers in {@code level}'s
     *  dimension whose bounding sphere touches {@code pos}+{@code radius}. */
    public static List<Barrier> nonAnchorBarriersOverlapping(class_3218 level, class_243 pos,
                                                             double radius) {
        String dim = level.method_27983().method_29177().toString();
        List<Barrier> out = new ArrayList<>();
        for (Barrier b : all()) {
            if (b.anchored || isFading(b) || b.isSpellWall() || !b.dimension.equals(dim)) continue;
            double rr = b.radius + Math.max(0, radius);
            if (b.center().method_1025(pos) <= rr * rr) out.add(b);
        }
        return out;
    }

    /** Is this barrier's center inside another non-dispelled barrier? */
    private static boolean isNestedInAnother(Barrier me) {
        class_243 c = me.center();
        for (Barrier o : all()) {
            // Dispelling barriers do not count, but shattering ones still do.
            if (o.id == me.id || !o.dimension.equals(me.dimension) || o.dispelTick > 0) continue;
            if (o.contains(c)) return true;
        }
        return false;
    }

    // ---- internal mechanics ----------------------------------------------

    @Nullable
    private static Barrier newBarrier(class_3218 level, String type, @Nullable class_3222 owner) {
        BarrierData d = data();
        if (d == null) return null;
        String dim = level.method_27983().method_29177().toString();
        // The per-dimension cap counts fading barriers too. At least one barrier is always
        // allowed.
        long inDim = d.barriers.stream().filter(b -> b.dimension.equals(dim)).count();
        if (inDim >= Math.max(1, BarriersConfig.get().maxBarriersPerDimension)) return null;
        Barrier b = new Barrier();
        b.type = type;
        b.dimension = dim;
        b.owner = owner == null ? null : owner.method_5667();
        b.ownerName = owner == null ? "" : owner.method_5477().getString();
        b.ownerEp = owner == null ? 0 : BarrierFilters.epOf(owner);
        return b;
    }

    private static void finishCreate(class_3218 level, Barrier barrier, BarriersConfig.BarrierType def, Buffs buffs) {
        BarrierData d = data();
        if (d == null) return;
        // The id is taken before the nested check and before the barrier is added.
        // isNestedInAnother can only skip it by id, and at this point the barrier is not yet in
        // the list.
        barrier.id = d.nextId++;
        barrier.layerCount = Math.max(1, def.layers);
        barrier.layersRemaining = barrier.layerCount;
        // Total integrity is split evenly across the layers, and the live max is one layer's
        // share. For example, a total of 300 over 3 layers gives maxIntegrity 100.
        double total = scaledMaxIntegrity(def, barrier.balanceRadius()) * buffs.integrityMultiplier();
        barrier.baseLayerIntegrity = roundHealth(total / barrier.layerCount);
        barrier.maxIntegrity = barrier.baseLayerIntegrity;
        barrier.integrity = barrier.maxIntegrity;
        // The upkeep multiplier starts as the skill-buff value and is raised
        // by the configured nested multiplier if the new barrier's center lies
        // inside another barrier.
        barrier.upkeepMultiplier = buffs.upkeepMultiplier();
        if (isNestedInAnother(barrier)) {
            // Clamped to at least 1, so being nested never lowers upkeep.
            barrier.upkeepMultiplier *= Math.max(1.0, BarriersConfig.get().nestedBarrierUpkeepMultiplier);
            barrier.nested = true;
        }
        barrier.buffSkills = new ArrayList<>(buffs.skills());
        // Creation time is stamped in overworld ticks. dispel and beginShatter use the same clock.
        barrier.createdTick = server == null ? 0 : server.method_30002().method_8510();
        // Add, save and bump the version before firing CREATE. That way listeners see the barrier
        // through all(), in() and byId().
        d.barriers.add(barrier);
        d.method_80();
        version++;
        BarrierEvents.CREATE.invoker().onCreate(level, barrier, def);
    }

    /** Configured formation animation length in ticks. */
    public static int formTicks() {
        return BarriersConfig.get().formAnimationTicks();
    }

    public static int dispelTicks() {
        return BarriersConfig.get().dispelAnimationTicks();
    }

    /** Begin the dispel animation by stamping the current overworld tick; does
     *  nothing if the barrier is already dispelling. */
    public static void dispel(Barrier b) {
        if (b.dispelTick > 0) return;
        // 0 means "not dispelling", so the stamp is forced to at least 1. Without a server it is
        // 1.
        long now = server == null ? 1 : Math.max(1L, server.method_30002().method_8510());
        b.dispelTick = now;
        markDirty();
        version++;
    }

    /** Start the shatter animation. Returns false if the barrier is already
     *  shattering or dispelling, or shatter animations are disabled. */
    public static boolean beginShatter(Barrier b) {
        if (b.shatterTick > 0 || b.dispelTick > 0 || BarriersConfig.get().shatterAnimTicks <= 0)
            return false;
        // Held at 1 or more for the same reason as dispelTick: 0 means idle.
        b.shatterTick = server == null ? 1 : Math.max(1L, server.method_30002().method_8510());
        markDirty();
        version++;
        return true;
    }

    public static boolean isFading(Barrier b) {
        return b.dispelTick > 0 || b.shatterTick > 0;
    }

    /** Play the formation visuals for a barrier whose type can be resolved. */
    public static void playFormation(class_3218 level, Barrier barrier) {
        BarriersConfig.BarrierType def = typeDef(barrier);
        if (def != null) BarrierVisuals.formation(level, barrier, def);
    }

    public static boolean remove(int id) { return remove(id, BarrierEvents.RemoveCause.REMOVED); }
    public static boolean remove(int id, BarrierEvents.RemoveCause cause) {
        BarrierData d = data();
        if (d == null) return false;
        // Resolve before removing, so the REMOVE event still gets the barrier object.
        Barrier barrier = byId(id);
        boolean removed = d.barriers.removeIf(b -> b.id == id);
        if (removed) {
            d.method_80();
            version++;
            if (barrier != null) BarrierEvents.REMOVE.invoker().onRemove(barrier, cause);
        }
        return removed;
    }

    /** Mark the persisted state dirty so it gets saved. */
    public static void markDirty() {
        BarrierData d = data();
        if (d != null) d.method_80();
    }
}
