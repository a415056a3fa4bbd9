/*
 * Holds one barrier's full record as public mutable fields: center, shape and its points,
 * integrity and layers, ownership and permissions, anchor binding and timing ticks. The shape
 * string, and for some shapes the size of points, selects how contains tests a position and what
 * shapeName reports. Shapes without their own test fall through to a sphere of radius around x, y,
 * z. An aperture cone, set by openAperture and checked by inAperture, lives only in transient
 * fields. save and load convert the other fields to and from a compound tag, and load fills
 * defaults for keys a tag may lack.
 */
package com.dravovik.data;

import com.google.gson.Gson;
import com.dravovik.config.BarriersConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;

import org.jetbrains.annotations.Nullable;

public class Barrier {
    public int id;
    public String type;
    public String dimension;
    public double x, y, z;
    public double radius;
    // shape key; the is* predicates below read it together with `points`
    public String shape = "sphere";
    /**
     * These shapes have no branch of their own in contains, so those barriers are tested as
     * spheres.
     */
    public boolean isStriped() { return "striped".equals(shape); }
    public boolean isChained() { return "chained".equals(shape); }
    public boolean isRunic() { return "runic".equals(shape); }
    public boolean isTanyaShell() { return "tanya".equals(shape); }
    public boolean isLeonShell() { return "leon".equals(shape); }
    public boolean isBlackHole() { return "black_hole".equals(shape); }
    /**
     * Meaning depends on shape: three base corners for a triangle, two opposite corners for a cube
     * or panel, and the surface axis in points[0] for rho aias and defensive wall.
     */
    public List<class_243> points = new ArrayList<>();
    public double height;
    /**
     * Scale for integrityFraction; zero or below makes the fraction read as full.
     */
    public double maxIntegrity;
    public double integrity;
    // layered shells
    public double baseLayerIntegrity;   // falls back to maxIntegrity when missing from the saved tag
    /**
     * load clamps both counts to at least 1, and a tag without layersRemaining starts with all
     * layers.
     */
    public int layerCount = 1;
    public int layersRemaining = 1;
    // permission / upkeep state
    public UUID owner;
    public String ownerName = "";
    public double ownerEp = 0.0;
    public UUID coOwner;                         // one co-owner slot
    public String coOwnerName = "";
    /**
     * Saved as UUID strings; isOwner does not consult this list.
     */
    public List<UUID> allowed = new ArrayList<>();

    public boolean isOwner(@Nullable UUID uuid) {
        // A null caller never matches, even when the owner or co-owner slot is empty.
        return uuid != null && (uuid.equals(owner) || uuid.equals(coOwner));
    }
    public double upkeepMultiplier = 1.0;
    public boolean nested = false;
    public List<String> buffSkills = new ArrayList<>();
    public List<String> uniqueModifiers = new ArrayList<>();
    public long createdTick = 0L;
    public long dispelTick = 0L;
    public long shatterTick = 0L;
    /**
     * Transient fields here and below are skipped by save and start at their defaults after load.
     */
    public transient boolean ephemeral = false;
    // barriers bound to an anchor block
    public boolean anchored = false;
    /**
     * Written to the tag only while anchored; load reads it regardless and gets 0 when it is
     * absent.
     */
    public long anchorPos = 0L;                  // packed position of the anchor block
    public UUID anchorUuid;
    public BarriersConfig.BarrierType customType;
    public transient long lastDamageMillis = 0L; // last time this barrier took damage (wall-clock ms)

    public boolean hasAperture(long gameTime) {
        // The expiry tick is exclusive: opened at tick 100 for 20 ticks, the aperture is open for
        // game times 100 through 119.
        return apertureDir != null && gameTime < apertureExpires;
    }

