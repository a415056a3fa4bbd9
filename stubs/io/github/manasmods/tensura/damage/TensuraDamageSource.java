// Stand-in for Tensura's damage source extension: the magic, ability, barrier-bypass and spiritual data a hit carries.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.class_1282;

public interface TensuraDamageSource {
    Magic.MagicType tensura$getMagicType();

    ManasSkillInstance tensura$getAbilityInstance();

    /** Barrier level this hit pierces; 0 for none. */
    float tensura$getBarrierBypassLevel();

    boolean tensura$isSpiritual();

    /** Marks the hit as undodgeable and returns the same source. */
    class_1282 tensura$setDodgeBypass();
}
