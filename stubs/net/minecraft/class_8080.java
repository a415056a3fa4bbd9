// Stand-in for Minecraft's WalkAnimationState (class_8080): the limb swing speed of a living entity.
package net.minecraft;

public class class_8080 {
    private float speed;

    // Read back by tests: the swing speed last set.
    public float speed() {
        return speed;
    }

    public void method_48567(float speed) {
        this.speed = speed;
    }
}
