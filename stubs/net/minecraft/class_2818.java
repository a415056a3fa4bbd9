// Stand-in for Minecraft's LevelChunk (class_2818): a view of one 16x16 column of its level.
package net.minecraft;

import java.util.Set;
import org.jetbrains.annotations.Nullable;

public class class_2818 {
    private final class_1937 level;
    private final class_1923 pos;

    public class_2818(class_1937 level, class_1923 pos) {
        this.level = level;
        this.pos = pos;
    }

    /** getBlockEntitiesPos */
    public Set<class_2338> method_12021() {
        return level.blockEntitiesIn(pos.field_9181, pos.field_9180);
    }

    @Nullable
    public class_2586 method_8321(class_2338 at) {
        return level.method_8321(at);
    }
}
