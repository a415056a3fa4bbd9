/*
 * Emits barrier visuals as server-side particles and sounds. renderShell picks a pyramid,
 * Goldberg-sphere or latitude/longitude dome drawing from the barrier's shape and splits the
 * type's particle budget across lines. impactFlare, formation and shatter layer one-off effects on
 * top. Every shape funnels through drawEdge and line, which drop points outside the level's build
 * height. Colour comes from gridDust, which re-reads the type's colour ramp against level time on
 * each call, so repeated frames cycle through the ramp.
 */
package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.network.BarrierSync;
import com.dravovik.util.BarrierColorUtil;
import com.dravovik.util.GoldbergSphere;

import java.util.List;

import net.minecraft.class_2246;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_2400;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_7923;

import org.joml.Vector3f;

/**
 * The shared visuals of barriers: the shell grid dust, the
 * {@link GoldbergSphere} wireframe, impact flares, the intro
 * formation, and the shatter burst, all sent as server-side particles.
 */
public final class BarrierVisuals {

    private BarrierVisuals() {}

    // ----- idle shell --------------------------------------------------

    /**
     * One frame of the shell: a pyramid, Goldberg-sphere or dome grid in
     * ramp-coloured dust, plus an optional accent rim ring.
     */
    public static void renderShell(class_3218 level, Barrier barrier, BarriersConfig.BarrierType type) {
        // Checked first so a global particle switch silences every shell regardless of shape.
        if (!BarriersConfig.get().renderParticles) return;
        // These shapes are not drawn by the generic shell.
        if (barrier.isChained() || barrier.isPanel() || barrier.isRhoAias()
                || barrier.isShieldSurface() || barrier.isBarrierFloat()
                || barrier.isContainmentRings() || barrier.isBlackCasing()
                || barrier.isCube()) return;
        // A null grid means the type has no colour ramp, and a null accent means its particle id
        // is empty, unknown or not of this particle class; each renderer skips whichever is
        // missing.
        class_2390 grid = gridDust(level, type, type.gridScale);
        class_2400 accent = simple(type.particle);
        // A negative configured count is clamped to zero, so it also skips drawing.
        int budget = Math.max(0, type.particleCount);
        if (budget == 0) return;

        if (barrier.isTriangle()) {
            renderPyramid(level, barrier, grid, accent, budget);
        } else if (barrier.isHexagon()) {
            renderHexagon(level, barrier, grid, accent, budget);
        } else {
            renderDome(level, barrier, type, grid, accent, budget);
        }
    }

    /** Edges of every Goldberg-sphere face, scaled to the barrier's radius. */
    private static void renderHexagon(class_3218 level, Barrier barrier,
                                      class_2390 grid, class_2400 accent, int budget) {
        // Falls back to the accent particle when no ramp exists, and draws nothing when neither is
        // available.
        class_2394 p = grid != null ? grid : accent;
        if (p == null) return;
        double cx = barrier.x, cy = barrier.y, cz = barrier.z;
        double r = barrier.radius;
        // Two steps put three points on each edge: both ends and the midpoint.
        int perEdge = 2;
        for (class_243[] face : GoldbergSphere.faces(GoldbergSphere.levelForRadius(r))) {
            for (int i = 0; i < face.length; i++) {
                // The modulo closes the loop by joining the last vertex back to the first.
                class_243 v0 = face[i], v1 = face[(i + 1) % face.length];
                // Face vertices are scaled by the radius and then offset by the centre, so they
                // are used as unit-length directions.
                class_243 a = new class_243(cx + v0.field_1352 * r, cy + v0.field_1351 * r, cz + v0.field_1350 * r);
                class_243 b = new class_243(cx + v1.field_1352 * r, cy + v1.field_1351 * r, cz + v1.field_1350 * r);
                drawEdge(level, p, a, b, perEdge);
            }
        }
    }

