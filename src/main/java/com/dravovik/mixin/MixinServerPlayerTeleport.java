/*
 * Injects at the head of the overload that takes a destination level, so cancelling leaves the
 * player's level, position and rotation untouched; the level and coordinates go to the handler
 * together.
 */
package com.dravovik.mixin;

import com.dravovik.events.BarrierEventHandler;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Rejects a player teleport at its source when the barrier handler blocks the
// destination.
@Mixin(class_3222.class)
public abstract class MixinServerPlayerTeleport
{
	@Inject(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V", at = @At("HEAD"), cancellable = true)
	private void dravovik$rejectSealedPlayerTeleport(class_3218 destination, double x, double y, double z, float yRot, float xRot, CallbackInfo ci)
	{
		// The cast through Object is needed because this mixin class does not itself extend the
		// target type; at run time this is the player being teleported.
		class_3222 player = (class_3222) (Object) this;
		if (BarrierEventHandler.blocksTeleportTo(player, destination, new class_243(x, y, z))) ci.cancel();
	}
}
