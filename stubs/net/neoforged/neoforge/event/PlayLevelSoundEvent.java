// Stand-in for NeoForge's level sound events: a sound played at a position or at an entity, cancellable.
package net.neoforged.neoforge.event;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_6880;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayLevelSoundEvent extends Event implements ICancellableEvent {
    private final class_1937 level;
    private final class_6880<class_3414> sound;
    private final class_3419 source;
    /**
     * Final with no setters, unlike NeoForge, where listeners may change the sound, source, volume
     * and pitch; here the new volume is just the volume passed in.
     */
    private final float newVolume;
    private final float newPitch;

    protected PlayLevelSoundEvent(class_1937 level, class_6880<class_3414> sound, class_3419 source,
                                  float volume, float pitch) {
        this.level = level;
        this.sound = sound;
        this.source = source;
        this.newVolume = volume;
        this.newPitch = pitch;
    }

    public class_1937 getLevel() {
        return level;
    }

    public class_6880<class_3414> getSound() {
        return sound;
    }

    public class_3419 getSource() {
        return source;
    }

    public float getNewVolume() {
        return newVolume;
    }

    public float getNewPitch() {
        return newPitch;
    }

    public static class AtPosition extends PlayLevelSoundEvent {
        private final class_243 position;

        public AtPosition(class_1937 level, class_243 position, class_6880<class_3414> sound, class_3419 source,
                          float volume, float pitch) {
            super(level, sound, source, volume, pitch);
            this.position = position;
        }

        public class_243 getPosition() {
            return position;
        }
    }

    public static class AtEntity extends PlayLevelSoundEvent {
        private final class_1297 entity;

        public AtEntity(class_1297 entity, class_1937 level, class_6880<class_3414> sound, class_3419 source,
                        float volume, float pitch) {
            super(level, sound, source, volume, pitch);
            this.entity = entity;
        }

        public class_1297 getEntity() {
            return entity;
        }
    }
}
