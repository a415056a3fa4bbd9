package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.config.ability.BarrierMagicConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.magic.DefensiveWallMagic;
import com.dravovik.util.BarrierAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The defensive wall: a thin, oriented barrier raised in front of the caster's
 * view. One wall per caster; it ends when recalled, broken, expired, or when
 * its barrier no longer exists. When configured as solid, non-allied entities
 * are pushed out of the wall's band every tick.
 */
public final class DefensiveWallService {
    private DefensiveWallService() {}

    public static final double SIZE = 2.0;          // wall span
    public static final double SIZE_MASTERED = 4.0; // wall span when mastered
    public static final double FLATNESS = 0.45;     // flatness passed to the wall shape
    public static final double DISTANCE = 2.0;      // distance from the caster's eyes to the wall center

    /** caster → their standing wall. */
    private record Wall(UUID caster, int barrierId, String dimension, long expiresAt, boolean mastered) {}
    /**
     * One entry per caster, keyed by the caster's id. Entries leave only through end() or reset().
     */
    private static final Map<UUID, Wall> ACTIVE = new ConcurrentHashMap<>();

    public static boolean isUp(UUID caster) { return ACTIVE.containsKey(caster); }

    /**
     * Raise a wall from the caster's current view. Returns false when walls are
     * disabled, one already stands, or the barrier could not be created.
     */
    public static boolean raise(class_3222 caster, boolean mastered) {
        BarrierMagicConfig.DefensiveWall cfg = config();
        // One wall per caster: a second raise fails while the first still stands.
        if (!cfg.enabled || isUp(caster.method_5667())) return false;
        class_3218 level = caster.method_51469();
        class_243 look = caster.method_5720();
        double reach = 2.0;
        // The wall's center is the eye position plus the look vector times 2. For example, a look
        // of (0,0,1) puts it 2 blocks straight ahead.
        class_243 center = caster.method_33571().method_1019(look.method_1021(reach));
        // the shape takes a radius: half the wall's span
        double radius = (mastered ? SIZE_MASTERED : SIZE) / 2.0;
        BarriersConfig.BarrierType t = buildType(cfg, mastered);
        // buildType returns a fresh type for each wall, so this scaling affects only this wall.
        t.maxIntegrity *= BarrierAttributes.boost(caster);
        Barrier b = BarrierManager.createDefensiveWall(level, caster, center, look, radius, FLATNESS, t);
        if (b == null) return false;
        // Expiry is in level game ticks. The duration is clamped to at least 1 second and then
        // multiplied by 20; 7.5 s gives 150 ticks, and any fraction of a tick is truncated.
        ACTIVE.put(caster.method_5667(), new Wall(caster.method_5667(), b.id, b.dimension,
                level.method_8510() + (long) (Math.max(1.0, mastered ? cfg.durationSecondsMastered : cfg.durationSeconds) * 20.0), mastered));
        BarrierManager.playFormation(level, b);
        return true;
    }

    /** Recall the caster's wall; it is dispelled. */
    public static void dismiss(UUID caster) {
        Wall w = ACTIVE.get(caster);
        if (w == null) return;
        end(w, End.DISMISSED);
    }

