// Stand-in for Minecraft's MobEffectInstance (class_1293): an effect with duration and amplifier.
package net.minecraft;

public class class_1293 {
    private final class_6880<class_1291> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;

    public class_1293(class_6880<class_1291> effect, int duration) {
        this(effect, duration, 0);
    }

    public class_1293(class_6880<class_1291> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public class_1293(class_6880<class_1291> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public class_1293(class_6880<class_1291> effect, int duration, int amplifier, boolean ambient, boolean visible,
            boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public class_1293(class_1293 other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    /** getEffect. */
    public class_6880<class_1291> method_5579() {
        return effect;
    }

    /** getAmplifier. */
    public int method_5578() {
        return amplifier;
    }

    /** getDuration. */
    public int method_5584() {
        return duration;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    /** tick: one tick passes; false once the effect has run out (-1 lasts forever). */
    public boolean method_5585(class_1309 entity, Runnable onUpdate) {
        // Entity and onUpdate go unused, so the effect never acts; Minecraft's tick applies it to
        // the entity and runs onUpdate when a hidden instance takes over after it runs out.
        if (duration == -1) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }

    @Override
    public String toString() {
        return effect.method_40230().map(k -> k.method_29177().toString()).orElse("effect") + " x " + (amplifier + 1)
                + ", Duration: " + duration;
    }
}