    /** True when the direction from the center to `point` lies inside the open aperture cone. */
    public boolean inAperture(class_243 point, long gameTime) {
        if (!hasAperture(gameTime)) return false;
        // A point at the center has no direction and is never inside the cone.
        class_243 toward = point.method_1020(center());
        if (toward.method_1027() < 1.0e-9) return false;
        // Both vectors are unit length, so the dot product is the cosine of the angle between
        // them; a point is inside when that cosine is at least apertureCos, meaning its angle is
        // no wider.
        return toward.method_1029().method_1026(apertureDir) >= apertureCos;
    }

    /** Opens an aperture cone toward `direction` for `durationTicks`. The cone's half-angle derives
     *  from the requested opening width at this barrier's radius, capped at 30°. */
    public void openAperture(class_243 direction, double openingWidthBlocks, long gameTime, long durationTicks) {
        // A zero direction leaves any current aperture unchanged.
        if (direction.method_1027() < 1.0e-9) return;
        // Half the width, but at least 0.5 blocks, so widths under 1 act as width 1.
        double half = Math.max(0.5, openingWidthBlocks / 2.0);
        // The sine is half-width over radius, with radius floored at 1, and is capped at 0.5,
        // which is sin 30°. Example: width 4 at radius 10 gives 0.2, about 11.5° each side; width
        // 30 at radius 10 hits the cap.
        double sinHalf = Math.min(0.5, half / Math.max(1.0, radius));
        apertureDir = direction.method_1029();
        // Stored as a cosine so inAperture needs only one dot product.
        apertureCos = Math.cos(Math.asin(sinHalf));
        apertureOpened = gameTime;
        apertureExpires = gameTime + durationTicks;
    }

    public transient class_243 apertureDir;
    /**
     * A cosine of 1 admits only the exact direction; it is read only after hasAperture has
     * confirmed that apertureDir is set.
     */
    public transient double apertureCos = 1.0;
    public transient long apertureOpened = 0L, apertureExpires = 0L;

    public int nuclearCharge = 0;
    public long nuclearChargeTick = 0L;

    // x/y/z is the barrier's center
    public class_243 center() { return new class_243(x, y, z); }
    /**
     * A triangle, panel or cube with the wrong number of points fails its predicate, so contains
     * tests it as a sphere, while shapeName still reports the raw shape string.
     */
    public boolean isTriangle() { return "triangle".equals(shape) && points.size() == 3; }
    public boolean isHexagon() { return "hexagon".equals(shape); }
    public boolean isPanel() { return "panel".equals(shape) && points.size() == 2; }
    /** Rho Aias: a shield surface whose axis is stored in points[0]. */
    public boolean isRhoAias() { return "rho_aias".equals(shape) && !points.isEmpty(); }
    /** Barrier walk: a flat disc; footprint is |y − disc| ≤ 0.35 and horizontal distance ≤ radius. */
    public boolean isBarrierFloat() { return "barrier_float".equals(shape); }
    public boolean isWorn() { return "worn_hex".equals(shape); }
    public boolean isContainmentRings() { return "containment_rings".equals(shape); }
    public boolean isBlackCasing() { return "black_casing".equals(shape); }
    /** Axis-aligned box between two opposite corners. */
    public boolean isCube() { return "cube".equals(shape) && points.size() == 2; }
    /**
     * Rho aias and defensive wall share one surface test in contains, both using points[0] as the
     * axis.
     */
    public boolean isShieldSurface() { return isRhoAias() || isDefensiveWall(); }
    public boolean isSpellWall() {
        return isShieldSurface() || isContainmentRings() || isWorn() || isBlackCasing() || isBarrierFloat();
    }
    /** Radius of the sphere with the cube's volume; the plain radius for every other shape. */
    public double balanceRadius() {
        // Example: a cube from (0,0,0) to (2,2,2) has volume 8, giving cbrt(24 / 4π) ≈ 1.24.
        if (!isCube()) return radius;
        class_243 a = points.get(0), b = points.get(1);
        double volume = Math.abs(b.field_1352 - a.field_1352) * Math.abs(b.field_1351 - a.field_1351)
                * Math.abs(b.field_1350 - a.field_1350);
        return Math.cbrt((3.0 * volume) / (4.0 * Math.PI));
    }
    public boolean isDefensiveWall() { return "defensive_wall".equals(shape) && !points.isEmpty(); }

