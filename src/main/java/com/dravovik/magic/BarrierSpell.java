/*
 * Common base for the barrier spells here: it defaults the aspect to BARRIER and refuses
 * activation while castFromItem reports a staff cast, a check that subclasses repeat during their
 * hold.
 */
package com.dravovik.magic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;

import net.minecraft.class_1309;

public abstract class BarrierSpell extends AspectualMagic {

    protected BarrierSpell() {
        this(AspectualMagic.AspectualType.BARRIER);
    }

    protected BarrierSpell(AspectualMagic.AspectualType aspect) {
        super(aspect);
    }

    /**
     * Delegates to the inherited isStaffCasting, which subclasses can override to widen or narrow
     * item casting.
     */
    protected boolean castFromItem(ManasSkillInstance instance, class_1309 entity) {
        return isStaffCasting(instance, entity);
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, class_1309 entity, int mode) {
        if (castFromItem(instance, entity)) {
            return false;
        }
        return super.canActivateSkill(instance, entity, mode);
    }
}
