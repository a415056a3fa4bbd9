// Stand-in for Minecraft's RangedAttribute (class_1329): an attribute clamped to [min, max].
package net.minecraft;

/**
 * Clamps into [min, max] with NaN becoming min, and rejects a default outside that range, as the
 * game does.
 */
public class class_1329 extends class_1320 {
    private final double min;
    private final double max;

    public class_1329(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue);
        if (min > max) throw new IllegalArgumentException("Minimum value cannot be bigger than maximum value!");
        if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Default value out of range");
        this.min = min;
        this.max = max;
    }

    public double getMinValue() {
        return min;
    }

    public double getMaxValue() {
        return max;
    }

    @Override
    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
    }
}
