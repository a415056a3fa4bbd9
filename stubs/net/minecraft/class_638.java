// Stand-in for Minecraft's ClientLevel (class_638): the client's view of a level; in one process it reads the server's level.
package net.minecraft;

import java.util.List;
import org.jetbrains.annotations.Nullable;

public class class_638 extends class_1937 {
    /**
     * Each read passes to this level, so client and server share the same block states and entity
     * objects instead of packet-synced copies.
     */
    private final class_1937 source;

    public class_638(class_1937 source) {
        super(source.method_27983(), true);
        this.source = source;
    }

    @Override
    public long method_8510() {
        return source.method_8510();
    }

    @Override
    public boolean method_22340(class_2338 pos) {
        return source.method_22340(pos);
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return source.method_8320(pos);
    }

    @Override
    @Nullable
    public class_2586 method_8321(class_2338 pos) {
        return source.method_8321(pos);
    }

    @Override
    public Iterable<class_1297> method_27909() {
        return source.method_27909();
    }

    @Override
    @Nullable
    public class_1297 method_8469(int id) {
        return source.method_8469(id);
    }

    @Override
    public List<? extends class_1657> method_18456() {
        return source.method_18456();
    }
}
