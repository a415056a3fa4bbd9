// Stand-in for Minecraft's BufferUploader (class_286): "draws" a mesh, which here only closes it.
package net.minecraft;

public final class class_286 {
    private class_286() {
    }

    public static void method_43433(class_9801 mesh) {
        mesh.close();
    }
}
