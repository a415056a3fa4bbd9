// Stand-in for Tensura's magic circle variants (the circle's look).
package io.github.manasmods.tensura.entity.variant;

public enum MagicCircleVariant {
    BARRIER, SPACE, FIRE, WATER, WIND, EARTH, LIGHT, DARKNESS
}
