// Stand-in for Tensura's unique skill config: the Lust and Usurper sections the mod reads.
package io.github.manasmods.tensura.config.ability.skill;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class UniqueSkillConfig extends ManasConfig {
    public Lust Lust = new Lust();
    public Usurper Usurper = new Usurper();

    @Override
    public String getFileName() {
        return "tensura/ability/unique-skills";
    }

    public static class Lust extends ManasSubConfig {
        @Comment("Level of the movement interference a death blessing gives")
        public int blessInterference = 3;
        @Comment("Highest EP ratio (target / owner max) for the full blessing")
        public double blessEP = 0.1;
        @Comment("Highest EP ratio for the half blessing")
        public double blessHalfEP = 0.5;
        @Comment("Highest EP ratio for the minimal blessing")
        public double blessMinimalEP = 1.0;
        public double blessFullRestore = 1.0;
        public double blessHalfRestore = 0.5;
        public double blessMinimalRestore = 0.25;
        @Comment("Share of max health dealt by the half blessing")
        public float blessHalfDamage = 0.5F;
        @Comment("Share of max health dealt by the minimal blessing")
        public float blessMinimalDamage = 0.25F;
        @Comment("Share of restored EP given as magicule, the rest as aura")
        public double blessMPHeal = 0.5;
    }

    public static class Usurper extends ManasSubConfig {
        @Comment("Share of max mastery a plundered skill keeps")
        public double robMastery = 0.5;
    }
}
