// Stand-in for NeoForge's mob spawn events: the position check a spawn must pass.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_3218;
import net.neoforged.bus.api.Event;

public abstract class MobSpawnEvent extends Event {
    private final class_1308 mob;
    private final class_3218 level;

    protected MobSpawnEvent(class_1308 mob, class_3218 level) {
        this.mob = mob;
        this.level = level;
    }

    // Typed as the entity base so the mod's `instanceof Mob` pattern compiles on Java 17.
    public class_1297 getEntity() {
        return mob;
    }

    public class_3218 getLevel() {
        return level;
    }

    public static class PositionCheck extends MobSpawnEvent {
        private Result result = Result.DEFAULT;

        public PositionCheck(class_1308 mob, class_3218 level) {
            super(mob, level);
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }

        public enum Result {
            SUCCEED,
            DEFAULT,
            FAIL
        }
    }
}
