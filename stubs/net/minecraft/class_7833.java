// Stand-in for Mojang's Axis (class_7833): rotations about the unit axes.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface class_7833 {
    /**
     * Only the +X and +Z axes; Minecraft's Axis also has -X, ±Y and -Z.
     */
    class_7833 field_40714 = radians -> new Quaternionf().rotationAxis(radians, new Vector3f(1, 0, 0));
    class_7833 field_40718 = radians -> new Quaternionf().rotationAxis(radians, new Vector3f(0, 0, 1));

    Quaternionf rotation(float radians);

    default Quaternionf method_46356(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
