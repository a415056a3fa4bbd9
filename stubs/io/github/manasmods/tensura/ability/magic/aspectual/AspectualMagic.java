// Stand-in for Tensura's AspectualMagic: elemental magic of one aspect, with the mastery tiers from the magic config.
package io.github.manasmods.tensura.ability.magic.aspectual;

import io.github.manasmods.tensura.ability.magic.Magic;

public class AspectualMagic extends Magic {
    public static final MagicConfig MAGIC_CONFIG = new MagicConfig();

    private final AspectualType aspect;

    public AspectualMagic(AspectualType aspect) {
        super(MagicType.ASPECTUAL);
        this.aspect = aspect;
    }

    public AspectualType getAspect() {
        return aspect;
    }

    public enum AspectualType {
        BARRIER, SPACE, FIRE, WATER, WIND, EARTH, LIGHT, DARKNESS
    }

    public static final class MagicConfig {
        public final MasteryTiers AspectualMagic = new MasteryTiers();
    }

    public static final class MasteryTiers {
        public int masteryLow = 100;
        public int masteryMedium = 200;
        public int masteryHigh = 300;
    }
}
