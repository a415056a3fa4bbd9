// Stand-in for Blaze3D's RenderSystem: render state calls that draw nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

/**
 * Every method is empty here; Blaze3D's change OpenGL render state.
 */
public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
    }

    public static void depthMask(boolean write) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void lineWidth(float width) {
    }

    public static void setShader(Supplier<?> shader) {
    }
}
