/*
 * Holds at most one timed cast per player. begin stores it and tries to spawn the circle. tick
 * checks each cast: it drops it if the player is offline, cancels it if they moved, and otherwise
 * turns elapsed time into a 0 to 1 progress that drives either the particles or the circle's
 * charge. At the end tick the cast is removed, its circle discarded, and the create supplier
 * called. Any barrier it returns gets the strength multiplier and the formation effect. A second
 * begin for the same player overwrites the stored cast.
 */
package com.dravovik.events;

import com.dravovik.DravoVik;
import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.util.BarrierColorUtil;

import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.class_1297;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector3f;

/**
 * The Magic Circle cast. The caster channels, then the barrier is raised at
 * the circle. Moving cancels. On completion the barrier goes up with the
 * shape's configured strength multiplier.
 *
 * <p>When Tensura's magic-circle entity can be spawned, one is placed at the
 * site, spun, and filled as the cast charges (chargedEnergy / visualSize track
 * the channel). Otherwise the cast falls back to a particle circle.
 */
public final class CastService {

    private CastService() {}

    /**
     * startPos is the caster's position at begin, used for the movement check. circleId is -1 when
     * the particle fallback is in use. create is not called until the cast completes.
     */
    private record Cast(UUID player, class_243 center, double radius, class_243 startPos,
                        long startTick, long endTick, double strengthMult, int color,
                        Supplier<Barrier> create, int circleId) {}

    private static final Map<UUID, Cast> CASTS = new ConcurrentHashMap<>();

    public static boolean isCasting(UUID player) {
        return CASTS.containsKey(player);
    }

    public static void begin(class_3222 player, class_243 center, double radius,
                             BarriersConfig.BarrierType type, Supplier<Barrier> create) {
        class_3218 level = player.method_51469();
        long start = level.method_8510();
        // Seconds are converted to ticks with a floor of 2. For example, 1.5 seconds gives 30, and
        // 0.05 gives 1, raised to 2. The floor keeps endTick - startTick positive for the progress
        // division in tick.
        long dur = Math.max(2, (long) (type.magicCircleCastSeconds * 20));
        int color = BarrierColorUtil.parse(type.gridColor);
        int circleId = spawnCircle(level, player, center, radius, (int) dur);

        CASTS.put(player.method_5667(), new Cast(player.method_5667(), center, radius,
                player.method_19538(), start, start + dur,
                type.magicCircleStrengthMultiplier, color, create, circleId));

        // The sound plays at the circle's centre, not at the caster.
        level.method_43128(null, center.field_1352, center.field_1351, center.field_1350,
                class_3417.field_14545, class_3419.field_15248, 0.7F, 1.4F);
    }

    /**
     * Summons Tensura's MagicCircle at the cast site for the duration of the
     * cast. Best-effort: if the class is absent or the spawn fails we log a
     * warning and return -1 so the particle fallback is used instead.
     */
    private static int spawnCircle(class_3218 level, class_3222 player, class_243 center,
                                   double radius, int durationTicks) {
        try {
            MagicCircle circle = new MagicCircle(level, player);
            circle.setVariant(MagicCircleVariant.BARRIER);
            circle.setSpinning(true);
            circle.setFollowPosition(false);
            // Size is clamped to 3 to 24. For example, radius 40 gives 24 and radius 2 gives 3.
            // The visual size starts at a quarter of that.
            float size = (float) Math.max(3.0, Math.min(radius, 24.0));
            circle.setSize(size);
            circle.setVisualSize(size * 0.25F);
            circle.setChargedEnergy(0.0F);
            // The 20 extra ticks of life let the circle outlast the cast, since tick discards it
            // on completion.
            circle.setLife(durationTicks + 20);
            circle.method_5814(center.field_1352, center.field_1351 + 0.1, center.field_1350);
            // If the level refuses the entity, -1 switches tick to the particle fallback.
            if (!level.method_8649(circle)) return -1;
            return circle.method_5628();
        } catch (Throwable t) {
            DravoVik.LOGGER.warn("[DravoVik] Could not spawn Tensura magic circle, using particle fallback: {}",
                    t.toString());
            return -1;
        }
    }

    private static void chargeCircle(class_3218 level, Cast cast, double progress) {
        if (cast.circleId() < 0) return;
        if (level.method_8469(cast.circleId()) instanceof MagicCircle circle) {
            circle.setChargedEnergy((float) progress);
            float full = (float) Math.max(3.0, Math.min(cast.radius(), 24.0));
            // Visual size grows from 25% to 100% of full size. At progress 0.5 it is 0.625 * full.
            circle.setVisualSize(full * (0.25F + 0.75F * (float) progress));
        }
    }

