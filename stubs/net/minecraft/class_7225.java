// Stand-in for Minecraft's HolderLookup (class_7225) and its Provider (class_7874), passed to NBT save/load.
package net.minecraft;

public interface class_7225<T> {
    interface class_7874 {
    }
}
