package com.dravovik.mixin;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.unique.InfinityPrisonSkill;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;

// Makes Infinity Prison always toggleable, so it can be switched off again.
@Mixin(InfinityPrisonSkill.class)
public class MixinInfinityPrisonSkill
{
	/**
	 * Merged into the skill in place of its own canBeToggled, returning true whatever the instance
	 * or entity.
	 */
	public boolean canBeToggled(ManasSkillInstance instance, class_1309 entity)
	{
		return true;
	}
}