    /**
     * Draws a sphere grid of latitude rings and pole-to-pole meridians in grid dust, plus an
     * optional horizontal rim of accent particles through the centre.
     */
    private static void renderDome(class_3218 level, Barrier barrier, BarriersConfig.BarrierType type,
                                   class_2390 grid, class_2400 accent, int budget) {
        double cx = barrier.x, cy = barrier.y, cz = barrier.z;
        double r = barrier.radius;
        int rings = Math.max(1, type.gridRings);
        int meridians = Math.max(1, type.gridMeridians);
        // Spreads the budget evenly across all lines, with a floor of 6. For example, a budget of
        // 80 with 4 rings and 4 meridians gives 10 points per line.
        int perLine = Math.max(6, budget / (rings + meridians));

        // latitude rings
        if (grid != null) {
            for (int i = 1; i <= rings; i++) {
                // Dividing by rings + 1 keeps rings off the poles. With 3 rings, phi is 45°, 90°
                // and 135°.
                double phi = Math.PI * i / (rings + 1);
                double ringR = r * Math.sin(phi);
                double y = cy + r * Math.cos(phi);
                for (int p = 0; p < perLine; p++) {
                    double a = 2 * Math.PI * p / perLine;
                    line(level, grid, cx + ringR * Math.cos(a), y, cz + ringR * Math.sin(a));
                }
            }
            // meridians (pole to pole)
            for (int m = 0; m < meridians; m++) {
                double theta = 2 * Math.PI * m / meridians;
                double ct = Math.cos(theta), st = Math.sin(theta);
                // The bound is inclusive so each meridian reaches both poles (phi 0 and π).
                for (int p = 0; p <= perLine; p++) {
                    double phi = Math.PI * p / perLine;
                    double ringR = r * Math.sin(phi);
                    line(level, grid, cx + ringR * ct, cy + r * Math.cos(phi), cz + ringR * st);
                }
            }
        }
        if (type.rimRing && accent != null) {
            // The rim gets twice the per-line density, at least 12 points. With 10 per line that
            // is 20.
            int rimPoints = Math.max(12, perLine * 2);
            for (int p = 0; p < rimPoints; p++) {
                double a = 2 * Math.PI * p / rimPoints;
                line(level, accent, cx + r * Math.cos(a), cy, cz + r * Math.sin(a));
            }
        }
    }

    /** Wireframe pyramid over the barrier's three base points. */
    private static void renderPyramid(class_3218 level, Barrier barrier,
                                      class_2390 grid, class_2400 accent, int budget) {
        // Needs at least three base points. The base is flattened to the lowest of their heights,
        // and the apex sits above the barrier's x/z at that height plus barrier.height.
        List<class_243> pts = barrier.points;
        double minY = Math.min(pts.get(0).field_1351, Math.min(pts.get(1).field_1351, pts.get(2).field_1351));
        class_243 apex = new class_243(barrier.x, minY + barrier.height, barrier.z);
        // A quarter of the budget at most, with a floor of 8. A budget of 90 gives 10 steps, and
        // drawEdge puts 11 points on each edge.
        int perEdge = Math.max(8, budget / 9);
        if (grid != null) {
            for (int i = 0; i < 3; i++) {
                class_243 a = new class_243(pts.get(i).field_1352, minY, pts.get(i).field_1350);
                class_243 b = new class_243(pts.get((i + 1) % 3).field_1352, minY, pts.get((i + 1) % 3).field_1350);
                drawEdge(level, grid, a, b, perEdge);
                drawEdge(level, grid, a, apex, perEdge);
            }
            // intermediate triangle rings towards the apex
            for (double f : new double[] {0.33, 0.66}) {
                class_243[] ring = new class_243[3];
                for (int i = 0; i < 3; i++) {
                    class_243 base = new class_243(pts.get(i).field_1352, minY, pts.get(i).field_1350);
                    // Interpolates each base corner toward the apex. At f = 0.33 a ring corner
                    // lies a third of the way up its side edge.
                    ring[i] = base.method_1019(apex.method_1020(base).method_1021(f));
                }
                for (int i = 0; i < 3; i++) drawEdge(level, grid, ring[i], ring[(i + 1) % 3], perEdge);
            }
        }
        // Redraws the base triangle in the accent particle over the grid edges.
        if (accent != null) {
            for (int i = 0; i < 3; i++) {
                class_243 a = new class_243(pts.get(i).field_1352, minY, pts.get(i).field_1350);
                class_243 b = new class_243(pts.get((i + 1) % 3).field_1352, minY, pts.get((i + 1) % 3).field_1350);
                drawEdge(level, accent, a, b, perEdge);
            }
        }
    }

    // ----- impacts & transitions --------------------------------------

