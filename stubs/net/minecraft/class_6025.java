// Stand-in for Minecraft's OwnableEntity (class_6025): a tamed mob's owner.
package net.minecraft;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public interface class_6025 {
    @Nullable
    UUID method_6139();
}
