package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.ability.BarrierMagicConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.magic.BarrierFormationMagic;
import com.dravovik.magic.SimpleBarrierMagic;
import com.dravovik.util.HealthRounding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The carried shell shared by Barrier Formation and Simple Barrier: one worn
 * barrier per wearer, centred on the wearer every server tick and dispelled
 * when its time runs out or the wearer is gone. Both draw the shell colours at
 * {@link #SHELL_ALPHA}.
 *
 * <p>The wearer is set as the barrier's {@link Barrier#coOwner}.
 */
public final class WornShellService {

    private WornShellService() {}

    /** Which magic owns a shell. */
    public enum Source { FORMATION, SIMPLE }

    /** One live shell: the wearer, which caster owns it and when it must drop
     *  (world game time), plus the dimension it was raised in. */
    private record Worn(int barrierId, UUID wearer, String dimension, long expiresAt, Source source,
                        @Nullable UUID caster) {}

    /** The shell's colour set, consumed by BarrierType.glassColors. */
    public static final java.util.List<String> SHELL_COLOURS =
            java.util.List.of("#8AE9FF", "#4AB8FF", "#DFF6FF");
    /** Shell opacity — see-through, not opaque. */
    public static final float SHELL_ALPHA = 0.45f;
    /** Seconds for the shell's colour to cycle the full {@link #SHELL_COLOURS}
     *  palette — feeds {@code BarrierType.glassColorCycleSeconds}. */
    public static final double SHELL_CYCLE_SECONDS = 3.0;
    /** barrier id → live worn shell. */
    private static final Map<Integer, Worn> ACTIVE = new ConcurrentHashMap<>();

    // ---- cast -------------------------------------------------------------

    /**
     * Raise a shell on each of {@code holdouts}, splitting {@code totalIntegrity}
     * evenly between them. Returns the count actually raised.
     */
    public static int cover(class_3222 caster, List<class_1309> holdouts, boolean mastered,
                            double totalIntegrity) {
        BarrierMagicConfig.BarrierFormation cfg = BarrierMagicConfig.get().BarrierFormation;
        class_3218 level = caster.method_51469();
        // Expiry uses world game time, the same clock that tick compares against.
        long now = level.method_8510();
        int layers = 0;
        // Example: 300 integrity over 3 holdouts gives 100 each. An empty list divides by 1, and a
        // share never drops below 1.
        double perLayer = Math.max(1.0, totalIntegrity / Math.max(1, holdouts.size()));
        for (class_1309 wearer : holdouts) {
            // A shell already on this wearer is dropped before the new one goes up.
            release(wearer.method_5667());
            // A fresh type per wearer, so setting maxIntegrity never touches another shell's type.
            BarriersConfig.BarrierType type = buildType(cfg, mastered);
            type.maxIntegrity = perLayer;

            Barrier barrier = BarrierManager.createWorn(level, caster, middle(wearer),
                    fitted(wearer, cfg.sizeMultiplier), type);
            // A failed creation is not counted, and the wearer's earlier shell is already gone.
            if (barrier == null) continue;

            barrier.coOwner = wearer.method_5667();
            barrier.coOwnerName = wearer.method_5477().getString();

            // The duration is converted to ticks at 20 per second. Example: 5.5 s gives 110 ticks,
            // and anything under 1 s becomes 20 ticks.
            ACTIVE.put(barrier.id, new Worn(barrier.id, wearer.method_5667(),
                    level.method_27983().method_29177().toString(),
                    now + (long)(Math.max(1.0, cfg.durationSeconds) * 20),
                    Source.FORMATION, caster.method_5667()));
            BarrierManager.playFormation(level, barrier);
            layers++;
        }
        return layers;
    }

    /**
     * Simple Barrier: raise a one-on-one shell around {@code wearer}, lasting
     * {@code seconds} (at least one). {@code sizeMultiplier} scales the fit.
     * Returns success.
     */
    public static boolean shelter(class_3222 caster, class_1309 wearer,
                                  double maxIntegrity, double seconds, double sizeMultiplier) {
        BarrierMagicConfig.BarrierFormation cfg = BarrierMagicConfig.get().BarrierFormation;
        class_3218 level = caster.method_51469();
        // A shell already on this wearer is dropped before the new one goes up.
        release(wearer.method_5667());
        BarriersConfig.BarrierType type = buildType(cfg, false);
        type.maxIntegrity = Math.max(1.0, maxIntegrity);

        Barrier barrier = BarrierManager.createWorn(level, caster, middle(wearer),
                fitted(wearer, sizeMultiplier), type);
        // On failure the wearer's previous shell has still been dropped.
        if (barrier == null) return false;

        barrier.coOwner = wearer.method_5667();
        barrier.coOwnerName = wearer.method_5477().getString();

        // The dimension is stored as a string key, so tick can look up the level later.
        ACTIVE.put(barrier.id, new Worn(barrier.id, wearer.method_5667(),
                level.method_27983().method_29177().toString(),
                level.method_8510() + (long)(Math.max(1.0, seconds) * 20),
                Source.SIMPLE, caster.method_5667()));
        BarrierManager.playFormation(level, barrier);
        return true;
    }

    /** Who is {@code caster} currently sheltering with Simple Barrier? {@code null}
     *  when no Simple-Barrier shell of theirs is up. */
    @Nullable
    public static UUID sheltered(UUID caster) {
        // Nothing here limits a caster to one Simple shell, so this returns the first match in the
        // map's iteration order.
        for (Worn w : ACTIVE.values()) {
            if (w.source() == Source.SIMPLE && caster.equals(w.caster())) return w.wearer();
        }
        return null;
    }

    /** Report a shell's remaining integrity, rounded by {@link HealthRounding},
     *  against its maximum on the player's action bar. */
    public static void reportHealth(class_3222 player, Barrier barrier) {
        double max = barrier.maxIntegrity;
        // Negative integrity shows as 0. The maximum is shown as stored.
        double now = HealthRounding.round(
                Math.max(0.0, barrier.integrity));
        player.method_7353(class_2561.method_43470(
                String.format("Barrier: %,.0f / %,.0f HP", now, max))
                .method_27692(class_124.field_1075), true);
    }

    /** Does {@code caster} hold a live Formation shell? */
    public static boolean formationUp(UUID caster) {
        for (Worn w : ACTIVE.values()) {
            if (w.source() == Source.FORMATION && caster.equals(w.caster())) return true;
        }
        return false;
    }

    /** Dispel every Formation shell of {@code caster}. Simple-Barrier shells stay up. */
    public static void dropFormation(UUID caster) {
        // Iterates a copy because drop removes entries from ACTIVE.
        for (Worn w : List.copyOf(ACTIVE.values())) {
            if (w.source() == Source.FORMATION && caster.equals(w.caster())) drop(w);
        }
    }

    /** The live, non-fading shell of the given source that {@code caster} put on
     *  {@code wearer}, or {@code null}. */
    @Nullable
    public static Barrier shellOn(UUID wearer, Source source, UUID caster) {
        for (Worn w : ACTIVE.values()) {
            if (w.source() == source && w.wearer().equals(wearer) && caster.equals(w.caster())) {
                Barrier b = BarrierManager.byId(w.barrierId());
                // A fading shell counts as already gone.
                if (b != null && !BarrierManager.isFading(b)) return b;
            }
        }
        return null;
    }

    /** Lift {@code caster}'s Simple-Barrier shell — true if one was up. */
    public static boolean unshelter(UUID caster) {
        // Only the first matching shell is lifted.
        for (Worn w : List.copyOf(ACTIVE.values())) {
            if (w.source() == Source.SIMPLE && caster.equals(w.caster())) {
                drop(w);
                return true;
            }
        }
        return false;
    }

    // ---- candidate gate ---------------------------------------------------

    /**
     * Who the shell will cover: the caster first (always), then living,
     * non-spectator friends within {@code range}, capped at {@code targets} total.
     */
    public static List<class_1309> candidates(class_3222 caster,
                                              double range, int targets) {
        List<class_1309> out = new ArrayList<>();
        // The caster always goes first and counts toward the cap.
        out.add(caster);
        class_3218 level = caster.method_51469();
        // A box reaching range in every direction from the caster, at least 1. Example: a range of
        // 0.5 searches 1.
        class_238 area = new class_238(caster.method_19538(), caster.method_19538()).method_1014(Math.max(1, range));
        for (class_1309 e : level.method_8390(
                class_1309.class, area,
                le -> le.method_5805() && le != caster && !le.method_7325())) {
            // A targets value of 3 means the caster plus up to 2 friends. A value of 0 or less
            // acts as 1, which leaves room for no friends.
            if (out.size() >= Math.max(1, targets)) break;
            if (BarrierFilters.isFriendOf(caster, e)) out.add(e);
        }
        return out;
    }

    // ---- lifecycle tick ---------------------------------------------------

    /**
     * Re-centre every live shell on its wearer, drop any whose wearer died or
     * is gone, and dispel shells whose time has run out.
     */
    public static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        for (Worn worn : List.copyOf(ACTIVE.values())) {
            Barrier barrier = BarrierManager.byId(worn.barrierId());
            // This forgets the entry without dispelling, since there is no barrier left to dispel.
            if (barrier == null) { forget(worn); continue; } // barrier no longer exists
            class_3218 level = BarrierManager.levelFor(worn.dimension());
            // While the dimension is unavailable, the shell neither moves nor expires.
            if (level == null) continue;
            class_1297 entity = level.method_14190(worn.wearer());
            // The wearer is looked up only in the shell's own level, so a wearer who changed
            // dimension counts as gone.
            if (!(entity instanceof class_1309 wearer) || !wearer.method_5805()) {
                // Wearer gone (died / not in this level) → drop the shell.
                drop(worn);
                continue;
            }
            // Moved before the expiry check, so a fading shell keeps following its wearer.
            BarrierManager.moveCarried(barrier, middle(wearer));
            if (level.method_8510() >= worn.expiresAt()) {
                // Dispelled only once. The entry stays in ACTIVE until the barrier no longer
                // exists, and is then forgotten above.
                if (!BarrierManager.isFading(barrier)) BarrierManager.dispel(barrier);
            }
        }
    }

    /** Drop every shell worn by {@code wearer}. */
    public static void release(UUID wearer) {
        for (Worn worn : List.copyOf(ACTIVE.values())) {
            if (worn.wearer().equals(wearer)) drop(worn);
        }
    }

    // ---- internals --------------------------------------------------------

    private static void drop(Worn worn) {
        // The entry is removed first, so the dispelled barrier is never handled as a live shell
        // again.
        forget(worn);
        Barrier barrier = BarrierManager.byId(worn.barrierId());
        if (barrier != null && !BarrierManager.isFading(barrier)) {
            BarrierManager.dispel(barrier);
        }
    }

    private static void forget(Worn worn) {
        // Only the call that actually removes the entry notifies the caster.
        if (ACTIVE.remove(worn.barrierId()) == null) return;
        if (worn.source() == Source.SIMPLE && worn.caster() != null) {
            SimpleBarrierMagic.onShellEnded(worn.caster());
        }
        // Checked after removal, so the end callback fires only when this caster has no other
        // Formation shell left.
        if (worn.source() == Source.FORMATION && worn.caster() != null
                && !formationUp(worn.caster())) {
            // last Formation shell of this caster is down
            BarrierFormationMagic.onFormationEnded(worn.caster());
        }
    }

    /** Re-centre a worn barrier on its wearer's current position. No-op for a
     *  non-worn or untracked barrier. */
    public static void syncPosition(Barrier barrier) {
        if (!barrier.isWorn()) return;
        Worn worn = ACTIVE.get(barrier.id);
        if (worn == null) return;
        class_3218 level = BarrierManager.levelFor(worn.dimension());
        if (level == null) return;
        class_1297 entity = level.method_14190(worn.wearer());
        if (entity instanceof class_1309 wearer) BarrierManager.moveCarried(barrier, middle(wearer));
    }

    /** The wearer's entity id for a worn barrier — or {@code -1} if it is not a
     *  tracked shell or the wearer is not loaded. */
    public static int wearerEntityId(MinecraftServer server, Barrier barrier) {
        Worn worn = ACTIVE.get(barrier.id);
        if (worn == null) return -1;
        class_3218 level = BarrierManager.levelFor(worn.dimension());
        if (level == null) return -1;
        return level.method_14190(worn.wearer()) instanceof class_1309 wearer ? wearer.method_5628() : -1;
    }

    /** The shell size for a wearer: the larger of their width and half their
     *  height, scaled by {@code sizeMultiplier} (at least 0.5), never below 0.8. */
    private static double fitted(class_1309 wearer, double sizeMultiplier) {
        // Example: width 0.6 and height 1.8 give a body of max(0.6, 0.9) = 0.9. A multiplier of
        // 0.5 gives 0.45, which is raised to 0.8.
        double body = Math.max(wearer.method_17681(), wearer.method_17682() * 0.5D);
        return Math.max(0.8D, body * Math.max(0.5D, sizeMultiplier));
    }

    /** The wearer's mid-body point, where the shell is centred. */
    private static class_243 middle(class_1309 wearer) {
        return wearer.method_19538().method_1031(0, wearer.method_17682() / 2.0F, 0);
    }

    private static BarriersConfig.BarrierType buildType(BarrierMagicConfig.BarrierFormation cfg,
                                                        boolean mastered) {
        BarriersConfig.BarrierType type = new BarriersConfig.BarrierType();
        type.shape = "worn_hex";
        type.integritySizeExponent = 0.0; // flat pool, no scaling with size
        type.upkeepSizeExponent = 0.0;
        // Both callers overwrite maxIntegrity afterwards, so this value is only a starting point.
        type.maxIntegrity = Math.max(1.0, mastered ? cfg.maxIntegrityMastered : cfg.maxIntegrity);
        type.magiculeCastCost = 0.0;
        type.magiculeUpkeepPerSecond = 0.0;
        type.castCooldownSeconds = 0.0;
        type.maxPerPlayer = 0;
        type.layers = 1;
        type.blockEntry = true;
        type.blockProjectiles = true;
        type.blockRangedCrossWall = true;
        type.blockMeleeCrossWall = true;
        type.sealOwnerAcrossWall = false; // the wearer is carried inside — never self-seal
        type.sealsOwnSide = false;
        type.containment = false;
        type.meleeHittable = false;
        type.integrityRegenPerSecond = 0.0;
        type.integrityDrainPerEP = 0.0;
        type.contactDrainPerEntity = 0.0;
        type.contactDrainPercentPerSecond = 0.0;
        type.glassShell = true;           // shell, not wireframe
        type.glassColors = new ArrayList<>(SHELL_COLOURS);
        type.gridColor = SHELL_COLOURS.get(0);
        type.glassAlpha = SHELL_ALPHA;
        type.glassColorCycleSeconds = SHELL_CYCLE_SECONDS;
        type.particle = "";
        type.particleCount = 0;
        return type;
    }

    /**
     * This clears tracking only. No barrier is dispelled and no end callback fires.
     */
    public static void reset() {
        ACTIVE.clear();
    }
}
