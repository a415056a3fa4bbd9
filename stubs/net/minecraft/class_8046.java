// Stand-in for Minecraft's TraceableEntity (class_8046): an entity that knows who made it.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public interface class_8046 {
    @Nullable
    class_1297 method_24921();
}
