package com.dravovik.platform.event;

import net.minecraft.class_1308;
import net.minecraft.class_3218;

/**
 * Loader-neutral view of a mob-spawn attempt. When cancelled, the adapter cancels the
 * loader event so the mob does not spawn.
 */
public final class SpawnCheckContext extends Cancellable {
    private final class_1308 mob;
    private final class_3218 level;

    /**
     * The mob comes first and the level second, unlike the other contexts, which take the level
     * first.
     */
    public SpawnCheckContext(class_1308 mob, class_3218 level) {
        this.mob = mob;
        this.level = level;
    }

    public class_1308 mob() { return mob; }
    public class_3218 level() { return level; }
}