    /** Orthonormal in-plane basis of a wall face. */
    public static class_243[] faceBasis(class_243 normal) {
        // A near-zero normal falls back to +z.
        class_243 n = normal.method_1027() < 1.0e-9 ? new class_243(0, 0, 1) : normal.method_1029();
        // Crossing with up gives a horizontal direction in the face; for a vertical normal that
        // cross is near zero, so the x axis is used instead.
        class_243 along = n.method_1036(new class_243(0, 1, 0));
        if (along.method_1027() < 1.0e-6) along = n.method_1036(new class_243(1, 0, 0));
        along = along.method_1029();
        // The second vector, along × n, is perpendicular to both, so the pair spans the face with
        // unit vectors.
        return new class_243[] { along, along.method_1036(n).method_1029() };
    }
    public class_243 wallNormal() { return points.isEmpty() ? new class_243(0, 0, 1) : points.get(0); }
    /** Rho Aias axis, stored in points[0]. */
    public class_243 rhoAiasAxis() { return points.isEmpty() ? new class_243(0, 0, 1) : points.get(0); }
    /** Along-axis squash factor stored in `height`; 1 when unset. */
    public double rhoAiasFlatness() { return height > 0.01 ? height : 1.0; }
    /** Divides the along-axis component by the flatness. */
    public class_243 rhoAiasWarp(class_243 p) {
        // Example with flatness 0.5: a point 5 along the axis maps to 10 while its sideways part
        // is kept, which squashes the surface along the axis.
        class_243 n = rhoAiasAxis();
        double d = p.method_1026(n);
        return p.method_1020(n.method_1021(d)).method_1019(n.method_1021(d / rhoAiasFlatness()));
    }
    /** Inverse of {@link #rhoAiasWarp}. */
    public class_243 rhoAiasUnwarp(class_243 p) {
        class_243 n = rhoAiasAxis();
        double d = p.method_1026(n);
        // Multiplying by the flatness undoes the division in rhoAiasWarp for the same axis.
        return p.method_1020(n.method_1021(d)).method_1019(n.method_1021(d * rhoAiasFlatness()));
    }
    /** Axis index (0=x,1=y,2=z) of the smallest span between the 2 panel clicks = the panel's face normal. */
    public int panelNormalAxis() {
        class_243 a = points.get(0), b = points.get(1);
        double dx = Math.abs(a.field_1352 - b.field_1352), dy = Math.abs(a.field_1351 - b.field_1351),
                dz = Math.abs(a.field_1350 - b.field_1350);
        // Ties go to x, then y. Example: clicks (0,0,0) and (0,4,6) give dx = 0, so the panel
        // faces x.
        return dx <= dy && dx <= dz ? 0 : dy <= dx && dy <= dz ? 1 : 2;
    }

