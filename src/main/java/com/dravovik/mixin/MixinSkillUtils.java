package com.dravovik.mixin;

import com.dravovik.util.VeilSight;

import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.class_1297;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Makes Veil occupants see each other: when target and viewer share a Veil,
// the target's invisibility is cancelled for that viewer.
@Mixin(SkillUtils.class)
public class MixinSkillUtils
{
	/**
	 * remap = false because the target is a mod class whose names are not remapped.
	 */
	@Inject(method = "shouldCancelInvisibility", at = @At("HEAD"), cancellable = true, remap = false)
	private static void dravovik$veilOccupantsSeeEachOther(class_1309 target, class_1297 viewer, CallbackInfoReturnable<Boolean> cir)
	{
		// This only ever forces true. When the two share no Veil, the original check runs
		// unchanged.
		if (VeilSight.shareVeil(target, viewer)) cir.setReturnValue(true);
	}
}
