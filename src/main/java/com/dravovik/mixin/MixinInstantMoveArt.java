package com.dravovik.mixin;

import com.dravovik.events.BarrierEventHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.utility.InstantMoveArt;

import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3965;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

// The blink moves the entity by a raw teleportTo call. Cancel it when the barrier
// handler blocks the destination. Captured locals give the destination the skill
// computed, so the check sees the true target.
@Mixin(InstantMoveArt.class)
public abstract class MixinInstantMoveArt
{
	/**
	 * ordinal = 0 hooks only the first teleportTo call in onPressed. CAPTURE_FAILHARD makes any
	 * mismatch between these parameters and the method's locals fail at load rather than misread
	 * values, so the list must follow the local order.
	 */
	@Inject(
		method = "onPressed(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;Lnet/minecraft/world/entity/LivingEntity;II)V",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;teleportTo(DDD)V", ordinal = 0),
		cancellable = true, locals = LocalCapture.CAPTURE_FAILHARD)
	private void dravovik$blockRawTeleport(ManasSkillInstance instance, class_1309 entity, int keyNumber,
		int mode, CallbackInfo ci, class_1937 level, double distance, class_3965 hitResult, class_243 destination,
		class_243 source, class_243 offsetToTarget)
	{
		// Cancelling here returns from onPressed before the teleport, so nothing after that call
		// runs either.
		if (BarrierEventHandler.shouldBlockRawTeleport(entity, destination)) ci.cancel();
	}
}
