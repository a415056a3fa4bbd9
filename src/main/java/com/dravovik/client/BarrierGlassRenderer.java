/*
 * Draws the client's cached barrier entries as translucent world geometry each frame, in up to
 * three passes: filled glass shells, shape-17 black casings, and lines (hex edges, grids, rune
 * script, cage bars, rings, cracks). The line pass runs only when a drawn barrier needs it.
 * onRenderLevel culls the entries, then sets static per-barrier fields (reveal height, shatter
 * progress, doorway cone, ripples, time) that the shape builders read instead of taking as
 * arguments, so those fields hold only for the entry being built. Sphere builders share growable
 * scratch grid arrays, hex meshes are cached per level, and two maps carry ripple phase and float
 * tilt across frames.
 */
package com.dravovik.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.dravovik.config.BarriersConfig;
import com.dravovik.config.ability.BarrierSkillConfig;
import com.dravovik.data.Barrier;
import com.dravovik.network.BarrierSyncPayload;
import com.dravovik.util.BarrierColorUtil;
import com.dravovik.util.GoldbergSphere;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Holds only static members and cannot be instantiated. The per-barrier fields and scratch arrays
 * below are plain statics with no locking, so calls into this class must not overlap.
 */
public final class BarrierGlassRenderer {
    private BarrierGlassRenderer() {}

    /**
     * Limits applied by renderDistance. 64 is also the fallback when the client options are not
     * yet available.
     */
    private static final double MIN_RENDER_DISTANCE = 64;
    private static final double MAX_RENDER_DISTANCE = 512;

    /**
     * Multiplies the option value read through mc.field_1690 by 16 and clamps the result to [64,
     * 512]. Example: a value of 12 gives 192 blocks, 2 gives 32 which is raised to 64, and 48
     * gives 768 which is cut to 512. Entries whose nearest surface point lies beyond the result
     * are skipped in both the glass and the line pass.
     */
    private static double renderDistance() {
        class_310 mc = class_310.method_1551();
        double blocks = mc.field_1690 == null ? 64
                : mc.field_1690.method_42503().method_41753() * 16.0;
        return Math.max(MIN_RENDER_DISTANCE, Math.min(MAX_RENDER_DISTANCE, blocks));
    }

    /**
     * Cull distance for the current frame. onRenderLevel refreshes it before the glass pass and
     * renderLines reuses the same value, so both passes cull against one limit.
     */
    private static double vRenderDistance = MIN_RENDER_DISTANCE;

    /**
     * Full-detail sphere grid of 14 latitude bands by 22 longitude steps. That makes 15 × 23 = 345
     * grid points and 14 × 22 × 2 = 616 triangles per shell.
     */
    private static final int STACKS = 14;
    private static final int SLICES = 22;

    /**
     * Apparent-size threshold for switching to the coarse grid. apparent is radius / max(1,
     * distance to the centre). Example: a radius-4 barrier whose centre is 30 blocks away scores
     * 0.133 and keeps full detail, while at 40 blocks it scores 0.1 and drops to LOD.
     */
    private static final double LOD_APPARENT_SIZE = 0.12;

    /**
     * Line-pass thresholds on the same apparent-size scale. At 0.10 or above, pattern detail is
     * drawn; from 0.03 up to 0.10, only outlines and grids; below 0.03, no lines at all. Example:
     * radius 2 with its centre 72 blocks away scores 0.028 and gets no lines.
     */
    private static final double LINE_DETAIL_APPARENT_SIZE = 0.10;
    private static final double LINE_CULL_APPARENT_SIZE = 0.03;

    /**
     * Coarse grid for distant shells and inner layers: 8 × 12 = 96 points, roughly a quarter of
     * the full grid.
     */
    private static final int LOD_STACKS = 7;
    private static final int LOD_SLICES = 11;

    /**
     * Builds a unit-sphere point grid row by row, from phi = 0 at +Y to phi = π at -Y, with each
     * row sweeping theta through a full turn. The last column repeats the first (theta 0 and 2π),
     * and all points of a pole row coincide, so callers can split the grid into rectangular cells
     * without wrap-around logic. The array holds (stacks + 1) × (slices + 1) x, y, z triples; for
     * 14 × 22 that is 1035 floats.
     */
    private static float[] unitSphere(int stacks, int slices) {
        float[] unit = new float[(stacks + 1) * (slices + 1) * 3];
        int k = 0;
        for (int i = 0; i <= stacks; i++) {
            double phi = Math.PI * i / stacks;
            double sp = Math.sin(phi);
            double cp = Math.cos(phi);
            for (int j = 0; j <= slices; j++) {
                double theta = 2.0 * Math.PI * j / slices;
                unit[k++] = (float) (sp * Math.cos(theta));
                unit[k++] = (float) cp;
                unit[k++] = (float) (sp * Math.sin(theta));
            }
        }
        return unit;
    }

    /**
     * Computed once when the class loads; buildDome and buildBlackCasing scale these by the radius
     * and add the centre each frame. Each array must be read with the stacks/slices pair it was
     * built from, or the cell indexing passed to gridTri goes out of step.
     */
    private static final float[] UNIT_FULL = unitSphere(STACKS, SLICES);
    private static final float[] UNIT_LOD = unitSphere(LOD_STACKS, LOD_SLICES);

    /**
     * Flattened copy of a GoldbergSphere polyhedron at one subdivision level. Each face's corners
     * sit next to each other in corners and are addressed by faceStart and faceLen, so pentagons
     * and hexagons can be walked with one loop. Instances are not changed after construction and
     * are shared by every barrier that asks for the same level.
     */
    private static final class HexMesh {
        /**
         * Built on first request per level and never evicted.
         */
        private static final Map<Integer, HexMesh> CACHE = new HashMap<>();

        static HexMesh of(int level) {
            return CACHE.computeIfAbsent(level, HexMesh::new);
        }

        final int faceCount;

        /**
         * Per-face average of the corners, normalised to unit length. Builders use it both as the
         * face's direction from the centre and as its normal for facing and doorway tests.
         */
        final float[] centroids;

        /**
         * Index of a face's first corner, counted in corners; multiply by 3 for the float offset
         * into corners.
         */
        final int[] faceStart;

        final int[] faceLen;

        /**
         * x, y, z triples copied from GoldbergSphere without rescaling. Builders multiply them by
         * the barrier radius and add the centre.
         */
        final float[] corners;

        /**
         * Six floats per unique edge, the x, y, z of both endpoints. An edge shared by two faces
         * is stored once, so line builders draw it once.
         */
        final float[] edges;

        /**
         * Walks the faces once, copying corners and centroids and collecting unique edges, then
         * flattens the edge list. The corner array is sized up front by summing the face lengths.
         */
        private HexMesh(int level) {
            List<class_243[]> faces = GoldbergSphere.faces(level);
            faceCount = faces.size();
            centroids = new float[faceCount * 3];
            faceStart = new int[faceCount];
            faceLen = new int[faceCount];
            int totalCorners = 0;
            for (class_243[] face : faces) totalCorners += face.length;
            corners = new float[totalCorners * 3];
            Map<class_243, Integer> cornerIds = new IdentityHashMap<>();
            Set<Long> seenEdges = new HashSet<>();
            List<class_243[]> edgeList = new ArrayList<>();
            int corner = 0;
            for (int f = 0; f < faceCount; f++) {
                class_243[] face = faces.get(f);
                faceStart[f] = corner;
                faceLen[f] = face.length;
                double cx = 0, cy = 0, cz = 0;
                for (class_243 v : face) {
                    cx += v.field_1352;
                    cy += v.field_1351;
                    cz += v.field_1350;
                    corners[corner * 3] = (float) v.field_1352;
                    corners[corner * 3 + 1] = (float) v.field_1351;
                    corners[corner * 3 + 2] = (float) v.field_1350;
                    corner++;
                }
                // When a face's corners lie around a sphere, their average points outward, so
                // normalising it gives the face direction. Example: corners averaging (0, 0.9, 0)
                // give the centroid (0, 1, 0).
                double len = Math.sqrt(cx * cx + cy * cy + cz * cz);
                centroids[f * 3] = (float) (cx / len);
                centroids[f * 3 + 1] = (float) (cy / len);
                centroids[f * 3 + 2] = (float) (cz / len);
                // shared corners are the same instances, so identity ids dedupe edges between faces
                for (int i = 0; i < face.length; i++) {
                    class_243 a = face[i];
                    class_243 b = face[(i + 1) % face.length];
                    // Ids follow the first-seen order of distinct object instances. A corner that
                    // reappears as a new but equal object would get a new id of its own.
                    int ia = cornerIds.computeIfAbsent(a, k -> cornerIds.size());
                    int ib = cornerIds.computeIfAbsent(b, k -> cornerIds.size());
                    // Packs the smaller id into the high 32 bits and the larger into the low bits,
                    // so a→b and b→a give the same key. Example: ids 7 and 3 give (3 << 32) | 7
                    // either way, and only the first face to walk that edge adds it.
                    long key = ia < ib ? ((long) ia << 32) | ib : ((long) ib << 32) | ia;
                    if (seenEdges.add(key)) edgeList.add(new class_243[]{a, b});
                }
            }
            edges = new float[edgeList.size() * 6];
            for (int i = 0; i < edgeList.size(); i++) {
                class_243 a = edgeList.get(i)[0];
                class_243 b = edgeList.get(i)[1];
                edges[i * 6] = (float) a.field_1352;
                edges[i * 6 + 1] = (float) a.field_1351;
                edges[i * 6 + 2] = (float) a.field_1350;
                edges[i * 6 + 3] = (float) b.field_1352;
                edges[i * 6 + 4] = (float) b.field_1351;
                edges[i * 6 + 5] = (float) b.field_1350;
            }
        }
    }

    /**
     * Scratch grid shared by buildDome, buildBlackCasing and buildRhoAias, holding position,
     * packed ARGB colour and hole flag per grid point. Each builder fills the points it needs and
     * triangulates them through gridTri at once, so the contents mean something only within one
     * builder call.
     */
    private static float[] gx = new float[0], gy = new float[0], gz = new float[0];
    private static int[] gcol = new int[0];

    /**
     * Grows the scratch arrays to at least points entries and never shrinks them. All five arrays
     * are replaced together so one index addresses matching entries. Old contents are not cleared,
     * so each builder writes gHole for every point it fills.
     */
    private static void ensureGrid(int points) {
        if (gx.length < points) {
            gx = new float[points];
            gy = new float[points];
            gz = new float[points];
            gcol = new int[points];

            gHole = new boolean[points];
        }
    }
    private static boolean[] gHole = new boolean[0];

    /**
     * Doorway cone for the entry being drawn. It is null when there is none; otherwise it holds
     * the payload axis x, y, z and the sine of the current half-angle. vApertureCos is the
     * dot-product threshold that inAperture tests against; apertureLayer recomputes it for each
     * shell layer.
     */
    private static double[] vAperture = null;
    private static double vApertureCos = 1.0;

    /**
     * Doorway phase, min(open, close) from apertureOf. It is 1 once the doorway is fully open and
     * not yet closing, and lower while it opens or closes. drawDoorwayRim brightens and widens its
     * band as this value falls toward 0.
     */
    private static double vAperturePhase = 1.0;

    /**
     * Ticks for the doorway to open after points[4] and to close before points[5].
     */
    private static final double APERTURE_OPEN_TICKS = 8;

    private static final double APERTURE_CLOSE_TICKS = 5;

    /**
     * Reads a doorway from a six-value points array: axis (0..2), cosine of the full half-angle
     * (3), open tick (4) and close tick (5). open rises 0→1 over 8 ticks after the open tick, and
     * close falls 1→0 over the last 5 ticks before the close tick. Example: p[3] = 0.5 gives a
     * full angle of π/3, and a fully open doorway stores sin(π/3) ≈ 0.866 as the last element.
     * Returns null for other layouts, for shapes not listed, or for a nearly shut doorway.
     */
    @Nullable
    private static double[] apertureOf(BarrierSyncPayload.Entry e) {
        double[] p = e.points();
        if (p == null || p.length != 6) return null;
        int shape = e.shape();
        if (shape != 0 && shape != 2 && shape != 3
                && shape != 12 && shape != 13 && shape != 14) return null;
        // p[3] is clamped into [-1, 1] first so acos never gets a value outside its domain.
        double full = Math.acos(Math.max(-1.0, Math.min(1.0, p[3])));
        double open = Math.min(1.0, Math.max(0.0, (vTime - p[4]) / APERTURE_OPEN_TICKS));
        double close = Math.min(1.0, Math.max(0.0, (p[5] - vTime) / APERTURE_CLOSE_TICKS));
        // While closing, close squared shrinks the angle smoothly to 0. Otherwise the opening uses
        // easeOutBack, which briefly overshoots past the full angle before settling. Until the
        // close tick is within 5 ticks, close is clamped to 1 and the opening branch applies.
        double t = close < 1.0 ? close * close : easeOutBack(open);
        if (t <= 0.002) return null;
        // Side effect read later by drawDoorwayRim. It is written only when a doorway is returned,
        // so readers check vAperture first.
        vAperturePhase = Math.min(open, close);
        // The angle is capped at π/2 before taking the sine, so the stored value stays in [0, 1]
        // even when the overshoot pushes full × t past a quarter turn.
        return new double[]{p[0], p[1], p[2],
                Math.sin(Math.min(0.5 * Math.PI, full * t))};
    }

    /**
     * Back-easing curve that is 0 at x = 0 and 1 at x = 1 and rises above 1 in between. Example: x
     * = 0.8 gives 1 + 2.2 × (-0.008) + 1.2 × 0.04 ≈ 1.03, so the doorway opens slightly wider than
     * its target before settling.
     */
    private static double easeOutBack(double x) {
        final double s = 1.2, c = s + 1.0;
        double back = x - 1.0;
        return 1.0 + c * back * back * back + s * back * back;
    }

    /**
     * Turns the doorway sine into the cosine threshold for a shell drawn at radiusScale. The sine
     * is divided by the scale (floored at 0.2), so a smaller inner layer gets a wider angular
     * hole. It is then capped at 0.6, which limits the culled cone to about 37 degrees. Example:
     * sine 0.5 at scale 0.88 gives 0.568 and a threshold of about 0.823, while at scale 1 the
     * threshold is about 0.866. Does nothing when there is no doorway.
     */
    private static void apertureLayer(double radiusScale) {
        if (vAperture == null) return;
        double sin = Math.min(0.6, vAperture[3] / Math.max(0.2, radiusScale));
        vApertureCos = Math.cos(Math.asin(sin));
    }

    /**
     * Draws the bright ring around an open doorway as 64 quads on the sphere, between an inner and
     * an outer cone angle about the doorway axis. Its radius follows shatter expansion and sits
     * 0.2 % outside the shell so the glass does not hide it. Callers must have checked that
     * vAperture is non-null.
     */
    private static void drawDoorwayRim(class_287 buf, Matrix4f m,
                                       BarrierSyncPayload.Entry e, int color) {
        double sin = Math.min(1.0, Math.max(0.0, vAperture[3]));
        double angle = Math.asin(sin);
        if (angle <= 0.001) return;
        class_243 axis = new class_243(vAperture[0], vAperture[1], vAperture[2]);
        // A zero axis cannot be normalised into a basis, so no rim is drawn.
        if (axis.method_1027() < 1.0e-9) return;
        axis = axis.method_1029();
        class_243[] basis = tangentBasis(axis);
        class_243 u = basis[0], v = basis[1];
        class_243 center = new class_243(e.x(), e.y(), e.z());
        double r = e.radius() * shatterExpansion() * 1.002;

        // flare is 0 when the doorway is fully open and approaches 1 while it opens or closes.
        // Alpha then ranges from 30 % to 100 % of the barrier's alpha.
        float flare = (float) (1.0 - Math.max(0.0, Math.min(1.0, vAperturePhase)));
        float alpha = (float) (e.alpha() * shatterFade() * (0.3 + 0.7 * flare));
        if (alpha <= 0.01f) return;
        int cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        // Lightens each channel toward white by 55 % at rest and by up to 90 % at full flare.
        // Example: red 100 at flare 0 becomes 100 + 155 × 0.55 ≈ 185.
        int lr = (int) Math.min(255, cr + (255 - cr) * (0.55 + 0.35 * flare));
        int lg = (int) Math.min(255, cg + (255 - cg) * (0.55 + 0.35 * flare));
        int lb = (int) Math.min(255, cb + (255 - cb) * (0.55 + 0.35 * flare));
        // The band's half-width is 0.045 rad plus up to 0.05 more with flare, clamped to [0, π/2].
        // Example: a 0.5 rad doorway at rest spans 0.455 to 0.545 rad.
        double inner = Math.max(0.0, angle - 0.045 - 0.05 * flare);
        double outer = Math.min(0.5 * Math.PI, angle + 0.045 + 0.05 * flare);
        int segments = 64;
        for (int i = 0; i < segments; i++) {
            double a0 = 2.0 * Math.PI * i / segments;
            double a1 = 2.0 * Math.PI * (i + 1) / segments;
            class_243 p0 = conePoint(center, axis, u, v, inner, a0, r);
            class_243 p1 = conePoint(center, axis, u, v, outer, a0, r);
            class_243 p2 = conePoint(center, axis, u, v, outer, a1, r);
            class_243 p3 = conePoint(center, axis, u, v, inner, a1, r);

            // Quads whose midpoint lies above the reveal line are skipped, so the rim forms and
            // dispels together with the shell.
            if (((p0.field_1351 + p2.field_1351) / 2.0) > vRevealY) continue;
            quad(buf, m, p0, p1, p2, p3, lr, lg, lb, alpha);
        }
    }

    /**
     * Point on a sphere of radius r about center, at angle cone from axis and turned by around
     * between u and v. u, v and axis must be unit length and mutually perpendicular for the result
     * to lie on the sphere.
     */
    private static class_243 conePoint(class_243 center, class_243 axis, class_243 u, class_243 v,
                                       double cone, double around, double r) {
        class_243 offset = u.method_1021(Math.cos(around)).method_1019(v.method_1021(Math.sin(around)))
                .method_1021(Math.sin(cone));
        return center.method_1019(axis.method_1021(Math.cos(cone)).method_1019(offset).method_1021(r));
    }

    /**
     * True when a unit direction from the shell centre falls inside the doorway cone, that is,
     * when its dot product with the stored axis reaches vApertureCos. The dot product equals the
     * cosine of the angle only when the payload axis is unit length.
     */
    private static boolean inAperture(double ux, double uy, double uz) {
        return vAperture != null
                && (ux * vAperture[0] + uy * vAperture[1] + uz * vAperture[2]) >= vApertureCos;
    }

    /**
     * Active ripples for the entry being drawn, fetched once per entry in onRenderLevel.
     * rippleBoost and agitation read them together with vNow, the frame's wall-clock milliseconds,
     * and vRippleScale scales every boost.
     */
    private static List<ClientBarrierCache.Ripple> vRipples = List.of();
    private static double vRippleScale = 1.0;

    /**
     * Ripple strength used for shape 15 while the camera is inside its radius, in place of the
     * normal 1.0.
     */
    private static final double INSIDE_WORN_RIPPLE = 0.2;
    private static long vNow = 0;

    /**
     * World Y above which the current entry's geometry is not drawn. Double.MAX_VALUE means no
     * clipping; revealY sweeps the line upward while a barrier forms and downward while it is
     * dispelled.
     */
    private static double vRevealY = Double.MAX_VALUE;

    /**
     * Shatter progress of the current entry in [0, 1], or -1 when it is not shattering.
     * shatterExpansion and shatterFade derive size and opacity from it.
     */
    private static double vShatter = -1;

    /**
     * Animation length in ticks. A positive value synced through ClientGuideConfig wins; otherwise
     * the local BarriersConfig value is used.
     */
    private static int formTicks() {
        double synced = ClientGuideConfig.get().v("formAnimTicks");
        return synced > 0 ? (int) synced : BarriersConfig.get().formAnimationTicks();
    }

    private static int dispelTicks() {
        double synced = ClientGuideConfig.get().v("dispelAnimTicks");
        return synced > 0 ? (int) synced : BarriersConfig.get().dispelAnimationTicks();
    }

