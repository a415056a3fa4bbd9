// Stand-in for Minecraft's MeshData (class_9801): a finished batch of vertices.
package net.minecraft;

public class class_9801 {
    private final class_293.class_5596 mode;
    private final class_293 format;
    private final int vertexCount;

    public class_9801(class_293.class_5596 mode, class_293 format, int vertexCount) {
        this.mode = mode;
        this.format = format;
        this.vertexCount = vertexCount;
    }

    public int vertexCount() {
        return vertexCount;
    }

    public void close() {
    }
}
