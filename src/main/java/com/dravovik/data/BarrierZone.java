package com.dravovik.data;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;

/**
 * A named no-barrier zone: a block box between two corners in one dimension. Both corner blocks
 * are inside it, so the box spans from the min corner to the max corner plus one on each axis.
 */
public final class BarrierZone {
    public final String name;
    public final String dimension;
    // inclusive block bounds, always min <= max
    public final int minX, minY, minZ;
    public final int maxX, maxY, maxZ;

    private BarrierZone(String name, String dimension, int x1, int y1, int z1, int x2, int y2, int z2) {
        this.name = name;
        this.dimension = dimension;
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    /** The corners may be given in any order. */
    public static BarrierZone of(String name, String dimension, class_2338 from, class_2338 to) {
        return new BarrierZone(name, dimension,
                from.method_10263(), from.method_10264(), from.method_10260(),
                to.method_10263(), to.method_10264(), to.method_10260());
    }

    public class_2487 save() {
        class_2487 tag = new class_2487();
        tag.method_10582("name", name);
        tag.method_10582("dimension", dimension);
        tag.method_10569("minX", minX);
        tag.method_10569("minY", minY);
        tag.method_10569("minZ", minZ);
        tag.method_10569("maxX", maxX);
        tag.method_10569("maxY", maxY);
        tag.method_10569("maxZ", maxZ);
        return tag;
    }

    public static BarrierZone load(class_2487 tag) {
        return new BarrierZone(tag.method_10558("name"), tag.method_10558("dimension"),
                tag.method_10550("minX"), tag.method_10550("minY"), tag.method_10550("minZ"),
                tag.method_10550("maxX"), tag.method_10550("maxY"), tag.method_10550("maxZ"));
    }

    /** True when the point lies in one of the zone's blocks. */
    public boolean contains(class_243 p) {
        return p.field_1352 >= minX && p.field_1352 < maxX + 1
                && p.field_1351 >= minY && p.field_1351 < maxY + 1
                && p.field_1350 >= minZ && p.field_1350 < maxZ + 1;
    }

    /** True when a sphere touches the box: the box's nearest point to the centre is within radius. */
    public boolean overlapsSphere(class_243 centre, double radius) {
        double dx = centre.field_1352 - clamp(centre.field_1352, minX, maxX + 1);
        double dy = centre.field_1351 - clamp(centre.field_1351, minY, maxY + 1);
        double dz = centre.field_1350 - clamp(centre.field_1350, minZ, maxZ + 1);
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Width x height x depth in blocks, for example "33x385x33". */
    public String sizeText() {
        return (maxX - minX + 1) + "x" + (maxY - minY + 1) + "x" + (maxZ - minZ + 1);
    }

    public String cornersText() {
        return "(" + minX + ", " + minY + ", " + minZ + ") -> (" + maxX + ", " + maxY + ", " + maxZ + ")";
    }
}
