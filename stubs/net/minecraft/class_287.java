// Stand-in for Minecraft's BufferBuilder (class_287): counts the vertices it is given and draws nothing.
package net.minecraft;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class class_287 {
    private final class_293.class_5596 mode;
    private final class_293 format;
    private int vertices;

    public class_287(class_293.class_5596 mode, class_293 format) {
        this.mode = mode;
        this.format = format;
    }

    public class_287 method_22918(Matrix4f pose, float x, float y, float z) {
        vertices++;
        return this;
    }

    public class_287 method_1336(int red, int green, int blue, int alpha) {
        return this;
    }

    // Null when nothing was added, as the game does.
    @Nullable
    public class_9801 method_60794() {
        return vertices == 0 ? null : new class_9801(mode, format, vertices);
    }
}