    /**
     * Partial tick used when sampling entity positions. vTime below is the frame time in ticks
     * (world time plus partial) that every animation measures against.
     */
    private static float vPartial = 0f;

    private static double vTime = 0;

    /**
     * Frame for shape-16 walls: unit vectors across, up and axis, plus a radius and a forward
     * flatness. place maps unit-sphere coordinates so that the front half bulges along axis by
     * flatness and the back half is pressed flat onto the plane through center.
     */
    private static final class ShieldFrame {
        final class_243 center;
        final class_243 across;
        final class_243 up;
        final class_243 axis;
        final double radius;
        final double flatness;

        private ShieldFrame(class_243 center, class_243 across, class_243 up,
                            class_243 axis, double radius, double flatness) {
            this.center = center;
            this.across = across;
            this.up = up;
            this.axis = axis;
            this.radius = radius;
            this.flatness = flatness;
        }

        /**
         * Maps a unit-sphere point to world space. x and y scale by radius along across and up;
         * only positive z survives, scaled by flatness and then by radius along axis. Example:
         * radius 4 and flatness 0.35 put the point (0, 0, 1) 1.4 blocks in front of center.
         */
        class_243 place(double x, double y, double z) {
            double forward = Math.max(0.0, z) * flatness;
            return center.method_1019(across.method_1021(x * radius))
                    .method_1019(up.method_1021(y * radius))
                    .method_1019(axis.method_1021(forward * radius));
        }

        /**
         * Normal of the flattened surface at a unit-sphere point. Dividing z by flatness matches
         * the squashed bulge, as for any scaled sphere, and a zero result falls back to axis.
         */
        class_243 normal(double x, double y, double z) {
            class_243 n = across.method_1021(x).method_1019(up.method_1021(y))
                    .method_1019(axis.method_1021(z / flatness));
            return n.method_1027() < 1.0e-9 ? axis : n.method_1029();
        }
    }

    /**
     * Builds a ShieldFrame from points[0..2] as the facing axis, Barrier.faceBasis for the other
     * two directions, height as flatness (0.35 when height is 0.01 or less) and the radius raised
     * to at least 0.5. Returns null when fewer than three points are sent or when the axis is
     * nearly zero.
     */
    @Nullable
    private static ShieldFrame shieldFrame(BarrierSyncPayload.Entry e) {
        if (e.points() == null || e.points().length < 3) return null;
        class_243 axis = new class_243(e.points()[0], e.points()[1], e.points()[2]);
        if (axis.method_1027() < 1.0e-9) return null;
        axis = axis.method_1029();
        class_243[] basis = Barrier.faceBasis(axis);
        double flatness = e.height() > 0.01 ? e.height() : 0.35;
        return new ShieldFrame(new class_243(e.x(), e.y(), e.z()),
                basis[0], basis[1], axis, Math.max(0.5, e.radius()), flatness);
    }

    /**
     * How glyph strokes are emitted. The two implementations write different numbers of vertices
     * per stroke, so each must be paired with a matching buffer.
     */
    private interface Ink {
        void stroke(class_287 buf, Matrix4f m, class_243 a, class_243 b, class_243 along,
                    double width, float cr, float cg, float cb, float alpha);
    }

    /**
     * Emits each stroke as a filled quad of six vertices, for the glass buffer, which takes
     * vertices in threes.
     */
    private static final Ink FILLED = BarrierGlassRenderer::stroke;

    /**
     * Emits each stroke as one two-vertex segment, lightened 55 % toward white, ignoring width and
     * direction; it belongs to the line buffer built in renderLines. Alpha is clamped into [0, 1]
     * before scaling to 0..255.
     */
    private static final Ink LINED = (buf, m, a, b, along, width, cr, cg, cb, alpha) -> {
        int r = (int) Math.min(255, cr + (255 - cr) * 0.55);
        int g = (int) Math.min(255, cg + (255 - cg) * 0.55);
        int bl = (int) Math.min(255, cb + (255 - cb) * 0.55);
        segment(buf, m, a, b, r, g, bl, (int) (Math.max(0f, Math.min(1f, alpha)) * 255));
    };

    /**
     * Per-frame entry point. It returns early when there are no barriers, no client level, or the
     * viewer is blinded. It then translates the pose by the negative camera position so vertices
     * can be given in world coordinates. Render state is set for blended geometry: depth test on,
     * depth writes off so overlapping shells do not hide each other, and face culling off so
     * shells show from inside. These states are undone at the end.
     */
    public static void onRenderLevel(class_4587 pose, class_4184 camera, float partial,
                                     class_4604 frustum) {
        ClientBarrierPerf.onFrame();
        List<BarrierSyncPayload.Entry> entries = ClientBarrierCache.barriers();
        if (entries.isEmpty()) return;
        final long perfT0 = ClientBarrierPerf.buildStart();
        int perfDrawn = 0, perfShells = 0, perfCulledDistance = 0, perfCulledFrustum = 0;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        if (isBlinded(mc)) return;
        String dim = mc.field_1687.method_27983().method_29177().toString();
        class_243 cam = camera.method_19326();
        // Frame time in ticks; every animation in this class measures against it through vTime.
        double timeTicks = mc.field_1687.method_8510() + partial;
        long nowMillis = System.currentTimeMillis();
        pose.method_22903();
        pose.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);
        Matrix4f matrix = pose.method_23760().method_23761();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(class_757::method_34540);
        // Glass buffer for every filled shell of this frame. Everything in it is uploaded in one
        // draw after the loop.
        class_287 buf = class_289.method_1348().method_60827(
                class_293.class_5596.field_27379, class_290.field_1576);
        // These must be set before apertureOf or any builder runs, because those read vTime,
        // vPartial and vRenderDistance rather than parameters.
        vPartial = partial;
        vTime = timeTicks;
        vRenderDistance = renderDistance();
        ClientBarrierCache.pruneRipples(nowMillis);

        // Drops ripple phase and tilt state for barriers not drawn for more than 200 ticks (10
        // seconds at 20 ticks per second), so the maps do not keep every barrier ever seen.
        if (!RIPPLE_PHASE.isEmpty()) RIPPLE_PHASE.values().removeIf(s -> vTime - s[1] > 200.0);
        if (!TILT.isEmpty()) TILT.values().removeIf(s -> vTime - s[2] > 200.0);
        boolean anyCracked = false;
        boolean anyHex = false;

        // black casings are drawn in their own pass after the glass
        List<BarrierSyncPayload.Entry> casings = new ArrayList<>(0);
        // Glass loop. For each entry it culls, sets the per-barrier fields, then builds every
        // shell layer and the doorway rim. d is the distance to the nearest surface point (centre
        // distance minus radius), so a large barrier stays drawn while its edge is in range.
        for (BarrierSyncPayload.Entry e : entries) {
            if (!dim.equals(e.dimension()) || e.alpha() <= 0f) continue;
            class_243 center = liveCenter(e);
            double d = Math.sqrt(cam.method_1028(center.field_1352, center.field_1351, center.field_1350))
                    - e.radius();
            if (d > vRenderDistance) { perfCulledDistance++; continue; }
            if (!inFrustum(frustum, e, center)) { perfCulledFrustum++; continue; }
            // Apparent size divides by d + radius, the distance to the centre, floored at 1, so a
            // camera inside a barrier never divides by zero or a negative number.
            double apparent = e.radius() / Math.max(1.0, d + e.radius());
            boolean distantLod = apparent < LOD_APPARENT_SIZE;
            // Shape-17 casings pass distance and frustum culling here but are drawn later in their
            // own buffer.
            if (e.shape() == 17) { casings.add(e); continue; }
            // Ripples are looked up per entry only when the cache holds any. Otherwise the empty
            // list makes every rippleBoost call return 0 at once.
            vRipples = ClientBarrierCache.hasRipples()
                    ? ClientBarrierCache.ripplesFor(e.id(), nowMillis) : List.of();
            vNow = nowMillis;
            // For shape 15 with the camera inside its radius, hit ripples are scaled down to 0.2.
            vRippleScale = e.shape() == 15
                    && cam.method_1025(liveCenter(e)) < e.radius() * e.radius()
                    ? INSIDE_WORN_RIPPLE : 1.0;
            // Reveal and shatter state must be set before apertureOf and the builders, which read
            // these fields rather than taking them as arguments.
            vRevealY = revealY(e, timeTicks);
            vShatter = shatterProgress(e, timeTicks);
            vAperture = apertureOf(e);
            apertureLayer(1.0);
            // At least one shell is drawn even when the payload reports zero layers. The perf
            // counters record barriers drawn and shells built.
            int layersRemaining = Math.max(1, e.layersRemaining());
            perfDrawn++;
            perfShells += layersRemaining;
            // Each layer's colour cycle is shifted by cycleSeconds × 20 ticks more than the
            // previous layer's, and each layer is 6 % smaller. Example: three layers draw at
            // scales 1.0, 0.94 and 0.88, times shatter expansion. Every layer after the first uses
            // the coarse grid.
            double layerPhase = e.cycleSeconds() * 20.0;
            for (int layer = 0; layer < layersRemaining; layer++) {
                int color = BarrierColorUtil.cycle(e.colors(), e.cycleSeconds(),
                        timeTicks + layer * layerPhase);
                double layerScale = (1.0 - 0.06 * layer) * shatterExpansion();
                // The doorway threshold is recomputed per layer so that, while under the 0.6 cap,
                // the hole's linear size (layer radius × sine) is the same on every layer.
                // Example: sine 0.5 at radius 10 gives 5 blocks; at scale 0.88 the radius is 8.8
                // and the sine 0.568, again 5 blocks.
                apertureLayer(layerScale);
                buildShell(buf, matrix, e, cam, color, layerScale, layer > 0 || distantLod);
            }
            // The rim uses the outer layer's colour and threshold, so apertureLayer(1.0) is
            // restored after the layer loop changed it.
            if (vAperture != null) {
                apertureLayer(1.0);
                drawDoorwayRim(buf, matrix, e,
                        BarrierColorUtil.cycle(e.colors(), e.cycleSeconds(), timeTicks));
            }
            // Shapes 8, 9 and 11 leave here before the flags below, so they never trigger the line
            // pass. The flags decide whether renderLines runs at all: cracks below 65 % integrity,
            // or one of the listed shapes, which are the shapes renderLines draws patterns for.
            if (isRebuiltEachFrame(e)) continue;
            if (e.integrityFraction() < 0.65f) anyCracked = true;
            if (e.shape() == 2 || e.shape() == 3
                    || e.shape() == 5
                    || e.shape() == 6
                    || e.shape() == 16
                    || e.shape() == 12
                    || e.shape() == 13
                    || e.shape() == 14
                    || e.shape() == 20
                    || e.shape() == 7) anyHex = true;
        }
        // The draw call is skipped when no mesh comes back from the buffer.
        class_9801 mesh = buf.method_60794();
        if (mesh != null) class_286.method_43433(mesh);

