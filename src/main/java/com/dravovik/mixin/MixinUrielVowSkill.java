package com.dravovik.mixin;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

// Forces `canBeToggled` true on Uriel, Lord of Vow so it can be switched off.
//
// @Pseudo + targets so this no-ops cleanly if the skill's mod isn't loaded.

@Pseudo
@Mixin(targets = "com.github.hvnbael.trnightmare.main.ultimates.UrielLordOfVowSkill", remap = false)
public class MixinUrielVowSkill
{
	/**
	 * With remap = false this name must match the target's runtime method exactly. It always
	 * returns true.
	 */
	public boolean canBeToggled(ManasSkillInstance instance, class_1309 entity)
	{
		return true;
	}
}
