package com.dravovik.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_243;

/**
 * Goldberg-polyhedron tessellator, built by repeated subdivision of the icosahedron and taking the
 * dual: one cell per vertex, so the 12 original vertices become pentagons and every other cell is
 * a hexagon.
 */
public final class GoldbergSphere {

    private GoldbergSphere() {}

    /**
     * Guarded by the synchronized faces(). The cached lists are handed out directly, so callers
     * mutating them would alter every later result.
     */
    private static final Map<Integer, List<class_243[]>> CACHE = new HashMap<>();

    /**
     * Faces as counter-clockwise corner rings (seen from outside), unit length on the corners.
     * The level is clamped to 1–4; each level quadruples the cells. Results are cached per level.
     */
    public static synchronized List<class_243[]> faces(int level) {
        // At level L the sphere has 10·4^L + 2 cells. For example, level 2 gives 162 cells: 12
        // pentagons and 150 hexagons.
        return CACHE.computeIfAbsent(Math.max(1, Math.min(4, level)), GoldbergSphere::build);
    }

    private static List<class_243[]> build(int level) {
        List<class_243> verts = new ArrayList<>(icoVertices());
        List<int[]> tris = new ArrayList<>(icoFaces());

        for (int s = 0; s < level; s++) {
            Map<Long, Integer> mids = new HashMap<>();
            List<int[]> next = new ArrayList<>(tris.size() * 4);
            for (int[] t : tris) {
                int a = t[0], b = t[1], c = t[2];
                // Shared edges go through the cache, so both neighbouring triangles reuse one
                // midpoint vertex.
                int ab = midpoint(a, b, verts, mids);
                int bc = midpoint(b, c, verts, mids);
                int ca = midpoint(c, a, verts, mids);
                // Each child keeps the parent's winding, so all triangles stay consistently
                // oriented.
                next.add(new int[] {a, ab, ca});
                next.add(new int[] {b, bc, ab});
                next.add(new int[] {c, ca, bc});
                next.add(new int[] {ab, bc, ca});
            }
            tris = next;
        }

        // Dual cells: one ring per vertex, corners = centroids of the faces meeting there, sorted
        // by angle in the tangent plane so the ring has geometric adjacency.
        Map<Integer, List<class_243>> incident = new HashMap<>();
        for (int[] t : tris) {
            class_243 centroid = verts.get(t[0]).method_1019(verts.get(t[1])).method_1019(verts.get(t[2]))
                    .method_1021(1.0 / 3.0).method_1029();
            for (int vi : t) incident.computeIfAbsent(vi, k -> new ArrayList<>()).add(centroid);
        }

        List<class_243[]> faces = new ArrayList<>();
        for (Map.Entry<Integer, List<class_243>> e : incident.entrySet()) {
            class_243 n = verts.get(e.getKey()); // unit vector = outward normal
            // Switches the helper axis when the normal is nearly vertical, so the cross product
            // does not collapse to near zero.
            class_243 u = (Math.abs(n.field_1351) < 0.99 ? n.method_1036(new class_243(0, 1, 0))
                    : n.method_1036(new class_243(1, 0, 0))).method_1029();
            class_243 w = n.method_1036(u).method_1029();
            List<class_243> pts = e.getValue();
            pts.sort(Comparator.comparingDouble((class_243 p) ->
                    Math.atan2(p.method_1026(w), p.method_1026(u))));
            // Guards against degenerate rings; every vertex of a closed subdivided mesh has at
            // least five faces.
            if (pts.size() >= 3) faces.add(pts.toArray(new class_243[0]));
        }
        return faces;
    }

    private static int midpoint(int a, int b, List<class_243> verts, Map<Long, Integer> cache) {
        // The key does not depend on edge direction, so (a, b) and (b, a) share one midpoint.
        long key = a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
        Integer idx = cache.get(key);
        if (idx != null) return idx;
        class_243 mid = verts.get(a).method_1019(verts.get(b)).method_1021(0.5).method_1029();
        int i = verts.size();
        verts.add(mid);
        cache.put(key, i);
        return i;
    }

    private static List<class_243> icoVertices() {
        // The golden ratio gives the canonical icosahedron corners before normalising.
        double t = (1.0 + Math.sqrt(5.0)) / 2.0;
        double[][] v = {{-1,t,0},{1,t,0},{-1,-t,0},{1,-t,0},
                {0,-1,t},{0,1,t},{0,-1,-t},{0,1,-t},
                {t,0,-1},{t,0,1},{-t,0,-1},{-t,0,1}};
        List<class_243> out = new ArrayList<>(12);
        for (double[] p : v) out.add(new class_243(p[0], p[1], p[2]).method_1029());
        return out;
    }

    private static List<int[]> icoFaces() {
        int[][] f = {
                {0,11,5},{0,5,1},{0,1,7},{0,7,10},{0,10,11},
                {1,5,9},{5,11,4},{11,10,2},{10,7,6},{7,1,8},
                {3,9,4},{3,4,2},{3,2,6},{3,6,8},{3,8,9},
                {4,9,5},{2,4,11},{6,2,10},{8,6,7},{9,8,1}};
        List<int[]> out = new ArrayList<>(20);
        for (int[] tri : f) out.add(tri);
        return out;
    }

    /** Subdivision level for a barrier of this radius: larger barriers get finer cells. */
    public static int levelForRadius(double radius) {
        // Returns only levels 2–4, so level 1 is reached only through a direct faces() call.
        if (radius >= 40.0) return 4;
        if (radius >= 20.0) return 3;
        return 2;
    }
}