        // Casings go into a second buffer drawn after the glass mesh has been submitted, each
        // casing with its own reveal and shatter state.
        if (!casings.isEmpty()) {
            class_287 dark = class_289.method_1348().method_60827(
                    class_293.class_5596.field_27379, class_290.field_1576);
            for (BarrierSyncPayload.Entry e : casings) {
                vRevealY = revealY(e, timeTicks);
                vShatter = shatterProgress(e, timeTicks);
                buildBlackCasing(dark, matrix, e, cam);
            }
            class_9801 darkMesh = dark.method_60794();
            if (darkMesh != null) class_286.method_43433(darkMesh);
        }
        // The line pass runs after both filled passes and culls every entry again itself.
        if (anyCracked || anyHex) renderLines(matrix, entries, dim, cam, timeTicks, frustum);
        // Restores depth writes, culling and blending and pops the pose pushed above.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        pose.method_22909();
        ClientBarrierPerf.buildEnd(perfT0, perfDrawn, perfShells, perfCulledDistance, perfCulledFrustum);
    }

    /**
     * Nothing is drawn while mc.method_1560() is a class_1309 for which
     * method_6059(class_1294.field_5919) holds.
     */
    private static boolean isBlinded(class_310 mc) {
        return mc.method_1560() instanceof class_1309 viewer
                && viewer.method_6059(class_1294.field_5919);
    }

    /**
     * Picks the shell builder by shape code. Codes without a branch here, such as 0 and 3, fall
     * through to the plain sphere. Shape 17 never reaches this method because onRenderLevel routes
     * it to the casing pass.
     */
    private static void buildShell(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                   class_243 cam, int color, double radiusScale, boolean lod) {
        if (e.shape() == 1)
            buildPyramid(buf, m, e, cam, color, radiusScale);
        else if (e.shape() == 2)
            buildHexPanelsFilled(buf, m, e, cam, color, radiusScale, lod);
        else if (e.shape() == 4)
            buildChainLinks(buf, m, e, radiusScale);
        else if (e.shape() == 5
                || e.shape() == 6)
            buildPanel(buf, m, e, cam, color);
        else if (e.shape() == 7)
            buildBlackHole(buf, m, e, cam, radiusScale, lod);
        else if (e.shape() == 8)
            buildRhoAias(buf, m, e, cam, color, radiusScale, lod);
        else if (e.shape() == 9)
            buildBarrierFloat(buf, m, e, cam, color, radiusScale);
        else if (e.shape() == 11)
            buildContainmentRings(buf, m, e, color);
        else if (e.shape() == 12)
            buildRunicShell(buf, m, e, cam, color, radiusScale, lod);
        else if (e.shape() == 13)
            buildTanyaShell(buf, m, e, cam, color, radiusScale, lod);
        else if (e.shape() == 14)
            buildLeonShell(buf, m, e, cam, color, radiusScale, lod);
        else if (e.shape() == 15)
            buildWornShell(buf, m, e, cam, color, radiusScale, lod);
        else if (e.shape() == 16)
            buildDefensiveWall(buf, m, e, cam, color);
        else if (e.shape() == 20)
            buildCube(buf, m, e, cam, color, lod);
        else buildDome(buf, m, e, cam, color, radiusScale, lod);
    }

    /**
     * Ticks for the float disc to spread to full size after creation.
     */
    private static final int FLOAT_OPEN_TICKS = 6;

    /**
     * Largest lean of the float disc, reached at a rider speed of 0.22 or more; it is a slope of
     * tan(9°) ≈ 0.158.
     */
    private static final double FLOAT_TILT_DEGREES = 9.0;

    /**
     * Fraction of the remaining gap to the target lean that each tiltAxis call closes.
     */
    private static final double FLOAT_TILT_RESPONSE = 0.18;

    /**
     * Draws the shape-9 floating disc under its rider. The disc is a flat ring grid of 6 bands ×
     * 40 slices, drawn twice at ±0.04 blocks so it shows from both sides, and tilted by the
     * smoothed lean from tiltAxis. It spreads out over FLOAT_OPEN_TICKS after creation and shrinks
     * and fades while closing. Below 0.001 of spread or alpha, nothing is drawn.
     */
    private static void buildBarrierFloat(class_287 buf, Matrix4f m,
                                          BarrierSyncPayload.Entry e, class_243 cam,
                                          int color, double scale) {
        class_243 center = liveCenter(e);
        BarrierSkillConfig.BarrierFloat config = BarrierSkillConfig.get().BarrierMaster.barrierFloat();
        double closing = closeProgress(e);
        // Closing takes priority over the bloom; both pass through smoothstep so the size starts
        // and stops gently.
        double spread = closing > 0 ? 1.0 - smoothstep(closing)
                : smoothstep(bloomProgress(e, FLOAT_OPEN_TICKS));
        if (spread <= 0.001) return;
        double r = e.radius() * scale * spread;
        float cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        float baseAlpha = (float) (e.alpha() * shatterFade()
                * (closing > 0 ? 1.0 - smoothstep(closing) : 1.0));
        if (baseAlpha <= 0.001f) return;
        // Each call advances the shared tilt state that riderLean reads.
        class_243 lean = tiltAxis(e, config);
        final int slices = 40;
        final int rings = 6;

        for (double face : new double[]{0.04, -0.04}) {
            for (int ring = 0; ring < rings; ring++) {
                double inner = r * ring / rings;
                double outer = r * (ring + 1) / rings;
                // Alpha is set per ring edge by ringAlpha, so the disc is faint at the centre and
                // bright toward the rim.
                float inA = ringAlpha(baseAlpha, (double) ring / rings);
                float outA = ringAlpha(baseAlpha, (double) (ring + 1) / rings);
                for (int s = 0; s < slices; s++) {
                    double a0 = 2.0 * Math.PI * s / slices;
                    double a1 = 2.0 * Math.PI * (s + 1) / slices;
                    double c0 = Math.cos(a0), s0 = Math.sin(a0);
                    double c1 = Math.cos(a1), s1 = Math.sin(a1);
                    // Each ring cell is two triangles: inner0-outer0-outer1 and
                    // inner0-outer1-inner1.
                    tiltVert(buf, m, center, lean, inner * c0, face, inner * s0, cr, cg, cb, inA);
                    tiltVert(buf, m, center, lean, outer * c0, face, outer * s0, cr, cg, cb, outA);
                    tiltVert(buf, m, center, lean, outer * c1, face, outer * s1, cr, cg, cb, outA);
                    tiltVert(buf, m, center, lean, inner * c0, face, inner * s0, cr, cg, cb, inA);
                    tiltVert(buf, m, center, lean, outer * c1, face, outer * s1, cr, cg, cb, outA);
                    tiltVert(buf, m, center, lean, inner * c1, face, inner * s1, cr, cg, cb, inA);
                }
            }
        }
    }

    /**
     * Draws shape 11. With eight or more points the containment is travelling and is drawn as a
     * spinning bundle of needles along its heading. Otherwise it is a stack of counter-rotating
     * rune bands that unfold over RUNE_UNFOLD_TICKS after the tick in points[1]; slanted bands are
     * added from tier 3 or when alwaysSlanted holds. While closing, the bands fold back in, fade
     * and spin up to 3.5 times faster.
     */
    private static void buildContainmentRings(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                              int color) {
        class_243 center = liveCenter(e);
        BarrierSkillConfig.get().BarrierMaster.containment();
        int tier = runeTierOf(e);
        // There is at least one flat band. Slanted bands are added only from
        // RUNE_SLANTED_FROM_TIER or when the payload forces them.
        int flatBands = Math.max(1, RUNE_RING_COUNT);
        int slantedBands = alwaysSlanted(e) || tier >= RUNE_SLANTED_FROM_TIER
                ? Math.max(0, RUNE_SLANTED_COUNT) : 0;
        // The radius is floored at 0.2 so bands and needles keep a visible size.
        double r = Math.max(0.2, e.radius());
        float alpha = (float) Math.min(1.0, e.alpha() * shatterFade());
        if (alpha <= 0.01f) return;
        float cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        // a travelling containment carries a heading and is drawn as needles instead of rings
        if (e.points() != null && e.points().length >= 8) {
            // The heading is read from points[4..6]; drawNeedles falls back to +Z when it is zero.
            class_243 heading = new class_243(e.points()[4], e.points()[5], e.points()[6]);
            drawNeedles(buf, m, center, heading, flatBands + slantedBands, r, alpha, cr, cg, cb);
            return;
        }
        double unfold = 1.0;
        if (e.points() != null && e.points().length >= 2) {
            // unfold runs 0→1 over RUNE_UNFOLD_TICKS from points[1] and is eased by smoothstep; it
            // scales both band spacing and band radius.
            unfold = Math.max(0.0, Math.min(1.0, (vTime - e.points()[1]) / RUNE_UNFOLD_TICKS));
            unfold = smoothstep(unfold);
        }
        double closing = smoothstep(closeProgress(e));
        if (closing > 0) {
            unfold *= 1.0 - closing;
            alpha *= (float) (1.0 - closing);
        }
        if (unfold <= 0.02 || alpha <= 0.01f) return;
        // Glyph count grows 8 % per tier. Example: tier 3 gives round(26 × 1.24) = 32 glyphs per
        // band, and tier 0 gives 26.
        int glyphs = Math.max(1, (int) Math.round(Math.max(1, RUNE_GLYPHS_PER_RING)
                * (1.0 + Math.max(0.0, RUNE_DENSITY_PER_TIER) * tier)));
        int forms = formsForTier(tier);
        // Spin angle in radians, advancing one radian per second at rest (ticks / 20) and up to
        // 3.5 times faster at full closing.
        double spinBase = vTime / 20.0 * (1.0 + closing * 2.5);
        for (int band = 0; band < flatBands; band++) {
            // Bands are spaced evenly about the centre and narrowed slightly away from the middle.
            // Example: three bands sit at -0.85r, 0 and +0.85r with radii 0.94r, r and 0.94r
            // (times unfold), and their spin direction alternates.
            double offset = (band - (flatBands - 1) / 2.0) * (r * 0.85) * unfold;
            double spin = spinBase * (0.55 + 0.25 * band) * (band % 2 == 0 ? 1 : -1);
            double bandR = r * (1.0 - 0.06 * Math.abs(band - (flatBands - 1) / 2.0)) * unfold;
            drawRuneBand(buf, m, center.method_1031(0, offset, 0), RING_UP, bandR, spin,
                    alpha, cr, cg, cb, glyphs, forms);
        }
        for (int band = 0; band < slantedBands; band++) {
            double side = band % 2 == 0 ? 1.0 : -1.0;
            // Each slanted axis leans 38° from vertical, with the sign alternating per band. It is
            // yawed by π × band / slantedBands plus a drift whose direction also alternates, so
            // the bands cross.
            double lean = Math.toRadians(RUNE_SLANTED_DEGREES) * side;
            double yaw = spinBase * 0.35 * side + Math.PI * band / Math.max(1, slantedBands);
            class_243 axis = new class_243(Math.sin(lean) * Math.cos(yaw), Math.cos(lean),
                    Math.sin(lean) * Math.sin(yaw));
            double offset = (band - (slantedBands - 1) / 2.0) * (r * 0.45) * unfold;
            double spin = spinBase * (0.4 + 0.3 * band) * -side;
            drawRuneBand(buf, m, center.method_1031(0, offset, 0), axis, r * 1.1 * unfold, spin,
                    alpha, cr, cg, cb, glyphs, forms);
        }
    }

    /**
     * Per float barrier id: smoothed lean x, smoothed lean z, and the frame time of the last
     * update, which the pruning step reads.
     */
    private static final Map<Integer, double[]> TILT = new HashMap<>();

    /**
     * Returns the current float lean of a rider as two angles in degrees. Returns null when no
     * shape-9 barrier names that entity in points[0], or when its tilt has not been computed yet;
     * only the first matching barrier in cache order is considered. The slopes become angles
     * through atan and are negated. Example: a slope of 0.158 gives about -9 degrees.
     */
    @Nullable
    public static float[] riderLean(int entityId) {
        BarrierSkillConfig.get().BarrierMaster.barrierFloat();
        for (BarrierSyncPayload.Entry entry : ClientBarrierCache.barriers()) {
            if (entry.shape() != 9
                    || entry.points() == null || entry.points().length == 0
                    || (int) entry.points()[0] != entityId) continue;
            double[] state = TILT.get(entry.id());
            if (state == null) return null;

            return new float[]{
                    (float) -Math.toDegrees(Math.atan(state[0])),
                    (float) -Math.toDegrees(Math.atan(state[1]))
            };
        }
        return null;
    }

    /**
     * Moves the float's lean a fixed fraction toward a target set by the rider's horizontal
     * motion. dx and dz are differences between two x readings and two z readings of the rider,
     * and their length counts as speed. The target slope along the motion direction is min(1,
     * speed / 0.22) × tan(9°). Example: speed 0.11 gives a target of 0.079, and each call closes
     * 18 % of the remaining gap. With no rider or no motion the target is zero, so the disc levels
     * out.
     */
    private static class_243 tiltAxis(BarrierSyncPayload.Entry e,
                                      BarrierSkillConfig.BarrierFloat config) {
        double[] state = TILT.computeIfAbsent(e.id(), id -> new double[]{0, 0, 0});
        state[2] = vTime;
        double wantX = 0, wantZ = 0;
        class_1297 rider = casterOf(e, 0);
        if (rider != null) {
            double dx = rider.method_23317() - rider.field_6038;
            double dz = rider.method_23321() - rider.field_5989;
            double speed = Math.sqrt(dx * dx + dz * dz);
            if (speed > 1.0e-4) {
                double amount = Math.min(1.0, speed / 0.22)
                        * Math.tan(Math.toRadians(Math.min(60, FLOAT_TILT_DEGREES)));
                wantX = dx / speed * amount;
                wantZ = dz / speed * amount;
            }
        }
        double response = Math.max(0.01, Math.min(1.0, FLOAT_TILT_RESPONSE));
        state[0] += (wantX - state[0]) * response;
        state[1] += (wantZ - state[1]) * response;
        return new class_243(state[0], 0, state[1]);
    }

    /**
     * Alpha curve across the disc: 35 % of base at the centre, rising with fraction^2.2 to 150 %
     * at the rim, capped at 1. Example: base 1 at fraction 0.5 gives 0.35 + 1.15 × 0.218 ≈ 0.60.
     */
    private static float ringAlpha(float base, double fraction) {
        return (float) Math.min(1.0, base * (0.35 + 1.15 * Math.pow(fraction, 2.2)));
    }

    /**
     * Lowers a disc vertex by the dot product of its horizontal offset with the lean, which tilts
     * the whole plane so that the side ahead of the motion dips. Example: lean (0.1, 0, 0) lowers
     * a point 2 blocks out in +x by 0.2.
     */
    private static void tiltVert(class_287 buf, Matrix4f m, class_243 center, class_243 lean,
                                 double dx, double dy, double dz,
                                 float cr, float cg, float cb, float alpha) {
        double dip = -(dx * lean.field_1352 + dz * lean.field_1350);
        discVert(buf, m, center, dx, dy + dip, dz, cr, cg, cb, alpha);
    }

    /**
     * Writes one vertex at center plus the offset. Alpha in [0, 1] is scaled to 0..255 without
     * clamping, so callers pass values already capped at 1.
     */
    private static void discVert(class_287 buf, Matrix4f m, class_243 center,
                                 double dx, double dy, double dz,
                                 float cr, float cg, float cb, float alpha) {
        buf.method_22918(m, (float) (center.field_1352 + dx), (float) (center.field_1351 + dy),
                        (float) (center.field_1350 + dz))
                .method_1336((int) cr, (int) cg, (int) cb, (int) (alpha * 255));
    }

    /**
     * Draws shape 8, a hemisphere centred on the look axis with concentric ripples travelling
     * outward, and a flower in front of it. points needs at least five values: the entity id in
     * slot 3 and the standoff in slot 4. Ring count is RHO_RIPPLE_COUNT × 8 (at least 16), halved
     * at LOD. A height above 0.01 squashes the hemisphere along the axis.
     */
    private static void buildRhoAias(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                     class_243 cam, int color, double scale, boolean lod) {
        if (e.points() == null || e.points().length < 5) return;
        BarrierSkillConfig.RhoAias config = BarrierSkillConfig.get().BarrierMaster.rhoAias();
        // Example: 5 ripples give 40 rings, or 20 at LOD, which is about eight grid rows per wave.
        int rings = Math.max(16, Math.max(0, RHO_RIPPLE_COUNT) * 8);
        if (lod) rings = rings / 2;
        int slices = lod ? LOD_SLICES : SLICES;
        double r = e.radius() * scale;
        double flatten = e.height() > 0.01 ? e.height() : 1.0;
        class_243 center = liveCenter(e);
        class_243 axis = rhoAiasAxis(e);
        if (axis.method_1027() < 1.0e-9) return;
        axis = axis.method_1029();
        // The seed is swapped to +X when the axis is nearly vertical so the cross products do not
        // collapse. u and v then span the rim plane.
        class_243 seed = Math.abs(axis.field_1351) < 0.9 ? new class_243(0, 1, 0) : new class_243(1, 0, 0);
        class_243 u = axis.method_1036(seed).method_1029();
        class_243 v = axis.method_1036(u).method_1029();
        float cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        final double waves = Math.max(0, RHO_RIPPLE_COUNT);
        final double depth = Math.max(0.0, RHO_RIPPLE_DEPTH);
        double travel = ripplePhase(e, config);

        // The flower is built first and handles its own bloom and closing, so it is still drawn
        // when the ripple dome's alpha is zero and the method returns below.
        buildRhoAiasFlower(buf, m, e, config, center, axis, u, v, r, cr, cg, cb);

        double rise = smoothstep(bloomProgress(e, RHO_BLOOM_TICKS));
        float baseAlpha = (float) (e.alpha() * shatterFade() * rise);
        if (baseAlpha <= 0.001f) return;

        // Grid of (rings + 1) × (slices + 1) points in the shared scratch arrays; the last column
        // repeats the first so cells can be triangulated without wrap-around. Example: 40 rings
        // and 22 slices need 41 × 23 = 943 points.
        int cols = slices + 1;
        ensureGrid((rings + 1) * cols);
        int p = 0;
        for (int i = 0; i <= rings; i++) {
            double phi = 0.5 * Math.PI * i / rings;
            double sp = Math.sin(phi);
            double cp = Math.cos(phi);
            // wave completes waves cycles between the axis (phi = 0) and the rim (phi = π/2),
            // shifted by travel, so the crests move as travel grows. Ring radius swells by up to 5
            // % on a crest.
            double wave = waves <= 0 ? 0
                    : Math.cos((phi / (0.5 * Math.PI)) * waves * 2.0 * Math.PI - travel);
            double ringR = r * (1.0 + depth * wave);
            double crest = 0.5 + 0.5 * wave;
            double rimGlow = Math.pow(sp, 3.0);
            for (int j = 0; j <= slices; j++) {
                double theta = 2.0 * Math.PI * j / slices;
                // Only the axis component is scaled by flatten, so height squashes or stretches
                // positions along the look axis while the rim stays at full radius.
                double ux = axis.field_1352 * cp * flatten
                        + (u.field_1352 * Math.cos(theta) + v.field_1352 * Math.sin(theta)) * sp;
                double uy = axis.field_1351 * cp * flatten
                        + (u.field_1351 * Math.cos(theta) + v.field_1351 * Math.sin(theta)) * sp;
                double uz = axis.field_1350 * cp * flatten
                        + (u.field_1350 * Math.cos(theta) + v.field_1350 * Math.sin(theta)) * sp;
                double x = center.field_1352 + ux * ringR;
                double y = center.field_1351 + uy * ringR;
                double z = center.field_1350 + uz * ringR;
                gx[p] = (float) x;
                gy[p] = (float) y;
                gz[p] = (float) z;
                gHole[p] = false;
                // The normal uses the unflattened direction, so shading ignores the squash; it
                // feeds only the facing term.
                double nx = axis.field_1352 * cp
                        + (u.field_1352 * Math.cos(theta) + v.field_1352 * Math.sin(theta)) * sp;
                double ny = axis.field_1351 * cp
                        + (u.field_1351 * Math.cos(theta) + v.field_1351 * Math.sin(theta)) * sp;
                double nz = axis.field_1350 * cp
                        + (u.field_1350 * Math.cos(theta) + v.field_1350 * Math.sin(theta)) * sp;
                double vx = x - cam.field_1352, vy = y - cam.field_1351, vz = z - cam.field_1350;
                double vlen = Math.sqrt(vx * vx + vy * vy + vz * vz);
                double facing = vlen < 1.0e-6 ? 1.0 : Math.abs((nx * vx + ny * vy + nz * vz) / vlen);
                // Edge-on parts, wave crests and the rim all raise alpha, and the sum is capped at
                // 1. Example: facing 0.5, crest 1 and rimGlow 0 give (0.4 + 0.35 + 1.1) × base =
                // 1.85 × base, so any base above about 0.54 saturates.
                float alpha = (float) Math.min(1.0, baseAlpha
                        * (0.4 + 0.7 * (1.0 - facing) + 1.1 * crest + 0.35 * rimGlow));
                int rr = (int) cr, gg = (int) cg, bb = (int) cb;
                // Above mid-crest the colour is lifted toward white, by up to 45 % at the peak.
                if (crest > 0.5) {
                    double lift = (crest - 0.5) * 0.9;
                    rr = (int) Math.min(255, cr + (255 - cr) * lift);
                    gg = (int) Math.min(255, cg + (255 - cg) * lift);
                    bb = (int) Math.min(255, cb + (255 - cb) * lift);
                }
                // Packed as alpha in the top byte followed by red, green and blue, the layout
                // gridVert unpacks.
                gcol[p] = ((int) (alpha * 255) << 24) | (rr << 16) | (gg << 8) | bb;
                p++;
            }
        }
        // Each grid cell becomes two triangles, a-b-c and a-c-d. gridTri drops those above the
        // reveal line or touching a doorway hole.
        for (int i = 0; i < rings; i++) {
            int row0 = i * cols, row1 = row0 + cols;
            for (int j = 0; j < slices; j++) {
                int a = row0 + j, b = row1 + j, c = row1 + j + 1, d = row0 + j + 1;
                gridTri(buf, m, a, b, c);
                gridTri(buf, m, a, c, d);
            }
        }
    }

    /**
     * Draws the shape-8 flower as a rose curve r = |cos(k·θ)| with k = petals / 2, one lobe per
     * petal, each lobe filled as a fan of triangles from the flower's centre. Petals disappear as
     * integrity falls. The flower opens with the bloom and closes while the barrier ends, rotating
     * by up to half a petal while not fully open.
     */
    private static void buildRhoAiasFlower(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                           BarrierSkillConfig.RhoAias config, class_243 center,
                                           class_243 axis, class_243 u, class_243 v, double r,
                                           float cr, float cg, float cb) {
        int petals = Math.max(1, RHO_PETALS);
        // Example: 7 petals at integrity 0.5 keep ceil(3.5) = 4 petals; at integrity 0 none are
        // kept and the method returns.
        int alive = (int) Math.ceil(petals * Math.max(0f, Math.min(1f, e.integrityFraction())));
        if (alive <= 0) return;

        double closing = closeProgress(e);
        double open, fade;
        if (closing > 0) {
            double shut = smoothstep(closing);
            open = 1.0 - shut;
            fade = 1.0 - shut;
        } else {
            open = smoothstep(bloomProgress(e, RHO_BLOOM_TICKS));
            fade = 1.0;
        }
        if (open <= 0.001) return;

        // Alpha ignores the barrier's own alpha and shatter fade. It is 50 % of 255 times the
        // closing fade, about 127 at rest, and at 2 or below nothing is drawn.
        int alpha = (int) (255 * Math.max(0, Math.min(1, RHO_FLOWER_ALPHA)) * fade);
        if (alpha <= 2) return;

        // When the caster resolves, the shield centre sits standoff blocks from the eye along the
        // look axis. Stepping back by standoff - distance therefore puts the flower plane distance
        // blocks from the eye, between the eye and the shield.
        double standoff = e.points()[4];
        double distance = Math.max(0.15, RHO_FLOWER_DISTANCE);
        class_243 plane = center.method_1020(axis.method_1021(standoff - distance));

        // The size scales the shield radius by distance / standoff, so the flower covers about the
        // same view angle as the shield behind it. Example: radius 3, standoff 3 and distance 1
        // give a flower of radius 1.05 when fully open.
        double size = distance * (r / Math.max(0.05, standoff))
                * Math.max(0.1, RHO_FLOWER_SCALE) * open;

        // rose curve r = |cos(k * theta)|, one lobe per petal
        double spin = (1.0 - open) * Math.PI / petals;
        // Consecutive zeros of |cos(k·θ)| are π / k apart, so each petal runs from the zero at
        // lobeArc × (0.5 + petal) to the next one. Example: 7 petals give k = 3.5 and lobes about
        // 0.898 rad wide.
        double k = petals / 2.0;
        double lobeArc = Math.PI / k;
        // Curve steps per petal are 96 / petals, at least 10; seven petals get 13.
        int steps = Math.max(10, 96 / petals);
        for (int petal = 0; petal < alive; petal++) {
            double from = lobeArc * (0.5 + petal);
            class_243 previous = null;
            for (int s = 0; s <= steps; s++) {
                double theta = from + lobeArc * s / steps;
                double lobe = Math.abs(Math.cos(k * theta)) * size;
                class_243 point = plane
                        .method_1019(u.method_1021(Math.cos(theta + spin) * lobe))
                        .method_1019(v.method_1021(Math.sin(theta + spin) * lobe));
                // Each step after the first adds one triangle: the lightened centre vertex and two
                // consecutive curve points.
                if (previous != null) {
                    flowerVert(buf, m, plane, alpha, cr, cg, cb, true);
                    flowerVert(buf, m, previous, alpha, cr, cg, cb, false);
                    flowerVert(buf, m, point, alpha, cr, cg, cb, false);
                }
                previous = point;
            }
        }
    }

    /**
     * Centre vertices are lightened 80 % toward white at full flower alpha, and edge vertices keep
     * the base colour at 55 % alpha, so each petal glows from its heart.
     */
    private static void flowerVert(class_287 buf, Matrix4f m, class_243 at, int alpha,
                                   float cr, float cg, float cb, boolean heart) {
        int r = heart ? (int) Math.min(255, cr + (255 - cr) * 0.80) : (int) cr;
        int g = heart ? (int) Math.min(255, cg + (255 - cg) * 0.80) : (int) cg;
        int b = heart ? (int) Math.min(255, cb + (255 - cb) * 0.80) : (int) cb;
        buf.method_22918(m, (float) at.field_1352, (float) at.field_1351, (float) at.field_1350)
                .method_1336(r, g, b, heart ? alpha : (int) (alpha * 0.55));
    }

    /**
     * Fraction 0..1 of the ending animation over dispelTicks(), measured from the dispel tick, or
     * from the shatter tick when there is no dispel. Returns 0 when neither tick is set or the
     * frame time is before that tick.
     */
    private static double closeProgress(BarrierSyncPayload.Entry e) {
        long ended = e.dispelTick() > 0 ? e.dispelTick() : e.shatterTick();
        if (ended <= 0) return 0.0;
        double age = vTime - ended;
        if (age < 0) return 0.0;
        return Math.max(0.0, Math.min(1.0, age / dispelTicks()));
    }

    /**
     * Clamps t to [0, 1] and applies 3t² - 2t³. Example: 0.25 gives 0.156 and 0.5 gives 0.5.
     */
    private static double smoothstep(double t) {
        double c = Math.max(0.0, Math.min(1.0, t));
        return c * c * (3.0 - 2.0 * c);
    }

    /**
     * Fraction 0..1 of the opening animation over bloomTicks from creation. It reports 1 when
     * bloomTicks is not positive, when the barrier is ending, or when the frame time is before
     * creation, so an ending barrier never blooms again.
     */
    private static double bloomProgress(BarrierSyncPayload.Entry e, int bloomTicks) {
        if (bloomTicks <= 0 || e.dispelTick() > 0 || e.shatterTick() > 0) return 1.0;
        double age = vTime - e.createdTick();
        if (age < 0) return 1.0;
        return Math.max(0.0, Math.min(1.0, age / bloomTicks));
    }

    /**
     * Per Rho Aias barrier id: accumulated ripple phase in radians, and the frame time of the last
     * update, which the pruning step reads.
     */
    private static final Map<Integer, double[]> RIPPLE_PHASE = new HashMap<>();

    /**
     * Advances the phase by elapsed seconds × speed × 2π, with speed in cycles per second. Elapsed
     * time is capped at 20 ticks, so a barrier seen again after a pause does not jump far ahead.
     * Example: speed 0.6 and one elapsed tick add 0.05 × 0.6 × 2π ≈ 0.19 rad. Accumulating the
     * phase, rather than computing it from time, keeps it continuous when agitation changes the
     * speed.
     */
    private static double ripplePhase(BarrierSyncPayload.Entry e, BarrierSkillConfig.RhoAias config) {
        double speed = RHO_RIPPLE_SPEED * (1.0 + agitation(e, config));
        double[] state = RIPPLE_PHASE.get(e.id());
        if (state == null) {
            state = new double[]{0.0, vTime};
            RIPPLE_PHASE.put(e.id(), state);
        }
        double elapsed = Math.max(0.0, Math.min(20.0, vTime - state[1]));
        state[0] += (elapsed / 20.0) * speed * 2.0 * Math.PI;
        state[1] = vTime;
        return state[0];
    }

    /**
     * Extra speed factor from recent hits. Each active ripple adds its remaining life fraction,
     * and the sum is capped at 1 and multiplied by 2, so ripple speed can reach three times the
     * base.
     */
    private static double agitation(BarrierSyncPayload.Entry e, BarrierSkillConfig.RhoAias config) {
        if (vRipples.isEmpty()) return 0.0;
        double total = 0.0;
        for (ClientBarrierCache.Ripple ripple : vRipples) {
            double life = Math.max(1.0, ripple.durationSeconds() * 1000.0);
            double age = vNow - ripple.startMillis();
            if (age < 0 || age > life) continue;
            total += (1.0 - age / life);
        }
        return Math.min(1.0, total) * RHO_HIT_RIPPLE_BONUS;
    }

    /**
     * Draws shape 7 as three nested spheres in the same dark colour at 100 %, 98.5 % and 97 % of
     * the radius, the inner two always on the coarse grid. Stacking the layers raises the combined
     * opacity.
     */
    private static void buildBlackHole(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                       class_243 cam, double radiusScale, boolean lod) {
        int voidColor = 0x07040D;
        buildDome(buf, m, e, cam, voidColor, radiusScale, lod);
        buildDome(buf, m, e, cam, voidColor, radiusScale * 0.985, true);
        buildDome(buf, m, e, cam, voidColor, radiusScale * 0.97, true);
    }

    /**
     * Turns the two opposite corners in points[0..5] into a four-corner rectangle. The box's
     * thinnest dimension is taken as the panel normal, and the panel is placed on the box's
     * mid-plane along it. Example: corners (0,0,0) and (4,3,0.2) give a rectangle at z = 0.1
     * spanning x 0..4 and y 0..3. On ties x wins, then y. Corners come back in order around the
     * rectangle.
     */
    private static class_243[] panelCorners(BarrierSyncPayload.Entry e) {
        double[] p = e.points();
        double x0 = Math.min(p[0], p[3]), x1 = Math.max(p[0], p[3]);
        double y0 = Math.min(p[1], p[4]), y1 = Math.max(p[1], p[4]);
        double z0 = Math.min(p[2], p[5]), z1 = Math.max(p[2], p[5]);
        double sx = x1 - x0, sy = y1 - y0, sz = z1 - z0;
        // the thinnest axis is the panel's normal
        int n = sx <= sy && sx <= sz ? 0 : (sy <= sx && sy <= sz ? 1 : 2);
        double mx = (x0 + x1) / 2, my = (y0 + y1) / 2, mz = (z0 + z1) / 2;
        if (n == 0) return new class_243[]{new class_243(mx, y0, z0), new class_243(mx, y1, z0),
                new class_243(mx, y1, z1), new class_243(mx, y0, z1)};
        if (n == 1) return new class_243[]{new class_243(x0, my, z0), new class_243(x1, my, z0),
                new class_243(x1, my, z1), new class_243(x0, my, z1)};
        return new class_243[]{new class_243(x0, y0, mz), new class_243(x1, y0, mz),
                new class_243(x1, y1, mz), new class_243(x0, y1, mz)};
    }

    /**
     * Draws shapes 5 and 6 as one translucent rectangle split into two triangles. Vertex shading
     * measures facing with the direction from the rectangle's middle to each vertex.
     */
    private static void buildPanel(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                   class_243 cam, int color) {
        if (e.points() == null || e.points().length < 6) return;
        float cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        class_243[] c = panelCorners(e);
        class_243 center = new class_243((c[0].field_1352 + c[2].field_1352) / 2,
                (c[0].field_1351 + c[2].field_1351) / 2,
                (c[0].field_1350 + c[2].field_1350) / 2);
        quad(buf, m, e, cam, cr, cg, cb, c[0], c[1], c[2], c[3], center);
    }

    /**
     * Hex subdivision for walls: level 1 below radius 3, level 2 otherwise.
     */
    private static int wallHexLevel(double radius) {
        return radius < 3 ? 1 : 2;
    }

    /**
     * Draws the shape-16 wall as Goldberg faces mapped through its ShieldFrame, each face filled
     * as a triangle fan from its centroid. Faces on the back of the unit sphere (centroid z below
     * WALL_RIM_CUTOFF) are skipped, so only the bulging front and a thin rim are drawn. Each face
     * gets one colour from facing and ripples at its centroid.
     */
    private static void buildDefensiveWall(class_287 buf, Matrix4f m,
                                           BarrierSyncPayload.Entry e, class_243 cam, int color) {
        ShieldFrame frame = shieldFrame(e);
        if (frame == null) return;
        HexMesh mesh = HexMesh.of(wallHexLevel(e.radius()));
        float cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        float baseAlpha = (float) (e.alpha() * shatterFade());
        boolean ripples = !vRipples.isEmpty();
        for (int f = 0; f < mesh.faceCount; f++) {

            double nx = mesh.centroids[f * 3], ny = mesh.centroids[f * 3 + 1],
                    nz = mesh.centroids[f * 3 + 2];
            // place would press every back face onto the flat plane, so back faces are dropped;
            // the -0.1 margin keeps faces that straddle the rim.
            if (nz < WALL_RIM_CUTOFF) continue;
            class_243 middle = frame.place(nx, ny, nz);
            if (middle.field_1351 > vRevealY) continue;
            // Negative z is clamped to 0 before taking the normal, so rim faces use a normal in
            // the plane, matching how place flattens them.
            class_243 normal = frame.normal(nx, ny, Math.max(0.0, nz));
            class_243 view = middle.method_1020(cam);
            double vlen = view.method_1033();
            double facing = vlen < 1.0e-6 ? 1.0 : Math.abs(normal.method_1026(view) / vlen);
            // Faces seen edge-on are more opaque: 35 % of base face-on, up to 150 % edge-on,
            // capped at 1.
            float alpha = (float) Math.min(1.0, baseAlpha * (0.35 + 1.15 * (1.0 - facing)));
            int rr = (int) cr, gg = (int) cg, bb = (int) cb;
            if (ripples) {
                double boost = rippleBoost(middle.field_1352, middle.field_1351, middle.field_1350);
                if (boost > 0) {
                    alpha = (float) Math.min(1.0, alpha + boost * 0.7);
                    rr = (int) Math.min(255, cr + (255 - cr) * boost);
                    gg = (int) Math.min(255, cg + (255 - cg) * boost);
                    bb = (int) Math.min(255, cb + (255 - cb) * boost);
                }
            }
            int a255 = (int) (alpha * 255);
            int start = mesh.faceStart[f], len = mesh.faceLen[f];
            for (int i = 0; i < len; i++) {
                int k0 = (start + i) * 3;
                int k1 = (start + (i + 1) % len) * 3;
                class_243 c0 = frame.place(mesh.corners[k0], mesh.corners[k0 + 1], mesh.corners[k0 + 2]);
                class_243 c1 = frame.place(mesh.corners[k1], mesh.corners[k1 + 1], mesh.corners[k1 + 2]);
                buf.method_22918(m, (float) middle.field_1352, (float) middle.field_1351,
                        (float) middle.field_1350).method_1336(rr, gg, bb, a255);
                buf.method_22918(m, (float) c0.field_1352, (float) c0.field_1351, (float) c0.field_1350)
                        .method_1336(rr, gg, bb, a255);
                buf.method_22918(m, (float) c1.field_1352, (float) c1.field_1351, (float) c1.field_1350)
                        .method_1336(rr, gg, bb, a255);
            }
        }
    }

    /**
     * Line outline for shape 16: every unique mesh edge with at least one end in front of
     * WALL_RIM_CUTOFF, mapped through the frame and drawn in near-white.
     */
    private static void buildDefensiveWallGrid(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e) {
        ShieldFrame frame = shieldFrame(e);
        if (frame == null) return;
        HexMesh mesh = HexMesh.of(wallHexLevel(e.radius()));
        int al = (int) (245 * shatterFade() * clampOpacity(e.lineOpacity()));
        float[] edges = mesh.edges;
        for (int i = 0; i < edges.length; i += 6) {

            if (edges[i + 2] < WALL_RIM_CUTOFF && edges[i + 5] < WALL_RIM_CUTOFF) continue;
            class_243 a = frame.place(edges[i], edges[i + 1], edges[i + 2]);
            class_243 b = frame.place(edges[i + 3], edges[i + 4], edges[i + 5]);
            segment(buf, m, a, b, 235, 245, 255, al);
        }
    }

    /**
     * Rho Aias tuning: ripple count per hemisphere, radial swell fraction, base speed in cycles
     * per second, and the largest extra speed from hits.
     */
    private static final int RHO_RIPPLE_COUNT = 5;

    private static final double RHO_RIPPLE_DEPTH = 0.05;

    private static final double RHO_RIPPLE_SPEED = 0.6;

    private static final double RHO_HIT_RIPPLE_BONUS = 2.0;

    /**
     * Flower petal count, ticks for the dome and flower to bloom, flower distance from the eye in
     * blocks, flower size multiplier, and flower base opacity.
     */
    private static final int RHO_PETALS = 7;

    private static final int RHO_BLOOM_TICKS = 10;

    private static final double RHO_FLOWER_DISTANCE = 1.0;

    private static final double RHO_FLOWER_SCALE = 1.05;

    private static final double RHO_FLOWER_ALPHA = 0.5;

    /**
     * Unit-sphere z below which wall faces and edges count as the back side and are skipped.
     */
    private static final double WALL_RIM_CUTOFF = -0.1;

    /**
     * Returns true for shapes 8, 9 and 11. For these, the glass pass sets no crack or pattern
     * flags and renderLines skips them. revealY applies no forming sweep to them and clips them
     * only while dispelling.
     */
    private static boolean isRebuiltEachFrame(BarrierSyncPayload.Entry e) {
        int shape = e.shape();
        return shape == 8
                || shape == 9
                || shape == 11;
    }

    /**
     * Draws shape 17 on the shared grid. From outside it is an opaque black sphere with a light
     * rim; from inside it is an almost invisible white shell with a faint rim. It has no ripples
     * or doorway, but reveal clipping applies through gridTri and shatter through shatterExpansion
     * and shatterFade.
     */
    private static void buildBlackCasing(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                         class_243 cam) {
        // Apparent size here is the radius over the centre distance, without subtracting the
        // radius first, so it differs slightly from the glass pass's own test.
        double apparent = e.radius()
                / Math.max(1.0, Math.sqrt(cam.method_1028(e.x(), e.y(), e.z())));
        boolean lod = apparent < LOD_APPARENT_SIZE;
        int stacks = lod ? LOD_STACKS : STACKS;
        int slices = lod ? LOD_SLICES : SLICES;
        float[] unit = lod ? UNIT_LOD : UNIT_FULL;
        double cx = e.x(), cy = e.y(), cz = e.z();
        double r = e.radius() * shatterExpansion();
        // Inside is tested against the original radius, not the shatter-expanded one.
        boolean inside = cam.method_1028(cx, cy, cz) < e.radius() * e.radius();
        double fade = shatterFade();
        int cols = slices + 1;
        int points = (stacks + 1) * cols;
        ensureGrid(points);
        int k = 0;
        for (int p = 0; p < points; p++) {
            double ux = unit[k++], uy = unit[k++], uz = unit[k++];
            double x = cx + ux * r, y = cy + uy * r, z = cz + uz * r;
            gx[p] = (float) x;
            gy[p] = (float) y;
            gz[p] = (float) z;
            gHole[p] = false;

            double vx = x - cam.field_1352, vy = y - cam.field_1351, vz = z - cam.field_1350;
            double vlen = Math.sqrt(vx * vx + vy * vy + vz * vz);
            double facing = vlen < 1.0e-6 ? 1.0 : Math.abs((ux * vx + uy * vy + uz * vz) / vlen);
            // rim = (1 - facing)³ is near 0 face-on and 1 edge-on. Example: facing 0.5 gives
            // 0.125, so from outside the shade is 8 + 247 × 0.125 ≈ 39, still dark.
            double rim = Math.pow(1.0 - facing, 3);
            int shade;
            double alpha;
            if (inside) {
                // from inside only a faint white rim shows
                shade = 255;
                // Example: facing 0.5 gives 0.04 + 0.30 × 0.0625 ≈ 0.059 before the shatter fade.
                alpha = (0.04 + 0.30 * Math.pow(1.0 - facing, 4.0)) * fade;
            } else {
                // from outside the casing is opaque black with a light rim
                shade = (int) Math.round(8 + 247 * rim);
                alpha = fade;
            }
            // Alpha is clamped and rounded to 0..255, then packed with the same grey shade in all
            // three colour bytes.
            int a255 = (int) Math.round(Math.max(0, Math.min(1, alpha)) * 255);
            gcol[p] = (a255 << 24) | (shade << 16) | (shade << 8) | shade;
        }
        for (int i = 0; i < stacks; i++) {
            int row0 = i * cols, row1 = row0 + cols;
            for (int j = 0; j < slices; j++) {
                int a = row0 + j, b = row1 + j, c = row1 + j + 1, d = row0 + j + 1;
                gridTri(buf, m, a, b, c);
                gridTri(buf, m, a, c, d);
            }
        }
    }

    /**
     * Draws shape 20 as an axis-aligned box from the two corners in points[0..5], with cubeFace
     * splitting each face into cells. The four side faces use the full base alpha; the bottom and
     * top faces fade in through flatReveal as the reveal line reaches them.
     */
    private static void buildCube(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                  class_243 cam, int color, boolean lod) {
        if (e.points() == null || e.points().length < 6) return;
        double[] p = e.points();
        double x0 = Math.min(p[0], p[3]), x1 = Math.max(p[0], p[3]);
        double y0 = Math.min(p[1], p[4]), y1 = Math.max(p[1], p[4]);
        double z0 = Math.min(p[2], p[5]), z1 = Math.max(p[2], p[5]);
        float cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        double base = e.alpha() * shatterFade();

        cubeFace(buf, m, cam, cr, cg, cb, base, lod, new class_243(x0, y0, z0),
                new class_243(x1 - x0, 0, 0), new class_243(0, y1 - y0, 0), new class_243(0, 0, -1));
        cubeFace(buf, m, cam, cr, cg, cb, base, lod, new class_243(x0, y0, z1),
                new class_243(x1 - x0, 0, 0), new class_243(0, y1 - y0, 0), new class_243(0, 0, 1));
        cubeFace(buf, m, cam, cr, cg, cb, base, lod, new class_243(x0, y0, z0),
                new class_243(0, 0, z1 - z0), new class_243(0, y1 - y0, 0), new class_243(-1, 0, 0));
        cubeFace(buf, m, cam, cr, cg, cb, base, lod, new class_243(x1, y0, z0),
                new class_243(0, 0, z1 - z0), new class_243(0, y1 - y0, 0), new class_243(1, 0, 0));

        // the flat faces fade in as the reveal line sweeps past them
        double span = Math.max(0.5, Math.min(2.5, (y1 - y0) / 4.0));
        cubeFace(buf, m, cam, cr, cg, cb, base * flatReveal(y0, y0, span), lod,
                new class_243(x0, y0, z0), new class_243(x1 - x0, 0, 0), new class_243(0, 0, z1 - z0),
                new class_243(0, -1, 0));
        cubeFace(buf, m, cam, cr, cg, cb, base * flatReveal(y1, y1 - span, span), lod,
                new class_243(x0, y1, z0), new class_243(x1 - x0, 0, 0), new class_243(0, 0, z1 - z0),
                new class_243(0, 1, 0));
    }

    /**
     * Opacity factor for a flat face at faceY: 1 once the reveal line is at or above it, 0 at or
     * below startY, and smoothstep in between. A zero span is floored at 1e-6.
     */
    private static double flatReveal(double faceY, double startY, double span) {
        if (vRevealY >= faceY) return 1.0;
        if (vRevealY <= startY) return 0.0;
        return smoothstep((vRevealY - startY) / Math.max(1.0e-6, span));
    }

    /**
     * Target cell size in blocks for box faces and grids, and the cap on cells per side.
     */
    private static final double CUBE_CELL = 2.0;

    private static final int CUBE_MAX_CELLS = 16;

    /**
     * Half-width in blocks of each ripple's bright band; rippleBoost falls linearly to 0 at this
     * distance from the wave front.
     */
    private static final double RIPPLE_WIDTH = 2.5;

    /**
     * Fills one box face, spanned by u and v from origin, with ceil(length / 2) cells per side,
     * capped at 16, or at 2 at LOD. Example: a 7-block edge gets 4 cells of 1.75 blocks. Shading
     * per vertex lets facing and ripples vary across a large face.
     */
    private static void cubeFace(class_287 buf, Matrix4f m, class_243 cam,
                                 float cr, float cg, float cb, double baseAlpha, boolean lod,
                                 class_243 origin, class_243 u, class_243 v, class_243 normal) {
        if (baseAlpha <= 0.001) return;
        int cap = lod ? 2 : CUBE_MAX_CELLS;
        int nu = Math.max(1, Math.min(cap, (int) Math.ceil(u.method_1033() / CUBE_CELL)));
        int nv = Math.max(1, Math.min(cap, (int) Math.ceil(v.method_1033() / CUBE_CELL)));
        boolean ripples = !vRipples.isEmpty();
        for (int i = 0; i < nu; i++) {
            for (int j = 0; j < nv; j++) {
                class_243 a = origin.method_1019(u.method_1021((double) i / nu))
                        .method_1019(v.method_1021((double) j / nv));
                class_243 b = origin.method_1019(u.method_1021((double) (i + 1) / nu))
                        .method_1019(v.method_1021((double) j / nv));
                class_243 c = origin.method_1019(u.method_1021((double) (i + 1) / nu))
                        .method_1019(v.method_1021((double) (j + 1) / nv));
                class_243 d = origin.method_1019(u.method_1021((double) i / nu))
                        .method_1019(v.method_1021((double) (j + 1) / nv));

                // Cells wholly above the reveal line are skipped. The rest have their corners
                // clamped down to it, so the face edge rises smoothly rather than a whole cell at
                // a time.
                double low = Math.min(Math.min(a.field_1351, b.field_1351), Math.min(c.field_1351, d.field_1351));
                if (low > vRevealY) continue;
                a = belowReveal(a);
                b = belowReveal(b);
                c = belowReveal(c);
                d = belowReveal(d);
                cubeCorner(buf, m, cam, cr, cg, cb, baseAlpha, a, normal, ripples);
                cubeCorner(buf, m, cam, cr, cg, cb, baseAlpha, b, normal, ripples);
                cubeCorner(buf, m, cam, cr, cg, cb, baseAlpha, c, normal, ripples);
                cubeCorner(buf, m, cam, cr, cg, cb, baseAlpha, a, normal, ripples);
                cubeCorner(buf, m, cam, cr, cg, cb, baseAlpha, c, normal, ripples);
                cubeCorner(buf, m, cam, cr, cg, cb, baseAlpha, d, normal, ripples);
            }
        }
    }

    /**
     * One box vertex: alpha from facing against the face normal (35 % face-on to 150 % edge-on,
     * capped), then ripple brightening.
     */
    private static void cubeCorner(class_287 buf, Matrix4f m, class_243 cam,
                                   float cr, float cg, float cb, double baseAlpha,
                                   class_243 at, class_243 normal, boolean ripples) {
        class_243 view = at.method_1020(cam);
        double len = view.method_1033();
        double facing = len < 1.0e-6 ? 1.0 : Math.abs(normal.method_1026(view) / len);
        double alpha = Math.min(1.0, baseAlpha * (0.35 + 1.15 * (1.0 - facing)));
        int rr = (int) cr, gg = (int) cg, bb = (int) cb;
        if (ripples) {
            double boost = rippleBoost(at.field_1352, at.field_1351, at.field_1350);
            if (boost > 0) {
                alpha = Math.min(1.0, alpha + boost * 0.7);
                rr = (int) Math.min(255, cr + (255 - cr) * boost);
                gg = (int) Math.min(255, cg + (255 - cg) * boost);
                bb = (int) Math.min(255, cb + (255 - cb) * boost);
            }
        }
        buf.method_22918(m, (float) at.field_1352, (float) at.field_1351, (float) at.field_1350)
                .method_1336(rr, gg, bb, (int) (alpha * 255));
    }

    /**
     * Line work for shape 20: the 12 box edges always, and with detail on, interior grid lines on
     * all six faces using a shared cell size. Top and bottom grids fade by the same flatReveal
     * rule as the filled faces.
     */
    private static void buildCubeLines(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                       boolean detail) {
        if (e.points() == null || e.points().length < 6) return;
        double[] p = e.points();
        double x0 = Math.min(p[0], p[3]), x1 = Math.max(p[0], p[3]);
        double y0 = Math.min(p[1], p[4]), y1 = Math.max(p[1], p[4]);
        double z0 = Math.min(p[2], p[5]), z1 = Math.max(p[2], p[5]);
        int al = (int) (245 * shatterFade() * clampOpacity(e.lineOpacity()));
        // Corners 0..3 run around the bottom (y0) and 4..7 around the top in the same order, so
        // corners i and i + 4 are vertical partners.
        class_243[] c = {new class_243(x0, y0, z0), new class_243(x1, y0, z0), new class_243(x1, y0, z1),
                new class_243(x0, y0, z1), new class_243(x0, y1, z0), new class_243(x1, y1, z0),
                new class_243(x1, y1, z1), new class_243(x0, y1, z1)};
        int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] edge : edges) segment(buf, m, c[edge[0]], c[edge[1]], 235, 245, 255, al);
        if (!detail) return;

        class_243 ux = new class_243(1, 0, 0), uy = new class_243(0, 1, 0), uz = new class_243(0, 0, 1);
        double w = x1 - x0, h = y1 - y0, d = z1 - z0;
        double cell = boxCell(w, h, d);
        // Sides at z0, z1, x0 and x1, then top and bottom. Each origin is the face's minimum
        // corner, and the two axes with their lengths span the face.
        boxFaceGrid(buf, m, e, c[0], ux, w, uy, h, cell, 1.0);
        boxFaceGrid(buf, m, e, c[3], ux, w, uy, h, cell, 1.0);
        boxFaceGrid(buf, m, e, c[0], uz, d, uy, h, cell, 1.0);
        boxFaceGrid(buf, m, e, c[1], uz, d, uy, h, cell, 1.0);

        double span = Math.max(0.5, Math.min(2.5, h / 4.0));
        boxFaceGrid(buf, m, e, c[4], ux, w, uz, d, cell, flatReveal(y1, y1 - span, span));
        boxFaceGrid(buf, m, e, c[0], ux, w, uz, d, cell, flatReveal(y0, y0, span));
    }

    /**
     * Cell size shared by all faces: the shortest box dimension (at least 1) split into
     * round(shortest / 2) cells, clamped to 1..16. Example: a 5 × 8 × 3 box has shortest 3, so two
     * cells of 1.5 blocks; its 5-block edge then gets round(3.33) = 3 cells and two interior
     * lines.
     */
    private static double boxCell(double w, double h, double d) {
        double shortest = Math.max(1.0, Math.min(w, Math.min(h, d)));
        int cells = Math.max(1, Math.min(CUBE_MAX_CELLS, (int) Math.round(shortest / CUBE_CELL)));
        return shortest / cells;
    }

    /**
     * Draws only interior lines, starting at index 1, because the borders are the box edges
     * already drawn. Cell counts are the side length over cell, rounded and clamped to 1..16, and
     * fade scales alpha; at zero alpha nothing is drawn.
     */
    private static void boxFaceGrid(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                    class_243 origin, class_243 uAxis, double uLen,
                                    class_243 vAxis, double vLen, double cell, double fade) {
        int al = (int) (245 * shatterFade() * clampOpacity(e.lineOpacity()) * fade);
        if (al <= 0) return;
        int uCells = Math.max(1, Math.min(CUBE_MAX_CELLS, (int) Math.round(uLen / cell)));
        int vCells = Math.max(1, Math.min(CUBE_MAX_CELLS, (int) Math.round(vLen / cell)));
        for (int i = 1; i < uCells; i++) {
            class_243 at = origin.method_1019(uAxis.method_1021(uLen * i / uCells));
            segment(buf, m, at, at.method_1019(vAxis.method_1021(vLen)), 235, 245, 255, al);
        }
        for (int i = 1; i < vCells; i++) {
            class_243 at = origin.method_1019(vAxis.method_1021(vLen * i / vCells));
            segment(buf, m, at, at.method_1019(uAxis.method_1021(uLen)), 235, 245, 255, al);
        }
    }

    /**
     * Draws shape 4 as chain links along six great circles through the barrier centre: three axis
     * planes and three diagonal planes. Link size follows radius / 14 clamped to [0.6, 1.4], and
     * links sit 1.5 link radii apart, at least 6 per circle. Example: radius 14 gives longR 1.0
     * and round(87.96 / 1.5) = 59 links per circle. Line opacity is floored at 0.5 here.
     */
    private static void buildChainLinks(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                        double scale) {
        double cx = e.x(), cy = e.y(), cz = e.z();
        double r = e.radius() * scale;
        class_243 center = new class_243(cx, cy, cz);
        int alpha = (int) (240 * shatterFade() * clampOpacity(Math.max(0.5f, e.lineOpacity())));

        double longR = Math.max(0.6, Math.min(1.4, r / 14.0));
        double shortR = longR * 0.62;
        double thick = longR * 0.22;
        double spacing = longR * 1.5;

        double[][] axes = {{0, 1, 0}, {1, 0, 0}, {0, 0, 1},
                {0.7, 0.7, 0}, {0.7, 0, 0.7}, {0, 0.7, 0.7}};
        for (double[] axis : axes) {
            class_243 n = new class_243(axis[0], axis[1], axis[2]).method_1029();
            // For the first axis, (0, 1, 0), the cross product with +Y is zero, so +X is used
            // instead.
            class_243 u = n.method_1036(new class_243(0, 1, 0));
            if (u.method_1027() < 0.01) u = n.method_1036(new class_243(1, 0, 0));
            u = u.method_1029();
            class_243 w = n.method_1036(u).method_1029();
            int count = Math.max(6, (int) Math.round(2.0 * Math.PI * r / spacing));
            for (int i = 0; i < count; i++) {
                double t = 2.0 * Math.PI * i / count;
                class_243 pos = circlePoint(cx, cy, cz, r, u, w, t);
                // A link above the reveal line is skipped whole, judged at its centre.
                if (hidden(pos.field_1351)) continue;
                // tangent follows the circle, radial points out from the barrier centre, and
                // binormal is perpendicular to both; together they form the link's local frame.
                class_243 tangent = u.method_1021(-Math.sin(t)).method_1019(w.method_1021(Math.cos(t)))
                        .method_1029();
                class_243 radial = pos.method_1020(center).method_1029();
                class_243 binormal = tangent.method_1036(radial).method_1029();

                // alternate link orientation so neighbouring links interlock
                class_243 shortAxis = (i % 2 == 0) ? radial : binormal;
                drawChainRing(buf, m, pos, tangent, shortAxis, longR, shortR, thick, alpha);
            }
        }
    }

    /**
     * Builds one link as a flat elliptical band in the plane of longAxis and shortAxis. It takes
     * 12 steps around the ellipse, each step a quad between points thick inside and outside the
     * ellipse, split into two triangles. Outer-edge vertices are lighter than inner ones, which
     * gives the metal shading.
     */
    private static void drawChainRing(class_287 buf, Matrix4f m,
                                      class_243 pos, class_243 longAxis, class_243 shortAxis,
                                      double longR, double shortR, double thick, int alpha) {
        final int seg = 12;
        class_243 prevOut = null, prevIn = null;
        for (int s = 0; s <= seg; s++) {
            double a = 2.0 * Math.PI * s / seg;
            class_243 dir = longAxis.method_1021(Math.cos(a) * longR)
                    .method_1019(shortAxis.method_1021(Math.sin(a) * shortR));
            class_243 outward = dir.method_1027() > 1.0e-6 ? dir.method_1029() : longAxis;
            class_243 mid = pos.method_1019(dir);
            class_243 outer = mid.method_1019(outward.method_1021(thick));
            class_243 inner = mid.method_1020(outward.method_1021(thick));
            if (prevOut != null) {
                chainVert(buf, m, prevOut, alpha, true);
                chainVert(buf, m, prevIn, alpha, false);
                chainVert(buf, m, inner, alpha, false);
                chainVert(buf, m, prevOut, alpha, true);
                chainVert(buf, m, inner, alpha, false);
                chainVert(buf, m, outer, alpha, true);
            }
            prevOut = outer;
            prevIn = inner;
        }
    }

    /**
     * Fixed grey colours, light for the outer edge and darker for the inner edge; only alpha comes
     * from the barrier.
     */
    private static void chainVert(class_287 buf, Matrix4f m, class_243 v, int alpha, boolean outer) {
        if (outer) {
            buf.method_22918(m, (float) v.field_1352, (float) v.field_1351, (float) v.field_1350)
                    .method_1336(210, 214, 224, alpha);
        } else {
            buf.method_22918(m, (float) v.field_1352, (float) v.field_1351, (float) v.field_1350)
                    .method_1336(120, 124, 134, alpha);
        }
    }

    /**
     * Fills each Goldberg face of a sphere as a triangle fan from its centroid, coloured per face
     * from facing and ripples; shapes 2, 12 and 15 use it. The mesh level follows
     * GoldbergSphere.levelForRadius and drops by one at LOD, but not below 1. Faces whose centroid
     * is above the reveal line or inside the doorway cone are skipped whole.
     */
    private static void buildHexPanelsFilled(class_287 buf, Matrix4f m,
                                            BarrierSyncPayload.Entry e,
                                            class_243 cam, int color, double radiusScale,
                                            boolean lod) {
        int level = GoldbergSphere.levelForRadius(e.radius());
        if (lod) level = Math.max(1, level - 1);
        HexMesh mesh = HexMesh.of(level);
        float cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        class_243 middle = liveCenter(e);
        double cx = middle.field_1352, cy = middle.field_1351, cz = middle.field_1350;
        double r = e.radius() * radiusScale;
        boolean ripples = !vRipples.isEmpty();
        float baseAlpha = (float) (e.alpha() * shatterFade());

        for (int f = 0; f < mesh.faceCount; f++) {
            double nx = mesh.centroids[f * 3], ny = mesh.centroids[f * 3 + 1],
                    nz = mesh.centroids[f * 3 + 2];
            double wx = cx + nx * r, wy = cy + ny * r, wz = cz + nz * r;
            if (wy > vRevealY) continue;
            if (inAperture(nx, ny, nz)) continue;
            double vx = wx - cam.field_1352, vy = wy - cam.field_1351, vz = wz - cam.field_1350;
            double vlen = Math.sqrt(vx * vx + vy * vy + vz * vz);
            double facing = vlen < 1.0e-6 ? 1.0 : Math.abs((nx * vx + ny * vy + nz * vz) / vlen);
            float alpha = (float) Math.min(1.0, baseAlpha * (0.35 + 1.15 * (1.0 - facing)));
            int rr = (int) cr, gg = (int) cg, bb = (int) cb;
            if (ripples) {
                double boost = rippleBoost(wx, wy, wz);
                if (boost > 0) {
                    alpha = (float) Math.min(1.0, alpha + boost * 0.7);
                    rr = (int) Math.min(255, cr + (255 - cr) * boost);
                    gg = (int) Math.min(255, cg + (255 - cg) * boost);
                    bb = (int) Math.min(255, cb + (255 - cb) * boost);
                }
            }
            int a255 = (int) (alpha * 255);
            float fwx = (float) wx, fwy = (float) wy, fwz = (float) wz;
            int start = mesh.faceStart[f], len = mesh.faceLen[f];
            // fan of triangles from the face centre to each edge
            for (int i = 0; i < len; i++) {
                int k0 = (start + i) * 3;
                int k1 = (start + (i + 1) % len) * 3;
                buf.method_22918(m, fwx, fwy, fwz).method_1336(rr, gg, bb, a255);
                buf.method_22918(m, (float) (cx + mesh.corners[k0] * r),
                        (float) (cy + mesh.corners[k0 + 1] * r),
                        (float) (cz + mesh.corners[k0 + 2] * r)).method_1336(rr, gg, bb, a255);
                buf.method_22918(m, (float) (cx + mesh.corners[k1] * r),
                        (float) (cy + mesh.corners[k1 + 1] * r),
                        (float) (cz + mesh.corners[k1 + 2] * r)).method_1336(rr, gg, bb, a255);
            }
        }
    }

    /**
     * Second pass: one line buffer for all entries at width 3, with its own culling by distance
     * limit, frustum, line opacity and apparent size. Reveal, shatter and doorway fields are set
     * again per entry, since the glass pass left them set for its last entry. Cracks are added
     * below 65 % integrity for every shape except 16, and shape 20 gets box cracks.
     */
    private static void renderLines(Matrix4f m, List<BarrierSyncPayload.Entry> entries,
                                    String dim, class_243 cam, double timeTicks,
                                    class_4604 frustum) {
        RenderSystem.lineWidth(3.0f);
        class_287 buf = class_289.method_1348().method_60827(
                class_293.class_5596.field_29344, class_290.field_1576);
        for (BarrierSyncPayload.Entry e : entries) {
            if (!dim.equals(e.dimension()) || e.alpha() <= 0f) continue;
            if (isRebuiltEachFrame(e)) continue;
            if (e.shape() == 17) continue;
            double d = Math.sqrt(cam.method_1028(e.x(), e.y(), e.z())) - e.radius();
            if (d > vRenderDistance) continue;
            // Distance and frustum here use the stored centre, not liveCenter.
            if (!inFrustum(frustum, e, new class_243(e.x(), e.y(), e.z()))) continue;
            if (clampOpacity(e.lineOpacity()) <= 0f) continue;
            double apparent = e.radius() / Math.max(1.0, d + e.radius());
            if (apparent < LINE_CULL_APPARENT_SIZE) continue;
            // Detail patterns (rune script, Tanya and Leon patterns, box face grids) need at least
            // 0.10 apparent size; outlines and grids are drawn from 0.03.
            boolean detail = apparent >= LINE_DETAIL_APPARENT_SIZE;
            vRevealY = revealY(e, timeTicks);
            vShatter = shatterProgress(e, timeTicks);
            vAperture = apertureOf(e);
            apertureLayer(1.0);
            // Shape 12 gets both the hex edges and the rune script drawn over them.
            if (e.shape() == 2 || e.shape() == 12)
                buildHexPanels(buf, m, e);
            if (e.shape() == 12) {
                if (detail) buildRunicScript(buf, m, e,
                        BarrierColorUtil.cycle(e.colors(), e.cycleSeconds(), timeTicks));
            } else if (e.shape() == 13) {
                if (detail) buildTanyaPattern(buf, m, e,
                        BarrierColorUtil.cycle(e.colors(), e.cycleSeconds(), timeTicks));
            } else if (e.shape() == 14) {
                if (detail) buildLeonPattern(buf, m, e,
                        BarrierColorUtil.cycle(e.colors(), e.cycleSeconds(), timeTicks));
            } else if (e.shape() == 3) {
                buildCageBars(buf, m, e,
                        BarrierColorUtil.cycle(e.colors(), e.cycleSeconds(), timeTicks));
            } else if (e.shape() == 5
                    || e.shape() == 6) {
                buildPanelGrid(buf, m, e, e.shape() == 6);
            } else if (e.shape() == 16) {
                buildDefensiveWallGrid(buf, m, e);
            } else if (e.shape() == 20) {
                buildCubeLines(buf, m, e, detail);
            } else if (e.shape() == 7) {
                buildAccretionRings(buf, m, e,
                        BarrierColorUtil.cycle(e.colors(), e.cycleSeconds(), timeTicks), timeTicks);
            }
            if (e.integrityFraction() < 0.65f && e.shape() != 16) {
                if (e.shape() == 20) buildCubeCracks(buf, m, e, e.integrityFraction());
                else buildCracks(buf, m, e, e.integrityFraction());
            }
        }
        class_9801 mesh = buf.method_60794();
        if (mesh != null) class_286.method_43433(mesh);
    }

    /**
     * Draws shape 3's cage as meridian and latitude lines on the sphere, 40 segments each,
     * coloured 90 brighter per channel than the current cycle colour. The meridian count is
     * round(0.7 × radius) clamped to [10, 24], and the ring count is half that, clamped to [5,
     * 13]. Example: radius 20 gives 14 meridians and 7 rings, so 6 latitude lines, since the poles
     * are skipped.
     */
    private static void buildCageBars(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                     int color) {
        double cx = e.x(), cy = e.y(), cz = e.z();
        double r = e.radius();
        int br = Math.min(255, ((color >> 16) & 0xFF) + 90);
        int bg = Math.min(255, ((color >> 8) & 0xFF) + 90);
        int bb = Math.min(255, (color & 0xFF) + 90);
        int alpha = (int) (255 * shatterFade() * clampOpacity(e.lineOpacity()));

        int meridians = Math.max(10, Math.min(24, (int) Math.round(r * 0.7)));
        int rings = Math.max(5, Math.min(13, meridians / 2));
        int seg = 40;
        for (int mi = 0; mi < meridians; mi++) {
            double theta = 2.0 * Math.PI * mi / meridians;
            class_243 prev = null;
            for (int s = 0; s <= seg; s++) {
                double phi = Math.PI * s / seg;
                class_243 v = sphere(cx, cy, cz, r, phi, theta);
                if (prev != null) segment(buf, m, prev, v, br, bg, bb, alpha);
                prev = v;
            }
        }
        for (int ri = 1; ri < rings; ri++) {
            double phi = Math.PI * ri / rings;
            class_243 prev = null;
            for (int s = 0; s <= seg; s++) {
                double theta = 2.0 * Math.PI * s / seg;
                class_243 v = sphere(cx, cy, cz, r, phi, theta);
                if (prev != null) segment(buf, m, prev, v, br, bg, bb, alpha);
                prev = v;
            }
        }
    }

    /**
     * Draws shape 7's accretion disk as seven concentric rings from 1.02 to 2.02 radii. Each ring
     * is tilted about X, then spun about the vertical through the centre at its own rate, with a
     * 1.7-rad offset per ring. glow scales brightness and alpha (35 % + 65 % × glow).
     */
    private static void buildAccretionRings(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                            int color, double timeTicks) {
        double cx = e.x(), cy = e.y(), cz = e.z();

        int baseAlpha = (int) (255 * shatterFade() * clampOpacity(e.lineOpacity()));
        int seg = 72;

        // tilt in degrees, radius multiplier, spin per tick, glow
        double[][] rings = {
                {0, 1.02, 0.048, 1.00},
                {5, 1.18, 0.014, 0.72},
                {-9, 1.34, 0.030, 0.60},
                {0, 1.50, 0.006, 0.66},
                {16, 1.66, -0.022, 0.46},
                {-22, 1.84, 0.037, 0.34},
                {30, 2.02, -0.010, 0.26},
        };
        for (int i = 0; i < rings.length; i++) {
            double tilt = Math.toRadians(rings[i][0]);
            double r = e.radius() * rings[i][1];
            double spin = timeTicks * rings[i][2] + i * 1.7;
            double glow = rings[i][3];
            // Example: red 100 with glow 0.5 gives (220 × 0.5) + 20 = 130.
            int br = (int) Math.min(255, (((color >> 16) & 0xFF) + 120) * glow + 40 * glow);
            int bg = (int) Math.min(255, (((color >> 8) & 0xFF) + 120) * glow + 40 * glow);
            int bb = (int) Math.min(255, ((color & 0xFF) + 120) * glow + 40 * glow);
            int alpha = (int) (baseAlpha * (0.35 + 0.65 * glow));
            class_243 prev = null;
            for (int s = 0; s <= seg; s++) {
                double a = 2.0 * Math.PI * s / seg;
                double x = r * Math.cos(a);
                double z = r * Math.sin(a);
                // A point on a flat circle in the XZ plane is rotated about the X axis by tilt,
                // then rotated about Y by spin.
                double y = z * Math.sin(tilt);
                z = z * Math.cos(tilt);
                double xs = x * Math.cos(spin) - z * Math.sin(spin);
                double zs = x * Math.sin(spin) + z * Math.cos(spin);
                class_243 v = new class_243(cx + xs, cy + y, cz + zs);
                if (prev != null) segment(buf, m, prev, v, br, bg, bb, alpha);
                prev = v;
            }
        }
    }

    /**
     * Line pattern for shape 13 on each Goldberg face that is outside the doorway and below the
     * reveal line. It draws the face outline pulled 12 % toward the face centre at two-thirds
     * alpha, and an eight-petal flower half the size of the largest centre-to-corner distance.
     * Lines sit 0.2 % outside the radius.
     */
    private static void buildTanyaPattern(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                          int color) {
        HexMesh mesh = HexMesh.of(GoldbergSphere.levelForRadius(e.radius()));
        class_243 center = new class_243(e.x(), e.y(), e.z());
        double r = e.radius() * 1.002;
        int br = Math.min(255, ((color >> 16) & 0xFF) + 70);
        int bg = Math.min(255, ((color >> 8) & 0xFF) + 70);
        int bb = Math.min(255, (color & 0xFF) + 70);
        int alpha = (int) (255 * shatterFade() * clampOpacity(e.lineOpacity()));
        for (int f = 0; f < mesh.faceCount; f++) {
            class_243 n = new class_243(
                    mesh.centroids[f * 3], mesh.centroids[f * 3 + 1], mesh.centroids[f * 3 + 2]);
            if (inAperture(n.field_1352, n.field_1351, n.field_1350)) continue;
            class_243 at = center.method_1019(n.method_1021(r));
            if (at.field_1351 > vRevealY) continue;
            int start = mesh.faceStart[f], len = mesh.faceLen[f];
            double cellR = 0;
            for (int i = 0; i < len; i++) {
                class_243 c0 = faceCorner(mesh, center, r, start + i);
                class_243 c1 = faceCorner(mesh, center, r, start + (i + 1) % len);
                cellR = Math.max(cellR, c0.method_1020(at).method_1033());
                segment(buf, m, c0.method_1019(at.method_1020(c0).method_1021(0.12)),
                        c1.method_1019(at.method_1020(c1).method_1021(0.12)), br, bg, bb, alpha * 2 / 3);
            }

            lineCellFlower(buf, m, at, n, cellR * 0.5, br, bg, bb, alpha);
        }
    }

    /**
     * Eight kite-shaped petals in the face's tangent plane, alternating long (full radius) and
     * short (48 %). Each petal is a four-segment outline from the centre to its tip, widest at 40
     * % of its reach.
     */
    private static void lineCellFlower(class_287 buf, Matrix4f m, class_243 at,
                                       class_243 n, double radius,
                                       int cr, int cg, int cb, int alpha) {
        class_243[] basis = tangentBasis(n);
        class_243 u = basis[0], v = basis[1];
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * i / 4.0;
            boolean major = i % 2 == 0;
            class_243 dir = u.method_1021(Math.cos(a)).method_1019(v.method_1021(Math.sin(a)));
            class_243 side = u.method_1021(-Math.sin(a)).method_1019(v.method_1021(Math.cos(a)));
            double reach = radius * (major ? 1.0 : 0.48);
            double waist = radius * (major ? 0.26 : 0.16);
            class_243 tip = at.method_1019(dir.method_1021(reach));
            class_243 left = at.method_1019(dir.method_1021(reach * 0.4)).method_1019(side.method_1021(waist));
            class_243 right = at.method_1019(dir.method_1021(reach * 0.4)).method_1020(side.method_1021(waist));
            segment(buf, m, at, left, cr, cg, cb, alpha);
            segment(buf, m, left, tip, cr, cg, cb, alpha);
            segment(buf, m, tip, right, cr, cg, cb, alpha);
            segment(buf, m, right, at, cr, cg, cb, alpha);
        }
    }

    /**
     * Returns two unit vectors perpendicular to n and to each other. A zero n falls back to +Y,
     * and a nearly vertical n uses +X as the seed to keep the cross product stable.
     */
    private static class_243[] tangentBasis(class_243 n) {
        class_243 up = n.method_1027() < 1.0e-9 ? RING_UP : n.method_1029();
        class_243 seed = Math.abs(up.field_1351) < 0.9 ? RING_UP : new class_243(1, 0, 0);
        class_243 u = up.method_1036(seed).method_1029();
        return new class_243[]{u, up.method_1036(u)};
    }

    /**
     * Dense line pattern for shape 14 on each visible face. It draws four nested inset outlines,
     * inward and outward tick marks on a 17 % inset polygon, spokes toward the corners with
     * crossbars at their tips, chords between edge midpoints and between corners, corner brackets,
     * and a small central polygon with spokes. The mesh level is 2 from radius 30 up, otherwise 1.
     */
    private static void buildLeonPattern(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                         int color) {
        HexMesh mesh = HexMesh.of(e.radius() >= 30 ? 2 : 1);
        class_243 center = new class_243(e.x(), e.y(), e.z());
        double r = e.radius() * 1.002;
        int br = Math.min(255, ((color >> 16) & 0xFF) + 70);
        int bg = Math.min(255, ((color >> 8) & 0xFF) + 70);
        int bb = Math.min(255, (color & 0xFF) + 70);
        int alpha = (int) (255 * shatterFade() * clampOpacity(e.lineOpacity()));
        for (int f = 0; f < mesh.faceCount; f++) {
            class_243 n = new class_243(
                    mesh.centroids[f * 3], mesh.centroids[f * 3 + 1], mesh.centroids[f * 3 + 2]);
            if (inAperture(n.field_1352, n.field_1351, n.field_1350)) continue;
            class_243 at = center.method_1019(n.method_1021(r));
            if (at.field_1351 > vRevealY) continue;
            int start = mesh.faceStart[f], len = mesh.faceLen[f];
            // Outlines at 3 %, 9 %, 21 % and 26 % inset toward the centre, each with its own
            // alpha.
            ring(buf, m, mesh, center, at, r, start, len, 0.03, br, bg, bb, alpha);
            ring(buf, m, mesh, center, at, r, start, len, 0.09, br, bg, bb, alpha / 2);
            ring(buf, m, mesh, center, at, r, start, len, 0.21, br, bg, bb, alpha * 3 / 4);

            ring(buf, m, mesh, center, at, r, start, len, 0.26, br, bg, bb, alpha / 3);
            class_243[] inset = new class_243[len];
            for (int i = 0; i < len; i++) {
                class_243 corner = faceCorner(mesh, center, r, start + i);
                inset[i] = corner.method_1019(at.method_1020(corner).method_1021(0.17));
            }
            for (int i = 0; i < len; i++) {

                class_243 a0 = inset[i];
                class_243 a1 = inset[(i + 1) % len];
                int ticks = 12;
                // Eleven inward ticks at evenly spaced points along each inset edge, each reaching
                // 5.5 % of the way to the centre.
                for (int t = 1; t < ticks; t++) {
                    class_243 on = a0.method_1019(a1.method_1020(a0).method_1021(t / (double) ticks));
                    segment(buf, m, on, on.method_1019(at.method_1020(on).method_1021(0.055)),
                            br, bg, bb, alpha / 2);
                }
                // Twelve outward ticks at half-step positions, pushed 4.5 % away from the centre.
                for (int t = 0; t < ticks; t++) {
                    class_243 on = a0.method_1019(a1.method_1020(a0).method_1021((t + 0.5) / (double) ticks));
                    class_243 out = on.method_1019(on.method_1020(at).method_1021(0.045));
                    segment(buf, m, on, out, br, bg, bb, alpha / 3);
                }
                // Spoke from 20 % to 86 % of the way from the centre to the inset corner.
                segment(buf, m,
                        at.method_1019(a0.method_1020(at).method_1021(0.20)),
                        at.method_1019(a0.method_1020(at).method_1021(0.86)),
                        br, bg, bb, alpha);

                // Chord between this edge's midpoint and the next edge's midpoint, both taken at
                // 55 % from the centre.
                class_243 mid0 = a0.method_1019(a1.method_1020(a0).method_1021(0.5));
                class_243 mid1 = a1.method_1019(inset[(i + 2) % len].method_1020(a1).method_1021(0.5));
                segment(buf, m,
                        at.method_1019(mid0.method_1020(at).method_1021(0.55)),
                        at.method_1019(mid1.method_1020(at).method_1021(0.55)),
                        br, bg, bb, alpha * 3 / 4);

                segment(buf, m,
                        at.method_1019(a0.method_1020(at).method_1021(0.34)),
                        at.method_1019(a1.method_1020(at).method_1021(0.34)),
                        br, bg, bb, alpha / 2);

                // Corner bracket, a segment from 16 % along the previous edge to 16 % along this
                // edge, cutting across the corner.
                class_243 back = a0.method_1019(inset[(i + len - 1) % len].method_1020(a0).method_1021(0.16));
                class_243 on = a0.method_1019(a1.method_1020(a0).method_1021(0.16));
                segment(buf, m, back, on, br, bg, bb, alpha * 3 / 4);

                // Crossbar at the spoke tip, parallel to the edge, reaching 9 % of the corner
                // distance to each side.
                class_243 tip = at.method_1019(a0.method_1020(at).method_1021(0.86));
                class_243 acrossTip = a1.method_1020(a0).method_1029()
                        .method_1021(a0.method_1020(at).method_1033() * 0.09);
                segment(buf, m, tip.method_1020(acrossTip), tip.method_1019(acrossTip), br, bg, bb, alpha / 2);
            }

            // Small central polygon at 14 % of the inset corners, with spokes from the centre.
            for (int i = 0; i < len; i++) {
                class_243 a0 = at.method_1019(inset[i].method_1020(at).method_1021(0.14));
                class_243 a1 = at.method_1019(inset[(i + 1) % len].method_1020(at).method_1021(0.14));
                segment(buf, m, a0, a1, br, bg, bb, alpha * 3 / 4);
                segment(buf, m, at, a0, br, bg, bb, alpha / 2);
            }
        }
    }

    /**
     * Outline of one face shrunk toward its centre: each corner moves the inset fraction of the
     * way to at. Example: inset 0.21 keeps 79 % of a corner's distance from the face centre.
     */
    private static void ring(class_287 buf, Matrix4f m, HexMesh mesh, class_243 center,
                             class_243 at, double r, int start, int len, double inset,
                             int cr, int cg, int cb, int alpha) {
        for (int i = 0; i < len; i++) {
            class_243 c0 = faceCorner(mesh, center, r, start + i);
            class_243 c1 = faceCorner(mesh, center, r, start + (i + 1) % len);
            segment(buf, m,
                    c0.method_1019(at.method_1020(c0).method_1021(inset)),
                    c1.method_1019(at.method_1020(c1).method_1021(inset)),
                    cr, cg, cb, alpha);
        }
    }

    /**
     * World position of a mesh corner on a sphere of radius r about center.
     */
    private static class_243 faceCorner(HexMesh mesh, class_243 center, double r, int corner) {
        int k = corner * 3;
        return center.method_1019(new class_243(
                mesh.corners[k], mesh.corners[k + 1], mesh.corners[k + 2]).method_1021(r));
    }

    /**
     * Shape 12's fill is the hex-face shell; its rune script is added in the line pass.
     */
    private static void buildRunicShell(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                        class_243 cam, int color, double scale, boolean lod) {
        buildHexPanelsFilled(buf, m, e, cam, color, scale, lod);
    }

    /**
     * Shape 13's fill is the plain sphere grid; its flowers are added in the line pass.
     */
    private static void buildTanyaShell(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                        class_243 cam, int color, double scale, boolean lod) {
        buildDome(buf, m, e, cam, color, scale, lod);
    }

    /**
     * Shape 15's fill is the hex-face shell.
     */
    private static void buildWornShell(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                       class_243 cam, int color, double scale, boolean lod) {
        buildHexPanelsFilled(buf, m, e, cam, color, scale, lod);
    }

    /**
     * Shape 14's fill is the plain sphere grid; its pattern is added in the line pass.
     */
    private static void buildLeonShell(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                       class_243 cam, int color, double scale, boolean lod) {
        buildDome(buf, m, e, cam, color, scale, lod);
    }

    /**
     * Rune script for shape 12 in the line pass. It draws three horizontal bands at -0.45, 0 and
     * +0.45 of the radius and two great-circle bands leaning 52° to either side, all with LINED.
     * The shell centre is passed so glyphs inside the doorway are left out. Glyph count is round(5
     * × radius) in [8, 160], and every band uses the top tier's 22 forms.
     */
    private static void buildRunicScript(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                         int color) {

        BarrierSkillConfig.get().BarrierMaster.containment();
        class_243 center = new class_243(e.x(), e.y(), e.z());
        double r = e.radius();
        float alpha = (float) (e.alpha() * shatterFade());
        if (alpha <= 0.01f) return;
        float cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        int glyphs = Math.max(8, Math.min(RUNE_MAX_GLYPHS, (int) Math.round(r * 5.0)));
        int forms = formsForTier(RUNE_FORMS_PER_TIER.length - 1);
        // Spin slows for large shells: radius 16 turns at half the rate of radius 8 or less.
        double spinBase = vTime / 20.0
                * Math.min(1.0, RUNE_SPEED_REFERENCE / Math.max(1.0, r));
        final double[] latitudes = {-0.45, 0.0, 0.45};
        for (int band = 0; band < latitudes.length; band++) {
            double lat = latitudes[band];
            // Band radius is the sphere's cross-section at that height; at ±0.45 it is about 0.89
            // of the radius.
            double bandR = r * Math.sqrt(Math.max(0.05, 1.0 - lat * lat));
            double spin = spinBase * (0.30 + 0.12 * band) * (band % 2 == 0 ? 1 : -1);
            drawRuneBand(buf, m, center.method_1031(0, lat * r, 0), RING_UP, bandR, spin,
                    alpha, cr, cg, cb, glyphs, forms, center, LINED);
        }
        for (int band = 0; band < 2; band++) {
            double side = band == 0 ? 1.0 : -1.0;
            double lean = Math.toRadians(52.0) * side;
            double yaw = spinBase * 0.18 * side + Math.PI * band / 2.0;
            class_243 axis = new class_243(Math.sin(lean) * Math.cos(yaw), Math.cos(lean),
                    Math.sin(lean) * Math.sin(yaw));
            drawRuneBand(buf, m, center, axis, r * 0.99, spinBase * 0.22 * -side,
                    alpha, cr, cg, cb, glyphs, forms, center, LINED);
        }
    }

    /**
     * Emits one line segment, clipped to the part at or below the reveal line; a segment wholly
     * above is dropped. Example: ends at y 2 and 6 with the line at 5 give t = 0.75, so the
     * segment stops at y 5. After clipping, the lower end is written first.
     */
    private static void segment(class_287 buf, Matrix4f m, class_243 a, class_243 b,
                                int r, int g, int bl, int alpha) {
        if (a.field_1351 > vRevealY && b.field_1351 > vRevealY) return;
        if (a.field_1351 > vRevealY || b.field_1351 > vRevealY) {
            // clip to the part below the reveal line
            class_243 low = a.field_1351 <= b.field_1351 ? a : b;
            class_243 high = a.field_1351 <= b.field_1351 ? b : a;
            double t = (vRevealY - low.field_1351) / Math.max(1.0e-9, high.field_1351 - low.field_1351);
            a = low;
            b = low.method_1019(high.method_1020(low).method_1021(Math.max(0.0, Math.min(1.0, t))));
        }
        buf.method_22918(m, (float) a.field_1352, (float) a.field_1351, (float) a.field_1350)
                .method_1336(r, g, bl, alpha);
        buf.method_22918(m, (float) b.field_1352, (float) b.field_1351, (float) b.field_1350)
                .method_1336(r, g, bl, alpha);
    }

    /**
     * Rune tier is points[8] in layouts of nine or more values, otherwise points[2], floored at 0;
     * it is 0 without points.
     */
    private static int runeTierOf(BarrierSyncPayload.Entry e) {
        double[] p = e.points();
        if (p == null) return 0;
        if (p.length >= 9) return (int) Math.max(0, p[8]);
        if (p.length >= 3) return (int) Math.max(0, p[2]);
        return 0;
    }

    /**
     * Slanted bands are forced by points[9] above 0.5 in layouts of ten or more values, otherwise
     * by points[3] when present.
     */
    private static boolean alwaysSlanted(BarrierSyncPayload.Entry e) {
        double[] p = e.points();
        if (p == null) return false;
        if (p.length >= 10) return p[9] > 0.5;
        if (p.length >= 4) return p[3] > 0.5;
        return false;
    }

    /**
     * Glyph forms available per tier, indexed by tier clamped to 0..5.
     */
    private static final int[] RUNE_FORMS_PER_TIER = {4, 6, 9, 12, 16, 22};

    /**
     * Containment tuning: flat band count, base glyphs per band, extra glyph fraction per tier,
     * tier from which slanted bands appear, their count and lean, reference radius for rune speed,
     * cap on glyph height, glyph cap for rune script, and unfold time in ticks.
     */
    private static final int RUNE_RING_COUNT = 3;
    private static final int RUNE_GLYPHS_PER_RING = 26;
    private static final double RUNE_DENSITY_PER_TIER = 0.08;
    private static final int RUNE_SLANTED_FROM_TIER = 3;
    private static final int RUNE_SLANTED_COUNT = 2;
    private static final double RUNE_SLANTED_DEGREES = 38.0;
    private static final double RUNE_SPEED_REFERENCE = 8.0;
    private static final double RUNE_MAX_HEIGHT = 1.25;
    private static final int RUNE_MAX_GLYPHS = 160;
    private static final int RUNE_UNFOLD_TICKS = 5;

    /**
     * Example: tier 2 gives 9 forms; tier 9 is clamped to 5 and gives 22.
     */
    private static int formsForTier(int tier) {
        return RUNE_FORMS_PER_TIER[Math.max(0, Math.min(RUNE_FORMS_PER_TIER.length - 1, tier))];
    }

    private static final class_243 RING_UP = new class_243(0, 1, 0);

    /**
     * Draws count needles parallel to the heading, spaced evenly on a small circle (0.22 × radius,
     * at least 0.06) around the centre line and turning 0.25 rad per tick. Each needle is 1.6 ×
     * radius long (at least 0.5), centred on the barrier, and coloured 60 % toward white.
     */
    private static void drawNeedles(class_287 buf, Matrix4f m, class_243 center,
                                    class_243 heading, int count, double r,
                                    float alpha, float cr, float cg, float cb) {
        if (heading.method_1027() < 1.0e-9) heading = new class_243(0, 0, 1);
        class_243 forward = heading.method_1029();
        class_243 seed = Math.abs(forward.field_1351) < 0.9 ? RING_UP : new class_243(1, 0, 0);
        class_243 u = forward.method_1036(seed).method_1029();
        class_243 v = forward.method_1036(u).method_1029();
        double length = Math.max(0.5, r * 1.6);
        double fan = Math.max(0.06, r * 0.22);
        double spin = vTime * 0.25;
        int r2 = (int) Math.min(255, cr + (255f - cr) * 0.6);
        int g2 = (int) Math.min(255, cg + (255f - cg) * 0.6);
        int b2 = (int) Math.min(255, cb + (255f - cb) * 0.6);
        for (int i = 0; i < Math.max(1, count); i++) {
            double a = spin + Math.PI * 2 * i / Math.max(1, count);
            class_243 offset = u.method_1021(Math.cos(a) * fan).method_1019(v.method_1021(Math.sin(a) * fan));
            class_243 tail = center.method_1019(offset).method_1020(forward.method_1021(length / 2));
            class_243 nose = center.method_1019(offset).method_1019(forward.method_1021(length / 2));

            // two crossed ribbons so the needle reads from any side
            ribbon(buf, m, tail, nose, u.method_1021(r * 0.05), r2, g2, b2, alpha);
            ribbon(buf, m, tail, nose, v.method_1021(r * 0.05), r2, g2, b2, alpha);
        }
    }

    /**
     * Flat quad from from to to, extending half on each side of the line.
     */
    private static void ribbon(class_287 buf, Matrix4f m, class_243 from, class_243 to,
                               class_243 half, int cr, int cg, int cb, float alpha) {
        quad(buf, m, from.method_1020(half), from.method_1019(half), to.method_1019(half),
                to.method_1020(half), cr, cg, cb, alpha);
    }

    /**
     * Rune band for the glass pass: filled strokes and no shell centre, so the doorway is not
     * checked.
     */
    private static void drawRuneBand(class_287 buf, Matrix4f m, class_243 center,
                                     class_243 axis, double radius, double spin, float alpha,
                                     float cr, float cg, float cb, int glyphs, int forms) {
        drawRuneBand(buf, m, center, axis, radius, spin, alpha, cr, cg, cb, glyphs, forms,
                null, FILLED);
    }

    /**
     * Draws a rune band on a circle of radius around center, in the plane perpendicular to axis. A
     * faint hoop at 28 % alpha goes first, in at least 48 pieces, then glyphs evenly spaced and
     * rotated by spin, each standing along the axis. Pieces and glyphs above the reveal line are
     * skipped, as are those inside the doorway when shellCenter is given. Glyph i uses form i mod
     * forms, so the pattern repeats around the band.
     */
    private static void drawRuneBand(class_287 buf, Matrix4f m, class_243 center,
                                     class_243 axis, double radius, double spin, float alpha,
                                     float cr, float cg, float cb, int glyphs, int forms,
                                     @Nullable class_243 shellCenter, Ink ink) {
        class_243 up = axis.method_1027() < 1.0e-9 ? RING_UP : axis.method_1029();
        class_243 seed = Math.abs(up.field_1351) < 0.9 ? RING_UP : new class_243(1, 0, 0);
        class_243 u = up.method_1036(seed).method_1029();
        class_243 v = up.method_1036(u);
        int segments = Math.max(48, glyphs);
        double spacing = 2 * Math.PI * radius / Math.max(1, glyphs);
        // Glyph size follows the spacing between glyphs, with fixed caps. Example: radius 4 with
        // 26 glyphs gives spacing 0.97, height min(1.2, 1.50, 1.25) = 1.2 and thickness min(0.18,
        // 0.126, 0.106) ≈ 0.106.
        double height = Math.min(Math.min(radius * 0.30, spacing * 1.55), RUNE_MAX_HEIGHT);
        double thickness = Math.min(Math.min(radius * 0.045, spacing * 0.13), 0.085 * 1.25);
        float hoopAlpha = alpha * 0.28f;
        class_243 lift = up.method_1021(height / 2);
        for (int i = 0; i < segments; i++) {
            double a0 = spin + 2 * Math.PI * i / segments;
            double a1 = spin + 2 * Math.PI * (i + 1) / segments;
            class_243 o0 = center.method_1019(u.method_1021(Math.cos(a0) * radius))
                    .method_1019(v.method_1021(Math.sin(a0) * radius));
            class_243 o1 = center.method_1019(u.method_1021(Math.cos(a1) * radius))
                    .method_1019(v.method_1021(Math.sin(a1) * radius));
            if (((o0.field_1351 + o1.field_1351) / 2.0) > vRevealY) continue;
            if (throughDoorway(shellCenter, o0)) continue;
            // With LINED the hoop is a plain line per piece; otherwise it is a band of glyph
            // height. The choice is made by comparing ink with LINED by identity.
            if (ink == LINED) {
                ink.stroke(buf, m, o0, o1, up, 0, cr, cg, cb, hoopAlpha);
            } else {
                quad(buf, m, o0.method_1020(lift), o0.method_1019(lift), o1.method_1019(lift),
                        o1.method_1020(lift), cr, cg, cb, hoopAlpha);
            }
        }
        for (int i = 0; i < glyphs; i++) {
            double a = spin + 2 * Math.PI * i / glyphs;
            double cos = Math.cos(a), sin = Math.sin(a);
            class_243 out = u.method_1021(cos).method_1019(v.method_1021(sin));
            class_243 along = u.method_1021(-sin).method_1019(v.method_1021(cos));
            class_243 base = center.method_1019(out.method_1021(radius));
            if (base.field_1351 > vRevealY) continue;
            if (throughDoorway(shellCenter, base)) continue;
            drawGlyph(buf, m, base, out, along, up, height, thickness,
                    i % Math.max(1, forms), cr, cg, cb, alpha, ink);
        }
    }

    /**
     * True when a shell centre and a doorway are both present and the direction from the shell
     * centre to at lies inside the doorway cone.
     */
    private static boolean throughDoorway(@Nullable class_243 shellCenter, class_243 at) {
        if (shellCenter == null || vAperture == null) return false;
        class_243 toward = at.method_1020(shellCenter);
        if (toward.method_1027() < 1.0e-9) return false;
        class_243 unit = toward.method_1029();
        return inAperture(unit.field_1352, unit.field_1351, unit.field_1350);
    }

    /**
     * Draws one glyph: a main stem along a slanted up vector, then optional strokes chosen by bits
     * of hashForm(form). Bits 0-3 set the top and bottom extents, 4 the lean side, 5-6 the upper
     * arm, 7 a lower arm, 8-9 the crossbar height, 10 a tick, 11 a slash, 12 a second stem, and
     * 14-15 the slant size and sign. The same form index always gives the same glyph.
     */
    private static void drawGlyph(class_287 buf, Matrix4f m, class_243 base, class_243 out,
                                  class_243 along, class_243 upright, double height,
                                  double thickness, int form, float cr, float cg, float cb,
                                  float alpha, Ink ink) {

        // the hashed form index picks the glyph's strokes bit by bit
        int bits = hashForm(form);
        double slant = Math.toRadians(20 + ((bits >> 14) & 1) * 6)
                * (((bits >> 15) & 1) == 0 ? 1 : -1);
        class_243 up = upright.method_1021(Math.cos(slant)).method_1019(along.method_1021(Math.sin(slant)));

        // Example: bits & 3 = 2 puts the top at 0.40 × height, and ((bits >> 2) & 3) = 1 puts the
        // bottom at -0.25 × height.
        double top = height * (0.30 + 0.05 * (bits & 3));
        double bottom = -height * (0.16 + 0.09 * ((bits >> 2) & 3));

        double lean = ((bits >> 4) & 1) == 0 ? 1 : -1;

        int upperArm = (bits >> 5) & 3;
        boolean lowerArm = ((bits >> 7) & 1) == 1;
        int crossbar = (bits >> 8) & 3;
        boolean tick = ((bits >> 10) & 1) == 1;
        boolean slash = ((bits >> 11) & 1) == 1;
        boolean secondStem = ((bits >> 12) & 1) == 1;
        // A form with no optional strokes gets a medium upper arm, so every glyph has at least one
        // mark besides its stem.
        if (upperArm == 0 && !lowerArm && crossbar == 0 && !tick && !slash && !secondStem) {
            upperArm = 2;
        }

        ink.stroke(buf, m, base.method_1019(up.method_1021(bottom)), base.method_1019(up.method_1021(top)),
                along, thickness, cr, cg, cb, alpha);

        if (upperArm > 0) {
            ink.stroke(buf, m, base.method_1019(up.method_1021(top * 0.55)),
                    base.method_1019(along.method_1021(thickness * (1.6 + 0.8 * upperArm) * lean))
                            .method_1019(up.method_1021(top * 0.95)),
                    along, thickness * 0.75, cr, cg, cb, alpha);
        }

        if (lowerArm) {
            ink.stroke(buf, m, base.method_1019(up.method_1021(bottom * 0.45)),
                    base.method_1019(along.method_1021(-thickness * 2.4 * lean))
                            .method_1019(up.method_1021(bottom * 0.9)),
                    along, thickness * 0.75, cr, cg, cb, alpha);
        }

        if (crossbar > 0) {
            double at = height * (-0.12 + 0.14 * crossbar);
            // Crossbars and slashes pass out as their width direction, so a filled stroke widens
            // radially rather than along the band.
            ink.stroke(buf, m, base.method_1019(along.method_1021(-thickness * 1.8)).method_1019(up.method_1021(at)),
                    base.method_1019(along.method_1021(thickness * 1.8)).method_1019(up.method_1021(at)),
                    out, thickness * 0.7, cr, cg, cb, alpha);
        }

        if (tick) {
            class_243 at = base.method_1019(along.method_1021(thickness * 4.0 * lean));
            ink.stroke(buf, m, at.method_1019(up.method_1021(-height * 0.10)),
                    at.method_1019(up.method_1021(height * 0.18)), along, thickness * 0.7, cr, cg, cb, alpha);
        }

        if (slash) {
            ink.stroke(buf, m,
                    base.method_1019(along.method_1021(-thickness * 2.2)).method_1019(up.method_1021(bottom * 0.6)),
                    base.method_1019(along.method_1021(thickness * 2.2)).method_1019(up.method_1021(top * 0.7)),
                    out, thickness * 0.6, cr, cg, cb, alpha);
        }

        if (secondStem) {
            class_243 at = base.method_1019(along.method_1021(thickness * -3.2 * lean));
            ink.stroke(buf, m, at.method_1019(up.method_1021(bottom * 0.5)), at.method_1019(up.method_1021(top * 0.5)),
                    along, thickness * 0.8, cr, cg, cb, alpha);
        }
    }

    /**
     * Mixes the form index with multiplications and xor-shifts so that neighbouring indexes give
     * unrelated bit patterns, then clears the sign bit so the result is non-negative.
     */
    private static int hashForm(int form) {
        int h = form * 0x9E3779B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return h & 0x7FFFFFFF;
    }

    /**
     * Filled stroke from a to b, with its width spread across along, coloured 55 % toward white.
     */
    private static void stroke(class_287 buf, Matrix4f m, class_243 a, class_243 b,
                               class_243 along, double width, float cr, float cg, float cb,
                               float alpha) {
        class_243 side = along.method_1021(width / 2);
        int r = (int) Math.min(255, cr + (255f - cr) * 0.55);
        int g = (int) Math.min(255, cg + (255f - cg) * 0.55);
        int bl = (int) Math.min(255, cb + (255f - cb) * 0.55);
        quad(buf, m, a.method_1020(side), a.method_1019(side), b.method_1019(side), b.method_1020(side),
                r, g, bl, alpha);
    }

    /**
     * Float-colour overload; the channels are truncated to int.
     */
    private static void quad(class_287 buf, Matrix4f m, class_243 a, class_243 b,
                             class_243 c, class_243 d, float cr, float cg, float cb, float alpha) {
        quad(buf, m, a, b, c, d, (int) cr, (int) cg, (int) cb, alpha);
    }

    /**
     * Two triangles, a-b-c and a-c-d, with one clamped alpha, so the corners must be given in
     * order around the quad.
     */
    private static void quad(class_287 buf, Matrix4f m, class_243 a, class_243 b,
                             class_243 c, class_243 d, int cr, int cg, int cb, float alpha) {
        int packed = (int) (Math.max(0f, Math.min(1f, alpha)) * 255);
        corner(buf, m, a, cr, cg, cb, packed);
        corner(buf, m, b, cr, cg, cb, packed);
        corner(buf, m, c, cr, cg, cb, packed);
        corner(buf, m, a, cr, cg, cb, packed);
        corner(buf, m, c, cr, cg, cb, packed);
        corner(buf, m, d, cr, cg, cb, packed);
    }

    private static void corner(class_287 buf, Matrix4f m, class_243 at,
                               int cr, int cg, int cb, int alpha) {
        buf.method_22918(m, (float) at.field_1352, (float) at.field_1351, (float) at.field_1350)
                .method_1336(cr, cg, cb, alpha);
    }

    /**
     * Line outline for hex shells (shapes 2 and 12): each unique mesh edge once. An edge is
     * skipped when its midpoint height is above the reveal line or its normalised midpoint
     * direction lies inside the doorway cone. It uses the stored centre and radius.
     */
    private static void buildHexPanels(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e) {
        HexMesh mesh = HexMesh.of(GoldbergSphere.levelForRadius(e.radius()));
        double cx = e.x(), cy = e.y(), cz = e.z();
        double r = e.radius();
        int al = (int) (245 * shatterFade() * clampOpacity(e.lineOpacity()));
        float[] edges = mesh.edges;
        for (int i = 0; i < edges.length; i += 6) {
            float y0 = (float) (cy + edges[i + 1] * r);
            float y1 = (float) (cy + edges[i + 4] * r);

            if (((y0 + y1) / 2.0) > vRevealY) continue;

            if (vAperture != null) {
                double mx = (edges[i] + edges[i + 3]) / 2.0;
                double my = (edges[i + 1] + edges[i + 4]) / 2.0;
                double mz = (edges[i + 2] + edges[i + 5]) / 2.0;
                double len = Math.sqrt(mx * mx + my * my + mz * mz);
                if (len > 1.0e-9 && inAperture(mx / len, my / len, mz / len)) continue;
            }
            buf.method_22918(m, (float) (cx + edges[i] * r), y0, (float) (cz + edges[i + 2] * r))
                    .method_1336(235, 245, 255, al);
            buf.method_22918(m, (float) (cx + edges[i + 3] * r), y1, (float) (cz + edges[i + 5] * r))
                    .method_1336(235, 245, 255, al);
        }
    }

    /**
     * Draws damage cracks on a sphere: ceil(damage × 26) seeds, each growing a branching crack
     * from a random direction. The seeds lie on a golden-angle spiral laid out for all 26, so
     * existing seeds keep their places as damage grows. Each seed's Random is seeded from the
     * barrier id and seed index, so the cracks are the same every frame. Example: integrity 0.4
     * gives damage 0.6, 16 seeds, depth 2 and a trunk length of 0.40 rad.
     */
    private static void buildCracks(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e, float frac) {
        int alpha = (int) (230 * shatterFade());
        if (alpha <= 0) return;
        double radius = e.radius() * shatterExpansion();
        class_243 center = liveCenter(e);
        int maxSeeds = 26;
        double damage = 1.0 - frac;
        int seeds = (int) Math.ceil(damage * maxSeeds);
        // seeds are spread over the sphere with a golden-angle spiral
        final double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int c = 0; c < seeds; c++) {
            Random rng = new Random(e.id() * 1301L + c * 7919L);
            double yy = 1.0 - (2.0 * (c + 0.5)) / maxSeeds;
            double phi = Math.acos(Math.max(-1.0, Math.min(1.0, yy)));
            double theta = golden * c;
            double dir = rng.nextDouble() * Math.PI * 2.0;
            // Seeds above the reveal line are skipped entirely; the crack vertices themselves are
            // not clipped.
            if (hidden(sphere(center.field_1352, center.field_1351, center.field_1350, radius, phi, theta)
                    .field_1351)) continue;
            int depth = 1 + (int) (damage * 2.0);
            double length = 0.28 + damage * 0.22;
            crackBranch(buf, m, center, radius, phi, theta, dir, length, depth, rng, alpha);
        }
    }

    /**
     * Box version of buildCracks. Seeds go round the six faces in turn (c mod 6), each starting
     * 15-85 % across its face and reaching 12-24 % of the face's shorter side. The same per-seed
     * Random seeding keeps the cracks stable between frames.
     */
    private static void buildCubeCracks(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e, float frac) {
        if (e.points() == null || e.points().length < 6) return;
        int alpha = (int) (230 * shatterFade());
        if (alpha <= 0) return;
        double[] p = e.points();
        double x0 = Math.min(p[0], p[3]), x1 = Math.max(p[0], p[3]);
        double y0 = Math.min(p[1], p[4]), y1 = Math.max(p[1], p[4]);
        double z0 = Math.min(p[2], p[5]), z1 = Math.max(p[2], p[5]);
        double w = x1 - x0, h = y1 - y0, d = z1 - z0;
        class_243 ux = new class_243(1, 0, 0), uy = new class_243(0, 1, 0), uz = new class_243(0, 0, 1);

        // Face tables by index: z0, z1, x0, x1, y1 top and y0 bottom, each with its minimum
        // corner, its two axes and their lengths.
        class_243[] corner = {new class_243(x0, y0, z0), new class_243(x0, y0, z1),
                new class_243(x0, y0, z0), new class_243(x1, y0, z0),
                new class_243(x0, y1, z0), new class_243(x0, y0, z0)};
        class_243[] uAxis = {ux, ux, uz, uz, ux, ux};
        class_243[] vAxis = {uy, uy, uy, uy, uz, uz};
        double[] uLen = {w, w, d, d, w, w};
        double[] vLen = {h, h, h, h, d, d};
        int maxSeeds = 24;
        double damage = 1.0 - frac;
        int seeds = (int) Math.ceil(damage * maxSeeds);
        for (int c = 0; c < seeds; c++) {
            Random rng = new Random(e.id() * 1301L + c * 7919L);
            int face = c % 6;
            double u = (0.15 + 0.7 * rng.nextDouble()) * uLen[face];
            double v = (0.15 + 0.7 * rng.nextDouble()) * vLen[face];
            double reach = Math.min(uLen[face], vLen[face]) * (0.12 + damage * 0.12);
            cubeCrackBranch(buf, m, corner[face], uAxis[face], uLen[face], vAxis[face], vLen[face],
                    u, v, rng.nextDouble() * Math.PI * 2.0, reach, 1 + (int) (damage * 2.0), rng, alpha);
        }
    }

    /**
     * Walks a crack across one face in 3 to 5 steps of length / segs, clamping the position into
     * the face and turning randomly by up to ±0.3 rad per step. While depth remains, each step
     * forks with probability 1/2, at 0.5-1.1 rad to either side, with 55 % of the length and alpha
     * 40 lower but not below 120. Segments go through segment, so reveal clipping applies.
     */
    private static void cubeCrackBranch(class_287 buf, Matrix4f m,
                                        class_243 corner, class_243 uAxis, double uLen,
                                        class_243 vAxis, double vLen,
                                        double u, double v, double dir,
                                        double length, int depth, Random rng, int alpha) {
        int segs = 3 + rng.nextInt(3);
        double step = length / segs;
        for (int s = 0; s < segs; s++) {
            double nu = Math.max(0, Math.min(uLen, u + Math.cos(dir) * step));
            double nv = Math.max(0, Math.min(vLen, v + Math.sin(dir) * step));
            dir += (rng.nextDouble() - 0.5) * 0.6;
            class_243 a = corner.method_1019(uAxis.method_1021(u)).method_1019(vAxis.method_1021(v));
            class_243 b = corner.method_1019(uAxis.method_1021(nu)).method_1019(vAxis.method_1021(nv));
            segment(buf, m, a, b, 255, 255, 255, alpha);
            if (depth > 0 && rng.nextDouble() < 0.5) {
                double fork = dir + (rng.nextBoolean() ? 1 : -1) * (0.5 + rng.nextDouble() * 0.6);
                cubeCrackBranch(buf, m, corner, uAxis, uLen, vAxis, vLen, nu, nv, fork,
                        length * 0.55, depth - 1, rng, Math.max(120, alpha - 40));
            }
            u = nu;
            v = nv;
        }
    }

    /**
     * Crack walk on the sphere in (phi, theta): each step moves length / segs radians, with the
     * theta step divided by sin(phi) (floored at 0.2) so steps keep a similar arc length near the
     * poles. Turning and forking work as in cubeCrackBranch. Vertices are written directly in
     * pairs, without reveal clipping.
     */
    private static void crackBranch(class_287 buf, Matrix4f m, class_243 center, double r,
                                    double phi, double theta, double dir, double length,
                                    int depth, Random rng, int alpha) {
        int segs = 3 + rng.nextInt(3);
        double step = length / segs;
        for (int s = 0; s < segs; s++) {
            double nphi = phi + Math.cos(dir) * step;
            double ntheta = theta + Math.sin(dir) * step / Math.max(0.2, Math.sin(phi));
            dir += (rng.nextDouble() - 0.5) * 0.6;
            class_243 a = sphere(center.field_1352, center.field_1351, center.field_1350, r, phi, theta);
            class_243 b = sphere(center.field_1352, center.field_1351, center.field_1350, r, nphi, ntheta);
            buf.method_22918(m, (float) a.field_1352, (float) a.field_1351, (float) a.field_1350)
                    .method_1336(255, 255, 255, alpha);
            buf.method_22918(m, (float) b.field_1352, (float) b.field_1351, (float) b.field_1350)
                    .method_1336(255, 255, 255, alpha);
            if (depth > 0 && rng.nextDouble() < 0.5) {
                double fork = dir + (rng.nextBoolean() ? 1 : -1) * (0.5 + rng.nextDouble() * 0.6);
                crackBranch(buf, m, center, r, nphi, ntheta, fork, length * 0.55, depth - 1,
                        rng, Math.max(120, alpha - 40));
            }
            phi = nphi;
            theta = ntheta;
        }
    }

    /**
     * Plain sphere shell on the shared grid. It computes per-point position, colour (facing plus
     * ripples) and doorway hole flag, then two triangles per cell through gridTri. Used for the
     * default shapes and inside other builders.
     */
    private static void buildDome(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                  class_243 cam, int color, double scale, boolean lod) {
        int stacks = lod ? LOD_STACKS : STACKS;
        int slices = lod ? LOD_SLICES : SLICES;
        float[] unit = lod ? UNIT_LOD : UNIT_FULL;
        float cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        double cx = e.x(), cy = e.y(), cz = e.z();
        double r = e.radius() * scale;
        int cols = slices + 1;
        int points = (stacks + 1) * cols;
        ensureGrid(points);
        boolean ripples = !vRipples.isEmpty();
        float baseAlpha = (float) (e.alpha() * shatterFade());
        int k = 0;
        for (int p = 0; p < points; p++) {
            double ux = unit[k++], uy = unit[k++], uz = unit[k++];
            double x = cx + ux * r, y = cy + uy * r, z = cz + uz * r;
            gx[p] = (float) x;
            gy[p] = (float) y;
            gz[p] = (float) z;
            double vx = x - cam.field_1352, vy = y - cam.field_1351, vz = z - cam.field_1350;
            double vlen = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // facing is the absolute cosine between the outward unit direction and the view ray: 0
            // edge-on, 1 face-on. Example: facing 0.2 gives 0.35 + 0.92 = 1.27 × base, so the
            // edges saturate first.
            double facing = vlen < 1.0e-6 ? 1.0 : Math.abs((ux * vx + uy * vy + uz * vz) / vlen);
            float alpha = (float) Math.min(1.0, baseAlpha * (0.35 + 1.15 * (1.0 - facing)));
            int rr = (int) cr, gg = (int) cg, bb = (int) cb;
            if (ripples) {
                double boost = rippleBoost(x, y, z);
                if (boost > 0) {
                    alpha = (float) Math.min(1.0, alpha + boost * 0.7);
                    rr = (int) Math.min(255, cr + (255 - cr) * boost);
                    gg = (int) Math.min(255, cg + (255 - cg) * boost);
                    bb = (int) Math.min(255, cb + (255 - cb) * boost);
                }
            }
            gcol[p] = ((int) (alpha * 255) << 24) | (rr << 16) | (gg << 8) | bb;
            // Hole flags are written for every point, so flags left by an earlier builder cannot
            // cut holes here.
            gHole[p] = inAperture(ux, uy, uz);
        }
        for (int i = 0; i < stacks; i++) {
            int row0 = i * cols, row1 = row0 + cols;
            for (int j = 0; j < slices; j++) {
                int a = row0 + j, b = row1 + j, c = row1 + j + 1, d = row0 + j + 1;
                gridTri(buf, m, a, b, c);
                gridTri(buf, m, a, c, d);
            }
        }
    }

    /**
     * Drops a grid triangle when its centroid height is above the reveal line or any of its points
     * is in the doorway hole; otherwise emits its three points.
     */
    private static void gridTri(class_287 buf, Matrix4f m, int a, int b, int c) {
        if (((gy[a] + gy[b] + gy[c]) / 3.0) > vRevealY) return;
        if (gHole[a] || gHole[b] || gHole[c]) return;
        gridVert(buf, m, a);
        gridVert(buf, m, b);
        gridVert(buf, m, c);
    }

    /**
     * Unpacks ARGB from gcol; the unsigned shift keeps alpha in 0..255.
     */
    private static void gridVert(class_287 buf, Matrix4f m, int p) {
        int col = gcol[p];
        buf.method_22918(m, gx[p], gy[p], gz[p])
                .method_1336((col >> 16) & 0xFF, (col >> 8) & 0xFF, col & 0xFF, col >>> 24);
    }

    /**
     * Draws shape 1 as a triangular pyramid. The base corners come from points[0..8], flattened to
     * their lowest y and scaled by scale about (x, minY, z), with the apex height × scale above.
     * It draws three sides plus the base, shaded using the direction from a point halfway up.
     */
    private static void buildPyramid(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                     class_243 cam, int color, double scale) {
        if (e.points() == null) return;
        float cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        double[] p = e.points();
        double minY = Math.min(p[1], Math.min(p[4], p[7]));
        class_243 centroid = new class_243(e.x(), minY, e.z());
        class_243[] base = new class_243[3];
        for (int i = 0; i < 3; i++) {
            class_243 corner = new class_243(p[i * 3], minY, p[i * 3 + 2]);
            base[i] = centroid.method_1019(corner.method_1020(centroid).method_1021(scale));
        }
        class_243 apex = new class_243(e.x(), minY + e.height() * scale, e.z());
        class_243 center = new class_243(e.x(), minY + e.height() / 2.0, e.z());
        for (int i = 0; i < 3; i++) {
            tri(buf, m, e, cam, cr, cg, cb, base[i], base[(i + 1) % 3], apex, center);
        }
        tri(buf, m, e, cam, cr, cg, cb, base[0], base[1], base[2], center);
    }

    /**
     * Converts spherical to world coordinates: phi measured down from +Y, theta around from +X
     * toward +Z.
     */
    private static class_243 sphere(double cx, double cy, double cz, double r, double phi, double theta) {
        return new class_243(
                cx + r * Math.sin(phi) * Math.cos(theta),
                cy + r * Math.cos(phi),
                cz + r * Math.sin(phi) * Math.sin(theta));
    }

    /**
     * Two triangles, a-b-c and a-c-d, each shaded with the direction from center to the vertex as
     * its normal.
     */
    private static void quad(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                             class_243 cam, float cr, float cg, float cb,
                             class_243 a, class_243 b, class_243 c, class_243 d, class_243 center) {
        tri(buf, m, e, cam, cr, cg, cb, a, b, c, center);
        tri(buf, m, e, cam, cr, cg, cb, a, c, d, center);
    }

    /**
     * Skips the triangle when its centroid is above the reveal line.
     */
    private static void tri(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                            class_243 cam, float cr, float cg, float cb,
                            class_243 a, class_243 b, class_243 c, class_243 center) {
        if (hidden((a.field_1351 + b.field_1351 + c.field_1351) / 3.0)) return;
        vertex(buf, m, e, cam, cr, cg, cb, a, center);
        vertex(buf, m, e, cam, cr, cg, cb, b, center);
        vertex(buf, m, e, cam, cr, cg, cb, c, center);
    }

    /**
     * Vertex shading for panels and pyramids: alpha from the fresnel term (35 % face-on to 150 %
     * edge-on, capped), then ripple brightening. With no ripple the colour stays as given.
     */
    private static void vertex(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                               class_243 cam, float cr, float cg, float cb,
                               class_243 pos, class_243 center) {
        class_243 normal = pos.method_1020(center).method_1029();
        class_243 view = pos.method_1020(cam).method_1029();
        double facing = Math.abs(normal.method_1026(view));
        double fresnel = 1.0 - facing;
        float alpha = (float) Math.min(1.0, e.alpha() * shatterFade() * (0.35 + 1.15 * fresnel));
        double boost = rippleBoost(pos.field_1352, pos.field_1351, pos.field_1350);
        if (boost > 0) {
            alpha = (float) Math.min(1.0, alpha + boost * 0.7);
        }
        int rr = (int) Math.min(255, cr + (255 - cr) * boost);
        int gg = (int) Math.min(255, cg + (255 - cg) * boost);
        int bb = (int) Math.min(255, cb + (255 - cb) * boost);
        int a255 = (int) (alpha * 255);
        buf.method_22918(m, (float) pos.field_1352, (float) pos.field_1351, (float) pos.field_1350)
                .method_1336(rr, gg, bb, a255);
    }

    /**
     * Drawing centre that follows what the barrier is attached to. A travelling shape 11 moves
     * linearly from points[1..3] by points[4..6] per tick since the tick in points[7]. Other
     * shape-11 and shape-15 barriers use method_30950(vPartial) of the entity in slot 0, raised by
     * half of method_17682(). Shape 9 uses its entity's method_30950, and shape 8 hangs points[4]
     * blocks ahead of its entity. Otherwise, or when the entity is missing, the stored centre is
     * used.
     */
    private static class_243 liveCenter(BarrierSyncPayload.Entry e) {
        if (e.points() == null) return new class_243(e.x(), e.y(), e.z());
        if (e.shape() == 11 && e.points().length >= 8) {
            // Example: start x 10, velocity 0.5 per tick and 4 elapsed ticks give x 12; time
            // before points[7] counts as 0.
            double elapsed = Math.max(0.0, vTime - e.points()[7]);
            return new class_243(
                    e.points()[1] + e.points()[4] * elapsed,
                    e.points()[2] + e.points()[5] * elapsed,
                    e.points()[3] + e.points()[6] * elapsed);
        }
        if (e.shape() == 11) {
            class_1297 worn = casterOf(e, 0);
            if (worn == null) return new class_243(e.x(), e.y(), e.z());
            return worn.method_30950(vPartial)
                    .method_1031(0, worn.method_17682() / 2.0f, 0);
        }
        if (e.shape() == 15) {
            class_1297 worn = casterOf(e, 0);
            if (worn == null) return new class_243(e.x(), e.y(), e.z());
            return worn.method_30950(vPartial)
                    .method_1031(0, worn.method_17682() / 2.0f, 0);
        }
        if (e.shape() == 9) {
            class_1297 caster = casterOf(e, 0);
            if (caster == null) return new class_243(e.x(), e.y(), e.z());
            return caster.method_30950(vPartial);
        }
        if (e.shape() == 8 && e.points().length >= 5) {
            class_1297 caster = casterOf(e, 3);
            if (caster == null) return new class_243(e.x(), e.y(), e.z());

            // the shield hangs in front of the caster's eyes along the look direction
            return caster.method_5836(vPartial)
                    .method_1019(caster.method_5828(vPartial).method_1021(e.points()[4]));
        }
        return new class_243(e.x(), e.y(), e.z());
    }

    /**
     * Axis for shape 8: the entity's method_5828 vector when slot 3 resolves, otherwise
     * points[0..2] normalised, or +Z when that is zero.
     */
    private static class_243 rhoAiasAxis(BarrierSyncPayload.Entry e) {
        double[] p = e.points();
        class_1297 caster = casterOf(e, 3);
        if (caster != null) return caster.method_5828(vPartial);
        class_243 packed = new class_243(p[0], p[1], p[2]);
        return packed.method_1027() < 1.0e-9 ? new class_243(0, 0, 1) : packed.method_1029();
    }

    /**
     * Entity whose id is stored as a double at points[slot], resolved through mc.field_1687.
     * Returns null without a level, when points is too short, or when the id is negative.
     */
    @Nullable
    private static class_1297 casterOf(BarrierSyncPayload.Entry e, int slot) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || e.points() == null
                || e.points().length <= slot) return null;
        int id = (int) e.points()[slot];
        return id < 0 ? null : mc.field_1687.method_8469(id);
    }

    /**
     * Shatter progress 0..1 over a synced or configured number of ticks (at least 1); -1 when no
     * shatter tick is set.
     */
    private static double shatterProgress(BarrierSyncPayload.Entry e, double gameTime) {
        if (e.shatterTick() <= 0) return -1;
        double synced = ClientGuideConfig.get().v("shatterAnimTicks");
        int anim = Math.max(1, synced > 0 ? (int) synced
                : BarriersConfig.get().shatterAnimTicks);
        return Math.max(0.0, Math.min(1.0, (gameTime - e.shatterTick()) / anim));
    }

    /**
     * Shells grow up to 22 % larger as they shatter.
     */
    private static double shatterExpansion() {
        if (vShatter < 0) return 1.0;
        return 1.0 + 0.22 * vShatter;
    }

    /**
     * Opacity falls as (1 - progress)²; halfway through it is 0.25.
     */
    private static double shatterFade() {
        if (vShatter < 0) return 1.0;
        double remaining = 1.0 - vShatter;
        return remaining * remaining;
    }

    /**
     * Clamps line opacity into [0, 1].
     */
    private static float clampOpacity(float op) {
        return Math.max(0f, Math.min(1f, op));
    }

    /**
     * Height of the reveal line for this frame. A dispel sweeps it from top to bottom over
     * dispelTicks, and forming sweeps it from bottom to top over formTicks. Shattering and
     * finished forming return MAX_VALUE, meaning no clipping. The bounds are the box's y range for
     * shape 20, the pyramid's base and height for shape 1, and centre ± radius otherwise. Example:
     * bottom 60, top 70, 20 form ticks and age 5 give 62.5.
     */
    private static double revealY(BarrierSyncPayload.Entry e, double gameTime) {
        if (isRebuiltEachFrame(e) && e.dispelTick() <= 0) return Double.MAX_VALUE;

        boolean box = e.shape() == 20
                && e.points() != null && e.points().length >= 6;
        double centerY = liveCenter(e).field_1351;
        double bottom = box ? Math.min(e.points()[1], e.points()[4])
                : (e.shape() == 1 ? triMinY(e) : centerY - e.radius());
        double top = box ? Math.max(e.points()[1], e.points()[4])
                : (e.shape() == 1 ? bottom + e.height() : centerY + e.radius());
        double span = top - bottom;

        // Shatter overrides dispel, so a shattered barrier is never clipped.
        if (e.shatterTick() > 0) return Double.MAX_VALUE;
        // dispelling sweeps top-down, forming sweeps bottom-up
        if (e.dispelTick() > 0) {
            double p = Math.max(0, Math.min(1, (gameTime - e.dispelTick()) / dispelTicks()));
            return top - p * span;
        }

        double age = gameTime - e.createdTick();
        int form = formTicks();
        // A negative age within the window (frame time slightly before creation) gives p = 0, so
        // the barrier is fully hidden rather than fully shown.
        if (age < form && age > -form) {
            double p = Math.max(0, Math.min(1, age / form));
            return bottom + p * span;
        }
        return Double.MAX_VALUE;
    }

    /**
     * Lowest y of the pyramid's three base corners, or the stored y without points.
     */
    private static double triMinY(BarrierSyncPayload.Entry e) {
        if (e.points() == null) return e.y();
        return Math.min(e.points()[1], Math.min(e.points()[4], e.points()[7]));
    }

    private static boolean hidden(double y) {
        return y > vRevealY;
    }

    /**
     * Moves a point down onto the reveal line when it is above it, keeping x and z.
     */
    private static class_243 belowReveal(class_243 at) {
        return at.field_1351 > vRevealY ? new class_243(at.field_1352, vRevealY, at.field_1350) : at;
    }

    /**
     * Point at angle a on a circle of radius r spanned by unit vectors u and w.
     */
    private static class_243 circlePoint(double cx, double cy, double cz, double r,
                                         class_243 u, class_243 w, double a) {
        return new class_243(
                cx + r * (u.field_1352 * Math.cos(a) + w.field_1352 * Math.sin(a)),
                cy + r * (u.field_1351 * Math.cos(a) + w.field_1351 * Math.sin(a)),
                cz + r * (u.field_1350 * Math.cos(a) + w.field_1350 * Math.sin(a)));
    }

    /**
     * Line grid for shapes 5 and 6 on the panel rectangle, hexagons when hex is set. A panel with
     * either side under 0.01 draws nothing.
     */
    private static void buildPanelGrid(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                       boolean hex) {
        if (e.points() == null || e.points().length < 6) return;
        class_243[] c = panelCorners(e);
        class_243 uEdge = c[1].method_1020(c[0]);
        class_243 vEdge = c[3].method_1020(c[0]);
        double uLen = uEdge.method_1033(), vLen = vEdge.method_1033();
        if (uLen < 0.01 || vLen < 0.01) return;
        drawFaceGrid(buf, m, e, hex, c[0], uEdge.method_1021(1 / uLen), uLen, vEdge.method_1021(1 / vLen), vLen);
    }

    /**
     * Grids one rectangle. Hex mode tiles flat-topped hexagons of side max(1, shorter side / 6),
     * with columns 1.5 sides apart, rows √3 sides apart and odd columns shifted half a row. A
     * vertex more than 0.5 outside the rectangle breaks the outline there. Square mode draws lines
     * every max(2, shorter side / 5) blocks, with the last line clamped to the far edge. Example:
     * a 12 × 6 panel gets hexagon side 1 or square step 2.
     */
    private static void drawFaceGrid(class_287 buf, Matrix4f m, BarrierSyncPayload.Entry e,
                                     boolean hex, class_243 origin, class_243 uAxis, double uLen,
                                     class_243 vAxis, double vLen) {
        int al = (int) (245 * shatterFade() * clampOpacity(e.lineOpacity()));
        int cr = 235, cg = 245, cb = 255;
        if (hex) {
            // honeycomb of flat-topped hexagons
            double s = Math.max(1.0, Math.min(uLen, vLen) / 6.0);
            double h = Math.sqrt(3.0) * s;
            for (int col = 0; col * 1.5 * s <= uLen; col++) {
                double cu = col * 1.5 * s;
                for (double cv = (col % 2) * h / 2.0; cv <= vLen; cv += h) {
                    origin.method_1019(uAxis.method_1021(cu)).method_1019(vAxis.method_1021(cv));

                    class_243 prev = null;
                    for (int i = 0; i <= 6; i++) {
                        double a = Math.PI / 3.0 * i;
                        double pu = cu + Math.cos(a) * s;
                        double pv = cv + Math.sin(a) * s;
                        if (pu < -0.5 || pu > uLen + 0.5 || pv < -0.5 || pv > vLen + 0.5) {
                            prev = null;
                            continue;
                        }
                        class_243 v = origin.method_1019(uAxis.method_1021(pu)).method_1019(vAxis.method_1021(pv));
                        if (prev != null) segment(buf, m, prev, v, cr, cg, cb, al);
                        prev = v;
                    }
                }
            }
        } else {
            // plain square grid
            double step = Math.max(2.0, Math.min(uLen, vLen) / 5.0);
            for (double u = 0; u <= uLen + 0.01; u += step) {
                segment(buf, m, origin.method_1019(uAxis.method_1021(Math.min(u, uLen))),
                        origin.method_1019(uAxis.method_1021(Math.min(u, uLen))).method_1019(vAxis.method_1021(vLen)),
                        cr, cg, cb, al);
            }
            for (double v = 0; v <= vLen + 0.01; v += step) {
                segment(buf, m, origin.method_1019(vAxis.method_1021(Math.min(v, vLen))),
                        origin.method_1019(vAxis.method_1021(Math.min(v, vLen))).method_1019(uAxis.method_1021(uLen)),
                        cr, cg, cb, al);
            }
        }
    }

    /**
     * Frustum test on an axis-aligned box around the centre, padded by 2 blocks, with the vertical
     * half-size also grown by height. Without a frustum, everything passes.
     */
    private static boolean inFrustum(@Nullable class_4604 frustum,
                                     BarrierSyncPayload.Entry e, class_243 center) {
        if (frustum == null) return true;
        double r = e.radius() + 2.0;
        double v = r + Math.max(0.0, e.height());
        return frustum.method_23093(new class_238(center.field_1352 - r, center.field_1351 - v,
                center.field_1350 - r, center.field_1352 + r, center.field_1351 + v, center.field_1350 + r));
    }

    /**
     * Brightness boost at a world point from hit ripples. Each live ripple is a sphere front
     * expanding from its hit point at its speed; points within RIPPLE_WIDTH of the front gain a
     * linear ring weight times the remaining-life fade. The sum is capped at 1 and scaled by
     * vRippleScale. Example: speed 10, 0.5 s elapsed of 2 s, point 6 blocks away: front 5, ring
     * 0.6, fade 0.75, boost 0.45.
     */
    private static double rippleBoost(double x, double y, double z) {
        if (vRipples.isEmpty()) return 0.0;
        double boost = 0.0;
        for (ClientBarrierCache.Ripple r : vRipples) {
            double elapsed = (vNow - r.startMillis()) / 1000.0;
            if (elapsed < 0 || elapsed > r.durationSeconds()) continue;
            // an expanding ring around the hit point, fading over its lifetime
            double front = elapsed * r.speed();
            double dx = x - r.x(), dy = y - r.y(), dz = z - r.z();
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double diff = Math.abs(dist - front);
            if (diff < RIPPLE_WIDTH) {
                double ring = 1.0 - diff / RIPPLE_WIDTH;
                double fade = 1.0 - elapsed / r.durationSeconds();
                boost += ring * fade;
            }
        }
        return Math.min(1.0, boost) * vRippleScale;
    }

}