    /**
     * A hit flare: the ripple sent to clients, two dust rings around the hit
     * point, and the impact sound.
     *
     * @param hit the point on the barrier's hull where the event happened
     */
    public static void impactFlare(class_3218 level, Barrier barrier, BarriersConfig.BarrierType type, class_243 hit) {
        // The ripple is sent even when particles are disabled or the budget is zero.
        BarrierSync.sendRipple(level, barrier, hit);
        if (BarriersConfig.get().renderParticles && type.particleCount > 0) {
            class_2390 grid = gridDust(level, type, type.gridScale + 0.6f);
            // The ring particle is slightly larger than the shell's grid dust. Without a ramp it
            // uses a fixed particle type instead.
            class_2394 p = grid != null ? grid : class_2398.field_11207;
            // perpendicular directions across the hit point
            class_243 normal = barrier.isTriangle()
                    ? new class_243(hit.field_1352 - barrier.x, 0, hit.field_1350 - barrier.z)
                    : hit.method_1020(barrier.center());
            // A hit at or very near the centre has no usable direction, so a fixed x-axis normal
            // stands in for it.
            if (normal.method_1027() < 0.01) normal = new class_243(1, 0, 0);
            normal = normal.method_1029();
            class_243 t1 = normal.method_1036(new class_243(0, 1, 0));
            // The first perpendicular is crossed against the vertical. If the normal is nearly
            // vertical that product collapses, so the x axis is used instead.
            if (t1.method_1027() < 0.01) t1 = normal.method_1036(new class_243(1, 0, 0));
            t1 = t1.method_1029();
            class_243 t2 = normal.method_1036(t1).method_1029();
            for (double rad : new double[] {1.0, 2.0}) {
                // Eight points per block of radius: 8 for the inner ring and 16 for the outer.
                int n = (int) (rad * 8);
                for (int i = 0; i < n; i++) {
                    double a = 2 * Math.PI * i / n;
                    class_243 pos = hit.method_1019(t1.method_1021(Math.cos(a) * rad))
                            .method_1019(t2.method_1021(Math.sin(a) * rad));
                    line(level, p, pos.field_1352, pos.field_1351, pos.field_1350);
                }
            }
        }
        // An empty hit-flare sound falls back to the wall-impact sound. If that is also empty,
        // playSound plays nothing.
        playSound(level, hit, type.hitFlareSound.isEmpty() ? type.wallImpactSound : type.hitFlareSound, 0.7f, 1.3f);
    }

    /** Intro flourish: the shell is drawn twice, then the form sound plays. */
    public static void formation(class_3218 level, Barrier barrier, BarriersConfig.BarrierType type) {
        BarriersConfig.BarrierType boosted = type;
        // Two calls in the same tick emit the shell's particles twice over, and both use the same
        // ramp colour.
        renderShell(level, barrier, boosted);
        renderShell(level, barrier, boosted);
        class_243 c = barrier.center();
        playSound(level, c, type.formSound, 1.0f, 1.0f);
    }

