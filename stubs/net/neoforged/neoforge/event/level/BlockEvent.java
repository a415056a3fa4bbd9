// Stand-in for NeoForge's block events: a block broken by a player or placed by an entity, both cancellable.
package net.neoforged.neoforge.event.level;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class BlockEvent extends Event {
    private final class_1937 level;
    /**
     * Carries no block state, unlike NeoForge's BlockEvent, whose getState gives the block
     * involved.
     */
    private final class_2338 pos;

    protected BlockEvent(class_1937 level, class_2338 pos) {
        this.level = level;
        this.pos = pos;
    }

    public class_1937 getLevel() {
        return level;
    }

    public class_2338 getPos() {
        return pos;
    }

    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final class_1657 player;

        public BreakEvent(class_1937 level, class_2338 pos, class_1657 player) {
            super(level, pos);
            this.player = player;
        }

        public class_1657 getPlayer() {
            return player;
        }
    }

    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final class_1297 entity;

        public EntityPlaceEvent(class_1937 level, class_2338 pos, class_1297 entity) {
            super(level, pos);
            this.entity = entity;
        }

        public class_1297 getEntity() {
            return entity;
        }
    }
}
