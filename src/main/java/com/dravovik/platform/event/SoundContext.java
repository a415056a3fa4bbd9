package com.dravovik.platform.event;

import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_6880;

/**
 * Loader-neutral view of a sound about to be played in a level. When cancelled, the adapter
 * stops the game's own broadcast; a subscriber that cancels must deliver the sound itself.
 */
public final class SoundContext extends Cancellable {
    private final class_1937 level;
    private final class_6880<class_3414> sound;
    private final class_3419 source;
    private final class_243 pos;
    private final float volume;
    private final float pitch;

    /**
     * Everything is read-only: subscribers can only let the sound through or cancel it.
     */
    public SoundContext(class_1937 level, class_6880<class_3414> sound, class_3419 source,
                        class_243 pos, float volume, float pitch) {
        this.level = level;
        this.sound = sound;
        this.source = source;
        this.pos = pos;
        this.volume = volume;
        this.pitch = pitch;
    }

    public class_1937 level() { return level; }
    public class_6880<class_3414> sound() { return sound; }
    public class_3419 source() { return source; }
    public class_243 pos() { return pos; }
    public float volume() { return volume; }
    public float pitch() { return pitch; }
}
