/*
 * Holds one barrier design as plain mutable fields and round-trips it through a tag compound. save
 * writes every field, and load restores them, substituting defaults for an empty shape, a
 * non-positive radius, an extents array that is not six long and an empty colour array. copy gives
 * an independent duplicate, and spentPoints prices the design against a CustomBarriersConfig.
 * usable requires both the designed flag and either an integrity level above zero or a modifier
 * entry.
 */
package com.dravovik.data;

import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.events.BarrierFilters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;

/**
 * A Custom-barrier design: shape, colours, integrity, modifiers and effect
 * options.
 */
public class CustomPreset {

    // ---- shape: "sphere" (one radius) or "cube" (six independent sides) ----
    public String shape = "sphere";
    public double radius = 16;
    // Cube sides, measured outward from the core: index NORTH -Z, SOUTH +Z,
    // WEST -X, EAST +X, DOWN -Y, UP +Y. Span along an axis = both sides + 1.
    public static final int NORTH = 0, SOUTH = 1, WEST = 2, EAST = 3, DOWN = 4, UP = 5;
    /**
     * With these defaults, the cube is 17 wide, 9 high (0 down, 8 up, plus the core row) and 17
     * deep.
     */
    public int[] extents = {8, 8, 8, 8, 0, 8};

    public boolean isCube() { return "cube".equals(shape); }
    public int cubeWidth() { return extents[WEST] + extents[EAST] + 1; }   // X
    public int cubeHeight() { return extents[DOWN] + extents[UP] + 1; }    // Y
    public int cubeDepth() { return extents[NORTH] + extents[SOUTH] + 1; } // Z
    /** The sphere radius whose volume equals the cube's block volume. */
    public double cubeBalanceRadius() {
        // Example with the default extents: 17 * 9 * 17 = 2601 blocks, 2601 * 3 / (4π) ≈ 620.9,
        // and its cube root gives a radius of about 8.53.
        double volume = (double) cubeWidth() * cubeHeight() * cubeDepth();
        return Math.cbrt(volume * 3.0 / (4.0 * Math.PI));
    }

    /** Barrier colours (RGB). */
    public int[] colors = {0xB060FF};
    public int integrityLevel = 0;
    public Map<String, Integer> modifiers = new LinkedHashMap<>();
    /** Per-modifier target categories. Absent or empty = default targets. */
    public Map<String, List<String>> modifierTargets = new LinkedHashMap<>();

    /**
     * A null or empty choice falls back to BarrierFilters.DEFAULT_TARGETS, so callers always get a
     * target list.
     */
    public List<String> targetsFor(String modifierId) {
        List<String> chosen = modifierTargets.get(modifierId);
        return chosen != null && !chosen.isEmpty() ? chosen : BarrierFilters.DEFAULT_TARGETS;
    }

    // ---- effect options (also part of the design) ----
    public boolean particles = true;
    public boolean gridLines = true;
    public boolean infiniteHealth = false;
    public float opacity = 0f;

    /** True once the player has designed this preset. */
    public boolean designed = false;

    /** True if at least one point is spent on integrity or a modifier. */
    public boolean hasModifiers() {
        return integrityLevel > 0 || (modifiers != null && !modifiers.isEmpty());
    }

    public boolean usable() {
        return designed && hasModifiers();
    }

    /** Points this preset spends under the given costs. */
    public int spentPoints(CustomBarriersConfig config) {
        // Negative levels count as zero. Example: integrity level 2 at 3 points per level costs 6,
        // and a modifier at level 4 costing 2 points adds 8, for 14 in total.
        int spent = Math.max(0, integrityLevel) * config.integrity.pointCostPerLevel;
        for (Map.Entry<String, Integer> m : modifiers.entrySet()) {
            CustomBarriersConfig.Modifier def = config.modifiers.get(m.getKey());
            // Modifiers that the config no longer defines cost nothing.
            if (def == null) continue;
            spent += def.pointCost * Math.max(0, m.getValue());
        }
        return spent;
    }

    public CustomPreset copy() {
        CustomPreset c = new CustomPreset();
        c.shape = shape;
        c.radius = radius;
        // Arrays, maps and each target list are duplicated, so editing the copy leaves the
        // original untouched.
        c.extents = extents.clone();
        c.colors = colors.clone();
        c.integrityLevel = integrityLevel;
        c.modifiers = new LinkedHashMap<>(modifiers);
        c.modifierTargets = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : modifierTargets.entrySet())
            c.modifierTargets.put(e.getKey(), new ArrayList<>(e.getValue()));
        c.particles = particles;
        c.gridLines = gridLines;
        c.infiniteHealth = infiniteHealth;
        c.opacity = opacity;
        c.designed = designed;
        return c;
    }

    public class_2487 save() {
        class_2487 tag = new class_2487();
        tag.method_10582("shape", shape);
        tag.method_10549("radius", radius);
        tag.method_10539("extents", extents);
        tag.method_10539("colors", colors);
        tag.method_10569("integrityLevel", integrityLevel);
        tag.method_10556("particles", particles);
        tag.method_10556("gridLines", gridLines);
        tag.method_10556("infiniteHealth", infiniteHealth);
        tag.method_10548("opacity", opacity);
        tag.method_10556("designed", designed);
        class_2487 mods = new class_2487();
        for (Map.Entry<String, Integer> e : modifiers.entrySet())
            if (e.getValue() != null && e.getValue() > 0) mods.method_10569(e.getKey(), e.getValue());
        tag.method_10566("modifiers", mods);
        class_2487 targets = new class_2487();
        for (Map.Entry<String, List<String>> e : modifierTargets.entrySet())
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                class_2499 list = new class_2499();
                for (String c : e.getValue()) list.add(class_2519.method_23256(c));
                targets.method_10566(e.getKey(), list);
            }
        tag.method_10566("modifierTargets", targets);
        return tag;
    }

    public static CustomPreset load(class_2487 tag) {
        CustomPreset p = new CustomPreset();
        p.shape = tag.method_10558("shape").isEmpty() ? "sphere" : tag.method_10558("shape");
        p.radius = tag.method_10574("radius") > 0 ? tag.method_10574("radius") : 16;
        int[] ext = tag.method_10561("extents");
        // An extents array of any other length keeps the six-sided default rather than risking
        // out-of-range side indexes.
        if (ext.length == 6) p.extents = ext;
        int[] c = tag.method_10561("colors");
        p.colors = c.length > 0 ? c : new int[]{0xB060FF};
        p.integrityLevel = Math.max(0, tag.method_10550("integrityLevel"));
        // Particles and grid lines count as on when their key is absent; the other flags are read
        // directly.
        p.particles = !tag.method_10545("particles") || tag.method_10577("particles");
        p.gridLines = !tag.method_10545("gridLines") || tag.method_10577("gridLines");
        p.infiniteHealth = tag.method_10577("infiniteHealth");
        p.opacity = tag.method_10583("opacity");
        p.designed = tag.method_10577("designed");
        class_2487 mods = tag.method_10562("modifiers");
        for (String key : mods.method_10541()) {
            int lvl = mods.method_10550(key);
            if (lvl > 0) p.modifiers.put(key, lvl);
        }
        class_2487 targets = tag.method_10562("modifierTargets");
        for (String key : targets.method_10541()) {
            class_2499 list = targets.method_10554(key, 8);
            List<String> values = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) values.add(list.method_10608(i));
            // Keys whose list comes back empty are dropped, leaving targetsFor to supply the
            // defaults.
            if (!values.isEmpty()) p.modifierTargets.put(key, values);
        }
        return p;
    }
}
