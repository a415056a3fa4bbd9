package com.dravovik.platform.event;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;

/**
 * Loader-neutral view of an explosion about to be applied to the world.
 * {@link #affectedBlocks()} is the list handed in by the adapter, returned as is, so
 * removing a position from it affects what the adapter passes on.
 */
public final class ExplosionContext {
    private final class_3218 level;
    private final class_243 center;
    private final double radius;
    /**
     * Stored without a copy, so removals by subscribers change the adapter's own list. If the
     * adapter passes an unmodifiable list, removal throws UnsupportedOperationException.
     */
    private final List<class_2338> affectedBlocks;
    @Nullable private final class_1297 source;

    /**
     * The centre, radius and source can only be read. Subscribers can shape the explosion only
     * through affectedBlocks.
     */
    public ExplosionContext(class_3218 level, class_243 center, double radius,
                           List<class_2338> affectedBlocks, @Nullable class_1297 source) {
        this.level = level;
        this.center = center;
        this.radius = radius;
        this.affectedBlocks = affectedBlocks;
        this.source = source;
    }

    public class_3218 level() { return level; }
    public class_243 center() { return center; }
    public double radius() { return radius; }
    public List<class_2338> affectedBlocks() { return affectedBlocks; }
    @Nullable public class_1297 source() { return source; }
}
