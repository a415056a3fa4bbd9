package com.dravovik.anchor;

import net.minecraft.class_3542;

/**
 * The anchor block's visual state:
 * <ul>
 *   <li>EMPTY - nothing loaded;</li>
 *   <li>CHARGED - points charged, inactive;</li>
 *   <li>ACTIVE - a barrier is live.</li>
 * </ul>
 */
public enum AnchorVisualState implements class_3542 {
    EMPTY("empty"),
    CHARGED("charged"),
    ACTIVE("active");

    private final String serializedName;

    AnchorVisualState(String serializedName) {
        this.serializedName = serializedName;
    }

    /**
     * Returns the lowercase name passed to each constant rather than name(), so a constant can be
     * renamed without changing this string.
     */
    @Override
    public String method_15434() {
        return serializedName;
    }
}
