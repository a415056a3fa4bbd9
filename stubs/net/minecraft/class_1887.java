// Stand-in for Minecraft's Enchantment (class_1887): only named as a registry key's type by the mod.
package net.minecraft;

public final class class_1887 {
    private class_1887() {
    }
}
