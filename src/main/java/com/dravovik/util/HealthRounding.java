package com.dravovik.util;

/**
 * Rounds a positive barrier health to the nearest multiple of 5 (ties upward, minimum 5); zero,
 * negative and NaN values are returned unchanged.
 */
public final class HealthRounding {

    private HealthRounding() {
    }

    public static double round(double health) {
        // Written as !(health > 0) so NaN also returns unchanged.
        if (!(health > 0)) return health;
        // For example, 12.5 becomes 15 and 2 becomes 5, since Math.round(0.4) is 0 and the result
        // is floored at 5.
        return Math.max(5.0, Math.round(health / 5.0) * 5.0);
    }
}
