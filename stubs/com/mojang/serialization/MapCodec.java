// Stand-in for DataFixerUpper's MapCodec: only a typed handle the mod passes around.
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
