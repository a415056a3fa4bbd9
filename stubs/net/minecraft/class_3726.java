// Stand-in for Minecraft's CollisionContext (class_3726): who asks for a shape; the stand-in has no details.
package net.minecraft;

public interface class_3726 {
    static class_3726 method_16194() {
        return new class_3726() {
        };
    }
}
