// Stand-in for FTB Library's ChunkDimPos: a chunk position in a dimension.
package dev.ftb.mods.ftblibrary.math;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

public record ChunkDimPos(class_5321<class_1937> dimension, int x, int z) {
}