    /**
     * Whether `pos` lies inside this barrier's shape.
     */
    public boolean contains(class_243 pos) {
        // The first matching branch decides. Containment rings never contain anything, and every
        // shape without its own branch ends at the sphere test.
        if (isContainmentRings()) return false;
        if (isBarrierFloat()) {
            // The disc is a slab reaching 0.35 above and below y, cut to a horizontal circle of
            // radius.
            if (Math.abs(pos.field_1351 - y) > WALK_HALF_THICKNESS) return false;
            double dx = pos.field_1352 - x, dz = pos.field_1350 - z;
            return dx * dx + dz * dz <= radius * radius;
        }
        if (isCube()) {
            class_243 a = points.get(0), b = points.get(1);
            // Inclusive on all faces; min and max let the two corners come in either order.
            return pos.field_1352 >= Math.min(a.field_1352, b.field_1352) && pos.field_1352 <= Math.max(a.field_1352, b.field_1352)
                    && pos.field_1351 >= Math.min(a.field_1351, b.field_1351) && pos.field_1351 <= Math.max(a.field_1351, b.field_1351)
                    && pos.field_1350 >= Math.min(a.field_1350, b.field_1350) && pos.field_1350 <= Math.max(a.field_1350, b.field_1350);
        }
        if (isShieldSurface()) {
            class_243 relative = pos.method_1023(x, y, z);
            // Points behind the center along the axis are outside, so only the forward half forms
            // the surface.
            if (relative.method_1026(rhoAiasAxis()) < 0.0) return false;
            // In warped space the distance must be within 0.6 of radius, which makes a shell 1.2
            // thick rather than a solid.
            return Math.abs(rhoAiasWarp(relative).method_1033() - radius) <= RHO_AIAS_HALF_THICKNESS;
        }
        if (isPanel()) {
            class_243 a = points.get(0), b = points.get(1);
            int nax = panelNormalAxis();
            // The plane sits midway between the two clicks on the normal axis, and the panel
            // extends 0.75 to either side.
            double planeAxis = (comp(a, nax) + comp(b, nax)) / 2.0;
            if (Math.abs(comp(pos, nax) - planeAxis) > PANEL_HALF_THICKNESS) return false;
            // On the other two axes the position must lie between the clicks, inclusive.
            for (int ax = 0; ax < 3; ax++) {
                if (ax == nax) continue;
                double lo = Math.min(comp(a, ax), comp(b, ax)), hi = Math.max(comp(a, ax), comp(b, ax));
                if (comp(pos, ax) < lo || comp(pos, ax) > hi) return false;
            }
            return true;
        }
        if (isTriangle()) {
            // The base is the lowest corner's y, and the apex sits above x, z at height blocks up;
            // heights under 1 count as 1.
            double baseY = Math.min(points.get(0).field_1351, Math.min(points.get(1).field_1351, points.get(2).field_1351));
            double frac = (pos.field_1351 - baseY) / Math.max(1, height); // 0 base -> 1 tip
            if (frac < 0 || frac > 1) return false;
            double avail = 1.0 - frac;
            // Near the tip the unscaling would blow up, so only points within half a block of the
            // center column count.
            if (avail < 0.001) return Math.abs(pos.field_1352 - x) < 0.5 && Math.abs(pos.field_1350 - z) < 0.5;
            // Example: at height 10, a point 5 above the base has avail 0.5, so an offset of 2
            // blocks from the center is tested as 4 blocks at the base.
            double ux = x + (pos.field_1352 - x) / avail, uz = z + (pos.field_1350 - z) / avail; // unscale to base footprint
            return pointInTriangle2D(ux, uz, points.get(0).field_1352, points.get(0).field_1350,
                    points.get(1).field_1352, points.get(1).field_1350,
                    points.get(2).field_1352, points.get(2).field_1350);
        }
        // Comparing squared distances avoids a square root.
        return pos.method_1028(x, y, z) <= radius * radius;
    }

    /** Readable name of the shape. */
    public String shapeName() {
        // Only shapes whose predicates pass get a readable name; anything else, such as a triangle
        // without exactly three points, returns the raw shape string.
        if (isTriangle()) return "pyramid";
        if (isPanel()) return "panel";
        if (isRhoAias()) return "rho aias";
        if (isDefensiveWall()) return "defensive wall";
        if (isBlackCasing()) return "black casing";
        if (isCube()) return "cube";
        if (isBarrierFloat()) return "barrier walk";
        if (isContainmentRings()) return "containment_rings";
        return shape;
    }

    private static final Gson GSON = new Gson();

    // half thickness of a panel along its normal axis
    public static final double PANEL_HALF_THICKNESS = 0.75;

    public static double comp(class_243 v, int axis) {
        return axis == 0 ? v.field_1352 : axis == 1 ? v.field_1351 : v.field_1350;
    }

    /** Durability fraction in [0,1]. */
    public double integrityFraction() {
        // Example: 30 of 40 gives 0.75; integrity above the max clamps to 1 and below 0 clamps to
        // 0.
        return maxIntegrity > 0 ? Math.max(0, Math.min(1, integrity / maxIntegrity)) : 1.0;
    }
    public static final double WALK_HALF_THICKNESS = 0.35;
    public static final double RHO_AIAS_HALF_THICKNESS = 0.6;

