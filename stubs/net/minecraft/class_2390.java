// Stand-in for Minecraft's DustParticleOptions (class_2390): a coloured dust particle.
package net.minecraft;

import org.joml.Vector3f;

public class class_2390 implements class_2394 {
    private final Vector3f color;
    private final float scale;

    public class_2390(Vector3f color, float scale) {
        this.color = color;
        // The scale is kept exactly as given here, while the game clamps it to the range 0.01 to
        // 4.0.
        this.scale = scale;
    }

    @Override
    public class_2396<?> getType() {
        return class_2398.field_11212;
    }

    public Vector3f color() {
        return color;
    }

    public float scale() {
        return scale;
    }
}
