// Stand-in for Minecraft's SoundType (class_2498): the block sound set the anchor names.
package net.minecraft;

public final class class_2498 {
    public static final class_2498 field_27197 = new class_2498();

    private class_2498() {
    }
}
