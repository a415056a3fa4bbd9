// Stand-in for NeoForge's entity join event: posted when an entity is added to a level.
package net.neoforged.neoforge.event.entity;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.neoforged.bus.api.Event;

public class EntityJoinLevelEvent extends Event {
    private final class_1297 entity;
    private final class_1937 level;

    public EntityJoinLevelEvent(class_1297 entity, class_1937 level) {
        this.entity = entity;
        this.level = level;
    }

    public class_1297 getEntity() {
        return entity;
    }

    public class_1937 getLevel() {
        return level;
    }
}
