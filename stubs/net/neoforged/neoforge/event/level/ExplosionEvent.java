// Stand-in for NeoForge's explosion events: Detonate shows the blocks the explosion is about to destroy.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final class_1937 level;
    private final class_1927 explosion;

    protected ExplosionEvent(class_1937 level, class_1927 explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public class_1937 getLevel() {
        return level;
    }

    public class_1927 getExplosion() {
        return explosion;
    }

    public static class Detonate extends ExplosionEvent {
        public Detonate(class_1937 level, class_1927 explosion) {
            super(level, explosion);
        }

        /** The explosion's own list, so a position removed here is not destroyed. */
        public List<class_2338> getAffectedBlocks() {
            return getExplosion().method_8346();
        }
    }
}