    /**
     * Shatter burst: glass shards flying out from the shell, dust sparks when
     * a colour ramp exists, and the break sounds. A full shatter gets twice
     * the shards and a flash.
     */
    public static void shatter(class_3218 level, Barrier barrier, BarriersConfig.BarrierType type, boolean full) {
        // Worn barriers and shield surfaces skip the particle burst.
        boolean spell = barrier.isWorn() || barrier.isShieldSurface();
        // The sounds below still play when the burst is skipped.
        if (BarriersConfig.get().renderParticles && !spell) {
            class_2388 glass = new class_2388(class_2398.field_11217, class_2246.field_10033.method_9564());
            class_2390 spark = gridDust(level, type, type.gridScale + 0.8f);
            // Full shatters spawn 220 shards, and partial ones spawn 110.
            int count = full ? 220 : 110;
            double r = barrier.radius;
            class_5819 random = level.method_8409();
            for (int i = 0; i < count; i++) {
                double theta = random.method_43058() * Math.PI * 2;
                // acos(2u − 1) with uniform u spreads points evenly over the sphere's surface
                // instead of bunching them at the poles.
                double phi = Math.acos(2 * random.method_43058() - 1);
                double px = barrier.x + r * Math.sin(phi) * Math.cos(theta);
                double py = barrier.y + r * Math.cos(phi);
                double pz = barrier.z + r * Math.sin(phi) * Math.sin(theta);
                // Points above or below the build height are skipped, but they still count toward
                // the shard total.
                if (py < level.method_31607() || py > level.method_31600()) continue;
                class_243 out = new class_243(px - barrier.x, py - barrier.y, pz - barrier.z).method_1029();
                // With a count of zero, the three offsets act as a direction scaled by the final
                // argument. Each shard flies outward along its own normal with a 0.1 upward lift.
                level.method_14199(glass, px, py, pz, 0, out.field_1352 * 0.5, out.field_1351 * 0.5 + 0.1,
                        out.field_1350 * 0.5, 0.6);
                // Sparks go on even indices only, so a full shatter emits at most 110.
                if (spark != null && (i & 1) == 0) {
                    level.method_14199(spark, px, py, pz, 0, out.field_1352 * 0.4, out.field_1351 * 0.4,
                            out.field_1350 * 0.4, 0.5);
                }
            }
            if (full) {
                // Eight flash particles spread by a quarter of the radius around the centre.
                level.method_14199(class_2398.field_11236, barrier.x, barrier.y, barrier.z, 8, r / 4, r / 4, r / 4, 0);
            }
        }
        playSound(level, barrier.center(), "minecraft:block.glass.break", full ? 2.0f : 1.1f, full ? 0.7f : 1.1f);
        playSound(level, barrier.center(), "minecraft:entity.item.break", full ? 1.4f : 0.8f, full ? 0.6f : 1.0f);
    }

    // ----- helpers -----------------------------------------------------

    private static void drawEdge(class_3218 level, class_2394 p, class_243 a, class_243 b, int steps) {
        // Emits steps + 1 evenly spaced points, including both ends. steps must be positive,
        // because zero would divide zero by zero; callers pass 2 or at least 8.
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            line(level, p,
                    a.field_1352 + (b.field_1352 - a.field_1352) * t,
                    a.field_1351 + (b.field_1351 - a.field_1351) * t,
                    a.field_1350 + (b.field_1350 - a.field_1350) * t);
        }
    }

    /** One particle at an exact point (count 1, zero spread), skipped outside
     *  the level's build height. */
    private static void line(class_3218 level, class_2394 p, double x, double y, double z) {
        if (y < level.method_31607() || y > level.method_31600()) return;
        level.method_14199(p, x, y, z, 1, 0, 0, 0, 0);
    }

    /**
     * Resolves a sound id through the sound registry and plays it at the point. Null or empty ids
     * are ignored, and ids that throw while parsing are ignored too.
     */
    private static void playSound(class_3218 level, class_243 at, String soundId, float volume, float pitch) {
        if (soundId == null || soundId.isEmpty()) return;
        try {
            class_3414 sound = class_7923.field_41172.method_10223(class_2960.method_60654(soundId));
            // An id that parses but is not registered gives null here and plays nothing.
            if (sound != null) level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, sound,
                    class_3419.field_15245, volume, pitch);
        } catch (Exception ignored) {
            // malformed sound ids are ignored
        }
    }

    /** Dust coloured by the type's cycling colour ramp, or null without a ramp. */
    private static class_2390 gridDust(class_3218 level, BarriersConfig.BarrierType type, float scale) {
        // Returns null when the type's ramp is empty. Callers treat that as "no grid dust".
        int[] ramp = BarrierColorUtil.ramp(type);
        if (ramp.length == 0) return null;
        // The colour depends on level time and the type's cycle period, so successive frames move
        // along the ramp.
        int rgb = BarrierColorUtil.cycle(ramp, type.glassColorCycleSeconds, level.method_8510());
        // Unpacks 0xRRGGBB into 0–1 floats. For example, 0x3366FF gives 0.2, 0.4 and 1.0.
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        // The dust size is floored at 0.2.
        return new class_2390(new Vector3f(r, g, b), Math.max(0.2f, scale));
    }

    /**
     * Looks up a particle id in the particle registry and keeps it only if it is of this class.
     * Empty, malformed or other-typed ids all give null.
     */
    private static class_2400 simple(String id) {
        if (id == null || id.isEmpty()) return null;
        try {
            var t = class_7923.field_41180.method_10223(class_2960.method_60654(id));
            return t instanceof class_2400 s ? s : null;
        } catch (Exception e) {
            return null;
        }
    }

}
