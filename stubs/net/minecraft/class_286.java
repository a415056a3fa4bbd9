// Stand-in for Minecraft's BufferUploader (class_286): "draws" a mesh, which here only closes it.
package net.minecraft;

public final class class_286 {
    private class_286() {
    }

    // Vertices drawn so far in this process: the one thing a test can read back of a frame.
    private static long drawnVertices;

    public static long drawnVertices() {
        return drawnVertices;
    }

    public static void method_43433(class_9801 mesh) {
        drawnVertices += mesh.vertexCount();
        mesh.close();
    }
}
