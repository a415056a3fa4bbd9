package com.dravovik.util;

import com.dravovik.config.BarriersConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Colors a barrier wears: parsing hex strings into ints, building a barrier's color ramp and
 * cycling smoothly through it.
 *
 * <p>Pure int math so it is unit-testable without a render context.</p>
 */
public final class BarrierColorUtil {

    private BarrierColorUtil() {}

    /** Parses {@code #RRGGBB} or {@code RRGGBB} into a 24-bit int; falls back to the default color. */
    public static int parse(String hex) {
        // Null or empty input gets the default color without attempting a parse.
        if (hex == null || hex.isEmpty()) return 0xB060FF;
        try {
            // A leading '#' is stripped; anything Integer.parseInt rejects as base 16 falls back
            // to the default.
            return Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16);
        } catch (NumberFormatException e) {
            return 0xB060FF;
        }
    }

    /**
     * The ramp the shell cycles through: every non-blank stop of {@code glassColors} when there
     * are any, otherwise just {@code gridColor}.
     */
    public static int[] ramp(BarriersConfig.BarrierType def) {
        if (def.glassColors != null && !def.glassColors.isEmpty()) {
            List<Integer> out = new ArrayList<>();
            for (String c : def.glassColors) {
                if (c != null && !c.isBlank()) out.add(parse(c));
            }
            if (!out.isEmpty()) {
                int[] ramp = new int[out.size()];
                for (int i = 0; i < ramp.length; i++) ramp[i] = out.get(i);
                return ramp;
            }
        }
        return new int[] {parse(def.gridColor)};
    }

    /**
     * Interpolated color at {@code timeTicks} into a cycle of {@code cycleSeconds}, wrapping
     * last → first. Single-color ramps and non-positive cycles return the first stop, so a config
     * of {@code cycleSeconds = 0} stays on its base color instead of dividing by zero.
     */
    public static int cycle(int[] ramp, double cycleSeconds, double timeTicks) {
        if (ramp.length == 0) return 0xB060FF;
        if (ramp.length == 1 || cycleSeconds <= 0.0) return ramp[0];

        // cycleSeconds is the time per stop, not per full ramp. For example, 3 stops, 2 s and 100
        // ticks gives 100/40 = 2.5, which blends stop 2 halfway toward stop 0.
        double phase = (timeTicks / (cycleSeconds * 20.0)) % ramp.length;
        // Java's % keeps the sign, so negative times are shifted back into [0, length).
        if (phase < 0.0) phase += ramp.length;
        int i = (int) phase;
        double f = phase - i;
        // Smoothstep the blend so each stop eases into the next.
        f = f * f * (3.0 - 2.0 * f);
        return lerp(ramp[i], ramp[(i + 1) % ramp.length], f);
    }

    private static int lerp(int a, int b, double f) {
        // Only the low 24 bits are used, and the result carries no alpha.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int r = (int) Math.round(ar + (br - ar) * f);
        int g = (int) Math.round(ag + (bg - ag) * f);
        int bl = (int) Math.round(ab + (bb - ab) * f);
        return (r << 16) | (g << 8) | bl;
    }
}