    private static boolean pointInTriangle2D(double px, double pz, double ax, double az, double bx, double bz,
                                             double cx, double cz) {
        // Each value is the cross-product sign of the point against one edge.
        double d1 = sign(px, pz, ax, az, bx, bz);
        double d2 = sign(px, pz, bx, bz, cx, cz);
        double d3 = sign(px, pz, cx, cz, ax, az);
        boolean hasNeg = d1 < 0 || d2 < 0 || d3 < 0;
        boolean hasPos = d1 > 0 || d2 > 0 || d3 > 0;
        // Inside or on an edge when no two signs disagree, which works for either winding of the
        // corners.
        return !(hasNeg && hasPos);
    }

    private static double sign(double px, double pz, double ax, double az, double bx, double bz) {
        return (px - bx) * (az - bz) - (ax - bx) * (pz - bz);
    }

    public class_2487 save() {
        // The aperture, ephemeral and lastDamageMillis fields are not written.
        class_2487 tag = new class_2487();
        tag.method_10569("id", id);
        tag.method_10582("type", type);
        tag.method_10582("dimension", dimension);
        tag.method_10549("x", x);
        tag.method_10549("y", y);
        tag.method_10549("z", z);
        tag.method_10549("radius", radius);
        tag.method_10582("shape", shape);
        tag.method_10549("height", height);
        tag.method_10549("maxIntegrity", maxIntegrity);
        tag.method_10549("baseLayerIntegrity", baseLayerIntegrity);
        tag.method_10549("integrity", integrity);
        tag.method_10569("layerCount", layerCount);
        tag.method_10569("layersRemaining", layersRemaining);
        tag.method_10544("createdTick", createdTick);
        tag.method_10544("dispelTick", dispelTick);
        tag.method_10544("shatterTick", shatterTick);
        tag.method_10556("anchored", anchored);
        if (anchored) {
            tag.method_10544("anchorPos", anchorPos);
            if (anchorUuid != null) tag.method_25927("anchorUuid", anchorUuid);
        }
        tag.method_10549("ownerEp", ownerEp);
        tag.method_10569("nuclearCharge", nuclearCharge);
        tag.method_10544("nuclearChargeTick", nuclearChargeTick);
        class_2499 allowedList = new class_2499();
        // UUIDs go out as strings, unlike owner and coOwner, which are written only when set.
        for (UUID u : allowed) allowedList.add(class_2519.method_23256(u.toString()));
        tag.method_10566("allowed", allowedList);
        tag.method_10549("upkeepMultiplier", upkeepMultiplier);
        tag.method_10556("nested", nested);
        class_2499 buffList = new class_2499();
        for (String s : buffSkills) buffList.add(class_2519.method_23256(s));
        tag.method_10566("buffSkills", buffList);
        class_2499 uniqueList = new class_2499();
        for (String s : uniqueModifiers) uniqueList.add(class_2519.method_23256(s));
        tag.method_10566("uniqueModifiers", uniqueList);
        if (owner != null) tag.method_25927("owner", owner);
        tag.method_10582("ownerName", ownerName);
        if (coOwner != null) tag.method_25927("coOwner", coOwner);
        tag.method_10582("coOwnerName", coOwnerName);
        class_2499 pointList = new class_2499();
        for (class_243 v : points) {
            class_2487 pt = new class_2487();
            pt.method_10549("x", v.field_1352); pt.method_10549("y", v.field_1351); pt.method_10549("z", v.field_1350);
            pointList.add(pt);
        }
        tag.method_10566("points", pointList);
        // Stored as a JSON string, and only when a custom type is present.
        if (customType != null) tag.method_10582("customType", GSON.toJson(customType));
        return tag;
    }

