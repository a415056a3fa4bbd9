/*
 * Holds the level, position and optional placer of a placement attempt. A subscriber vetoes the
 * placement by calling cancel() inherited from Cancellable.
 */
package com.dravovik.platform.event;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;

/**
 * Loader-neutral view of one block-placement attempt. Mirrors {@link BlockBreakContext}.
 */
public final class BlockPlaceContext extends Cancellable {
    private final class_3218 level;
    private final class_2338 pos;
    /**
     * May be null, so check it before use. It is typed as class_1297, not the class_1657 that
     * BlockBreakContext uses for its player.
     */
    @Nullable private final class_1297 placer;

    public BlockPlaceContext(class_3218 level, class_2338 pos, @Nullable class_1297 placer) {
        this.level = level;
        this.pos = pos;
        this.placer = placer;
    }

    public class_3218 level() { return level; }
    public class_2338 pos() { return pos; }
    @Nullable public class_1297 placer() { return placer; }
}