    private static void discardCircle(class_3218 level, Cast cast) {
        if (cast.circleId() < 0) return;
        class_1297 entity = level.method_8469(cast.circleId());
        // The instanceof check keeps an id now held by some other entity from being removed.
        if (entity instanceof MagicCircle) entity.method_31472();
    }

    public static void tick(MinecraftServer server) {
        if (CASTS.isEmpty()) return;
        for (Cast c : List.copyOf(CASTS.values())) {
            class_3222 player = server.method_3760().method_14602(c.player());
            // The cast is dropped without calling create. Any circle is not discarded here; the
            // life set in spawnCircle ends it.
            if (player == null) { CASTS.remove(c.player()); continue; }
            class_3218 level = player.method_51469();

            // The distance is squared, so 4.0 means the player moved more than 2 blocks from
            // startPos.
            if (player.method_19538().method_1025(c.startPos()) > 4.0) { // moved: cancel
                CASTS.remove(c.player());
                discardCircle(level, c);
                continue;
            }
            long now = level.method_8510();
            // Example: start 100 and end 140 at now 120 give 0.5. The value is clamped to 1 once
            // now passes the end.
            double progress = Math.min(1.0, (double) (now - c.startTick()) / (c.endTick() - c.startTick()));
            if (c.circleId() < 0) {
                drawCircle(level, c.center(), c.radius(), progress, c.color());
            } else {
                chargeCircle(level, c, progress);
            }

            if (now >= c.endTick()) {
                // Removed before create runs, so a later tick can't complete the same cast again.
                // A null barrier gets no strength or formation.
                CASTS.remove(c.player());
                discardCircle(level, c);
                Barrier barrier = c.create().get();
                if (barrier != null) {
                    BarrierManager.applyStrength(barrier, c.strengthMult());
                    BarrierManager.playFormation(level, barrier);
                }
            }
        }
    }

    private static void drawCircle(class_3218 level, class_243 center, double radius,
                                   double progress, int color) {
        // With particles turned off nothing is drawn, but the cast still charges and completes.
        if (!BarriersConfig.get().renderParticles) return;
        double r = Math.max(2.0, radius);
        // The ring sits 0.9 r below the centre. For example, r 10 and centre y 64 give y 55.
        double cy = center.field_1351 - r * 0.9;
        class_2390 dim = dust(color, 1.0F);
        class_2390 bright = dust(brighten(color), 1.6F);

        // Points whose fraction is at or below progress are bright, so the ring fills as the cast
        // charges. At 0.5, points 0 through 24 are bright.
        int points = 48;
        for (int i = 0; i < points; i++) {
            double frac = (double) i / points;
            double a = frac * Math.PI * 2;
            double px = center.field_1352 + r * Math.cos(a);
            double pz = center.field_1350 + r * Math.sin(a);
            level.method_14199(frac <= progress ? bright : dim, px, cy, pz, 1, 0, 0, 0, 0);
        }
        double innerR = r * 0.6;
        // Six bright points on a ring at 0.6 r turn two full circles (4π) over the cast.
        double spin = progress * Math.PI * 4;
        for (int i = 0; i < 6; i++) {
            double a = -spin + i * Math.PI / 3;
            level.method_14199(bright, center.field_1352 + innerR * Math.cos(a), cy,
                    center.field_1350 + innerR * Math.sin(a), 1, 0, 0, 0, 0);
        }
    }

    /**
     * Adds 80 to each channel and caps it at 255. For example, 0x2040C0 becomes 0x7090FF. Bits
     * above the low 24 are dropped.
     */
    private static int brighten(int color) {
        int r = Math.min(255, (color >> 16 & 0xFF) + 80);
        int g = Math.min(255, (color >> 8 & 0xFF) + 80);
        int b = Math.min(255, (color & 0xFF) + 80);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Converts each 0 to 255 channel to 0 to 1 for the dust colour. scale sets the particle size.
     */
    private static class_2390 dust(int color, float scale) {
        return new class_2390(new Vector3f((color >> 16 & 0xFF) / 255.0F,
                (color >> 8 & 0xFF) / 255.0F, (color & 0xFF) / 255.0F), scale);
    }
}
