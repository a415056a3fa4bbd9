package com.dravovik.platform.event;

import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;

/**
 * Loader-neutral view of one block-break attempt. Loader adapters wrap the native event in one
 * of these and carry {@link Cancellable#cancelled()} back to the game.
 */
public final class BlockBreakContext extends Cancellable {
    private final class_3218 level;
    private final class_2338 pos;
    /**
     * Null when no player caused the break, so handlers must check before using it.
     */
    @Nullable private final class_1657 player;

    /**
     * The level, position and player are held as passed, and none of them can be replaced
     * afterwards.
     */
    public BlockBreakContext(class_3218 level, class_2338 pos, @Nullable class_1657 player) {
        this.level = level;
        this.pos = pos;
        this.player = player;
    }

    public class_3218 level() { return level; }
    public class_2338 pos() { return pos; }
    @Nullable public class_1657 player() { return player; }
}
