/*
 * Lists the anchor tiers in rising order, each with a registry path and a level from 0 to 4, and
 * maps a block state, block or item stack back to its tier using the blocks in AnchorRegistry.
 * Null, empty and unrecognized inputs are all treated as STONE.
 */
package com.dravovik.anchor;

import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2680;

import org.jetbrains.annotations.Nullable;

/** Ordered Barrier Anchor tiers; the enum level is also its config key. */
public enum AnchorTier {
    STONE("barrier_anchor", 0),
    HIGH_MAGISTEEL("high_magisteel_barrier_anchor", 1),
    PURE_MAGISTEEL("pure_magisteel_barrier_anchor", 2),
    ADAMANTITE("adamantite_barrier_anchor", 3),
    HIHIIROKANE("hihiirokane_barrier_anchor", 4);

    private final String path;
    private final int level;

    AnchorTier(String path, int level) {
        this.path = path;
        this.level = level;
    }

    public String path() {
        return path;
    }

    public int level() {
        return level;
    }

    /**
     * Gives the tier's level as text, "0" for STONE up to "4" for HIHIIROKANE.
     */
    public String configKey() {
        return Integer.toString(level);
    }

    public static AnchorTier highest() {
        return HIHIIROKANE;
    }

    /** Classifies anchor block state/block/item data by the registered anchor blocks; anything else is STONE. */
    public static AnchorTier of(
            @Nullable class_2680 state) {
        return state == null ? STONE : of(state.method_26204());
    }

    public static AnchorTier of(@Nullable class_2248 block) {
        if (block == null) return STONE;
        // The admin anchor counts as the top tier, which its modifier checks rely on.
        if (block == AnchorRegistry.ADMIN_BARRIER_ANCHOR.get()) return highest();
        for (AnchorTier tier : values()) {
            if (AnchorRegistry.blockOf(tier) == block) return tier;
        }
        return STONE;
    }

    /**
     * Empty stacks and items that do not place a block count as STONE; otherwise the tier comes
     * from the item's block.
     */
    public static AnchorTier of(@Nullable class_1799 stack) {
        if (stack == null || stack.method_7960()) return STONE;
        return stack.method_7909() instanceof class_1747 item
                ? of(item.method_7711()) : STONE;
    }
}