    public static Barrier load(class_2487 tag) {
        Barrier barrier = new Barrier();
        // Missing numeric keys read as zero and missing strings as empty, so the fallbacks below
        // cover the keys where zero would be wrong.
        barrier.id = tag.method_10550("id");
        barrier.type = tag.method_10558("type");
        barrier.dimension = tag.method_10558("dimension");
        barrier.x = tag.method_10574("x");
        barrier.y = tag.method_10574("y");
        barrier.z = tag.method_10574("z");
        barrier.radius = tag.method_10574("radius");
        // An empty or missing shape becomes sphere.
        barrier.shape = tag.method_10558("shape").isEmpty() ? "sphere" : tag.method_10558("shape");
        barrier.height = tag.method_10574("height");
        barrier.maxIntegrity = tag.method_10574("maxIntegrity");
        // Read after maxIntegrity so the fallback uses the loaded value.
        barrier.baseLayerIntegrity = tag.method_10545("baseLayerIntegrity") ? tag.method_10574("baseLayerIntegrity") : barrier.maxIntegrity;
        barrier.integrity = tag.method_10574("integrity");
        barrier.layerCount = Math.max(1, tag.method_10550("layerCount"));
        // Read after layerCount for its fallback, then clamped to at least 1.
        barrier.layersRemaining = Math.max(1, tag.method_10545("layersRemaining") ? tag.method_10550("layersRemaining") : barrier.layerCount);
        barrier.createdTick = tag.method_10537("createdTick");
        barrier.dispelTick = tag.method_10537("dispelTick");
        barrier.shatterTick = tag.method_10537("shatterTick");
        barrier.anchored = tag.method_10577("anchored");
        barrier.anchorPos = tag.method_10537("anchorPos");
        if (tag.method_25928("anchorUuid")) barrier.anchorUuid = tag.method_25926("anchorUuid");
        barrier.ownerEp = tag.method_10574("ownerEp");
        barrier.nuclearCharge = tag.method_10550("nuclearCharge");
        barrier.nuclearChargeTick = tag.method_10537("nuclearChargeTick");
        barrier.allowed = new ArrayList<>();
        // list element type 8 = string tag
        for (class_2520 t : tag.method_10554("allowed", 8)) {
            try { barrier.allowed.add(UUID.fromString(t.method_10714())); } catch (IllegalArgumentException ignored) {}
        }
        // A missing multiplier means 1.0, not 0.
        barrier.upkeepMultiplier = tag.method_10545("upkeepMultiplier") ? tag.method_10574("upkeepMultiplier") : 1.0;
        barrier.nested = tag.method_10577("nested");
        class_2499 buffList = tag.method_10554("buffSkills", 8);
        // Appends to the empty lists the new barrier starts with.
        for (int i = 0; i < buffList.size(); i++) barrier.buffSkills.add(buffList.method_10608(i));
        class_2499 uniqueList = tag.method_10554("uniqueModifiers", 8);
        for (int i = 0; i < uniqueList.size(); i++) barrier.uniqueModifiers.add(uniqueList.method_10608(i));
        if (tag.method_25928("owner")) barrier.owner = tag.method_25926("owner");
        barrier.ownerName = tag.method_10558("ownerName");
        if (tag.method_25928("coOwner")) barrier.coOwner = tag.method_25926("coOwner");
        barrier.coOwnerName = tag.method_10558("coOwnerName");
        // list element type 10 = compound tag
        class_2499 pointList = tag.method_10554("points", 10);
        for (int i = 0; i < pointList.size(); i++) {
            class_2487 pt = pointList.method_10602(i);
            // Missing coordinates read as 0.
            barrier.points.add(new class_243(pt.method_10574("x"), pt.method_10574("y"), pt.method_10574("z")));
        }
        if (tag.method_10545("customType")) {
            try {
                // Malformed JSON leaves customType null, and the rest of the barrier still loads.
                barrier.customType = GSON.fromJson(
                    tag.method_10558("customType"), BarriersConfig.BarrierType.class);
            } catch (Exception ignored) {}
        }
        return barrier;
    }
}