    /** Ends walls that are gone, broken or expired, and enforces solid walls. */
    public static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        BarrierMagicConfig.DefensiveWall cfg = config();
        // The loop walks a copy because end() removes entries from ACTIVE.
        for (Wall w : List.copyOf(ACTIVE.values())) {
            Barrier b = BarrierManager.byId(w.barrierId());
            if (b == null) { end(w, End.INVALID); continue; } // barrier no longer exists
            // Walls with a max integrity of 0 or less never break here.
            if (b.maxIntegrity > 0 && b.integrity <= 0) { end(w, End.BROKEN); continue; }
            class_3218 level = BarrierManager.levelFor(w.dimension());
            // While the level is not loaded, the wall neither expires nor pushes. Expiry is
            // checked again once the level is back.
            if (level == null) continue;
            if (level.method_8510() >= w.expiresAt()) { end(w, End.EXPIRED); continue; }
            if (cfg.solid) pushOut(level, b, cfg.solidPushMargin);
        }
    }

    /**
     * Push living entities (not the owner, allies or spectators) out of the
     * wall's band and cancel their velocity into the wall.
     */
    private static void pushOut(class_3218 level, Barrier b, double activationMargin) {
        double r = b.radius;
        // half-width of the band around the wall surface
        double skin = 0.6 + Math.max(0.0, activationMargin);
        class_243 c = b.center();
        class_243 a = b.rhoAiasAxis();
        double qr = r + skin + 1.0; // query box reaches one block past the band
        class_238 box = new class_238(c.field_1352 - qr, c.field_1351 - qr, c.field_1350 - qr,
                c.field_1352 + qr, c.field_1351 + qr, c.field_1350 + qr);
        // Only entities that pass this check are considered, and spectating players never are.
        for (class_1309 e : level.method_8390(class_1309.class, box,
                candidate -> candidate.method_5805()
                        && !(candidate instanceof class_3222 sp && sp.method_7325()))) {
            if (b.isOwner(e.method_5667()) || isAlly(level, b, e)) continue;
            // Measure at the body center.
            double yf = e.method_17682() / 2.0;
            class_243 rel = e.method_19538().method_1031(0.0, yf, 0.0).method_1020(c);
            if (rel.method_1026(a) < 0) continue;   // behind the wall plane
            // The band is measured as distance d in the warped space given by rhoAiasWarp.
            class_243 rhoRel = b.rhoAiasWarp(rel);
            double d = rhoRel.method_1033();
            if (d < 1.0e-4) continue;               // on the axis: no safe push direction
            // Half the entity's width, with a floor of 0.3. For example, with r 1.0, skin 0.6 and
            // width 0.6, the band is 0.1 < d < 1.9.
            double cores = Math.max(e.method_17681() / 2.0, 0.3);
            double need = r + skin + cores;
            if (d >= need || d <= r - skin - cores) continue; // not within the band
            // rhoRel is scaled out to exactly need and then unwarped, so the entity lands on the
            // band's outer edge. For example, d 1.2 and need 1.9 scale by about 1.58.
            class_243 newRel = b.rhoAiasUnwarp(rhoRel.method_1021(need / d));
            class_243 pushDir = newRel.method_1020(rel);
            // If the move is effectively zero, the warped offset supplies the direction instead.
            pushDir = (pushDir.method_1027() < 1.0e-8 ? rhoRel : pushDir).method_1029();
            class_243 pushed = c.method_1019(newRel).method_1023(0.0, yf, 0.0);
            pushed = BarrierPulseHandler.avoidSuffocation(level, e, pushed);
            BarrierEventHandler.forceTeleport(e, pushed);
            // Cancel any velocity still heading into the wall.
            class_243 v = e.method_18798();
            // Only the part of the velocity pointing into the wall is removed, and sideways motion
            // is kept. For example, v (0,0,-0.5) with pushDir (0,0,1) becomes (0,0,0).
            double inward = v.method_1026(pushDir);
            if (inward < 0) {
                e.method_18799(v.method_1020(pushDir.method_1021(inward)));
                e.field_6037 = true;
            }
        }
    }

    /**
     * With no owner, or an owner that does not resolve, nobody counts as an ally.
     */
    private static boolean isAlly(class_3218 level, Barrier b, class_1309 e) {
        if (b.owner == null) return false;
        class_3222 owner = level.method_8503().method_3760().method_14602(b.owner);
        return owner != null && BarrierFilters.isFriendOf(owner, e);
    }

    private enum End { DISMISSED, BROKEN, EXPIRED, INVALID }

    /**
     * The entry is removed first, so a wall ends only once. onWallEnded runs even when the barrier
     * is already gone.
     */
    private static void end(@Nullable Wall w, End how) {
        if (w == null) return;
        ACTIVE.remove(w.caster());
        Barrier b = BarrierManager.byId(w.barrierId());
        if (b != null) {
            // Broken walls shatter (or are removed outright if that fails); all others are dispelled.
            if (how == End.BROKEN) {
                if (!BarrierManager.beginShatter(b)) BarrierManager.remove(b.id);
            } else {
                BarrierManager.dispel(b);
            }
        }
        DefensiveWallMagic.onWallEnded(w.caster(), w.mastered());
    }

    /** Barrier type template for the wall; costs and cooldowns belong to the magic. */
    private static BarriersConfig.BarrierType buildType(
            BarrierMagicConfig.DefensiveWall cfg, boolean mastered) {
        // Costs, cooldowns and per-player limits are zero because the magic handles them.
        // maxIntegrity is at least 1 before raise() scales it.
        BarriersConfig.BarrierType t = new BarriersConfig.BarrierType();
        t.shape = "defensive_wall";
        t.integritySizeExponent = 0.0;
        t.upkeepSizeExponent = 0.0;
        t.maxIntegrity = Math.max(1, mastered ? cfg.maxIntegrityMastered : cfg.maxIntegrity);
        t.magiculeCastCost = 0;
        t.magiculeUpkeepPerSecond = 0;
        t.castCooldownSeconds = 0;
        t.maxPerPlayer = 0;
        t.layers = 1;
        t.blockMeleeCrossWall = cfg.blocksMelee;
        t.blockProjectiles = cfg.blocksProjectiles;
        t.blockRangedCrossWall = true;
        t.sealOwnerAcrossWall = false;
        t.sealsOwnSide = false;
        t.containment = false;
        t.blockEntry = false;
        t.wallDamageFactor = Math.max(0.0, cfg.wallDamageFactor);
        t.projectileWallDamage = Math.max(0.0, cfg.projectileWallDamage);
        t.integrityRegenPerSecond = 0;
        t.integrityDrainPerEP = 0;
        t.contactDrainPerEntity = 0;
        t.contactDrainPercentPerSecond = 0;
        t.meleeHittable = false;
        t.glassShell = true;
        // The colours are copied into a new list, so changes to this type leave SHELL_COLOURS
        // untouched. SHELL_COLOURS must be non-empty, or get(0) below throws.
        t.glassColors = new ArrayList<>(WornShellService.SHELL_COLOURS);
        t.gridColor = WornShellService.SHELL_COLOURS.get(0);
        t.glassAlpha = 0.45f;
        t.glassColorCycleSeconds = 3.0;
        t.particle = "";                    // the glass shell is the renderer
        t.particleCount = 0;
        return t;
    }

    private static BarrierMagicConfig.DefensiveWall config() {
        return BarrierMagicConfig.get().DefensiveWall;
    }

    /** Forget all standing walls. */
    public static void reset() {
        // Only forgets the walls. Their barriers are neither dispelled nor reported to the magic.
        ACTIVE.clear();
    }
}
