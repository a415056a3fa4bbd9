package com.dravovik.mixin;

import com.dravovik.events.BarrierEventHandler;

import io.github.manasmods.tensura.entity.ai.behaviour.movement.TeleportToEntity;
import io.github.manasmods.tensura.entity.template.subclass.ITeleportation;

import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// TeleportToEntity.teleportToTarget has two teleport paths:
//  1. ITeleportation.teleport — guarded by Redirect 1.
//  2. PathfinderMob.moveTo fallback — writes raw coords into the entity,
//     guarded by Redirect 2.
// Both skip the move when the barrier handler blocks the destination.
@Mixin(TeleportToEntity.class)
public abstract class MixinTeleportToEntity
{
	/**
	 * Intercepts the {@code ITeleportation.teleport} call. When the destination it
	 * would resolve to is blocked by a Barrier or Veil, returns {@code false}
	 * without calling {@code teleport(...)}.
	 */
	@Redirect(
		method = "teleportToTarget(Lnet/minecraft/world/entity/PathfinderMob;Lnet/minecraft/world/entity/Entity;)V",
		at = @At(value = "INVOKE",
			target = "Lio/github/manasmods/tensura/entity/template/subclass/ITeleportation;teleport("
				+ "Lnet/minecraft/world/entity/LivingEntity;DDDDDZ)Z"))
	private boolean dravovik$guardInterfaceTeleport(
		ITeleportation teleportation, class_1309 entity,
		double oX, double oY, double oZ, double x, double y, boolean check)
	{
		// Recomputes the landing spot from the same arguments, so the barrier check sees where the
		// entity would be placed, not the raw origin.
		class_243 resolved = dravovik$resolveValidDestination(entity, oX, oY, oZ, x, y, check);

		// A null result means no valid spot was found, so the original call runs without the
		// barrier check.
		if (resolved != null && BarrierEventHandler.shouldBlockRawTeleport(entity, resolved))
		{
			// Returning false tells the caller that the teleport did not happen.
			return false;
		}

		return teleportation.teleport(entity, oX, oY, oZ, x, y, check);
	}

	/**
	 * Intercepts the {@code PathfinderMob.moveTo(DDDFF)V} fallback that writes raw
	 * coords into the entity.
	 */
	@Redirect(
		method = "teleportToTarget(Lnet/minecraft/world/entity/PathfinderMob;Lnet/minecraft/world/entity/Entity;)V",
		at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/entity/PathfinderMob;moveTo(DDDFF)V"))
	private void dravovik$guardFallbackMove(class_1314 entity,
		double oX, double oY, double oZ, float yRot, float xRot)
	{
		// A blocked move is dropped and the mob stays where it is.
		if (!BarrierEventHandler.shouldBlockRawTeleport(entity, new class_243(oX, oY, oZ))) entity.method_5808(oX, oY, oZ, yRot, xRot);
	}

	/**
	 * Works out where the interface teleport would land. Returns the destination
	 * when the landing spot is valid, or {@code null} when there is none, in which
	 * case there is nothing to gate.
	 */
	@Unique
	private static class_243 dravovik$resolveValidDestination(
		class_1309 entity, double oX, double oY, double oZ, double minY,
		double maxY, boolean search)
	{
		class_1937 level = entity.method_37908();
		// Build the Y walk on a mutable so the walk does no per-iteration allocation.
		class_2338.class_2339 pos = new class_2338.class_2339(oX, oY, oZ);

		// When searching, walk down until the block below is solid, stopping at minY. Otherwise
		// only lift the position up to minY.
		if (search)
		{
			while (pos.method_10264() > minY && !level.method_8320(pos.method_10074()).method_51366()) pos.method_10098(class_2350.field_11033);
		}
		else
		{
			while (pos.method_10264() < minY) pos.method_10098(class_2350.field_11036);
		}

		while (pos.method_10264() > maxY) pos.method_10098(class_2350.field_11033);

		// The block below must be solid when searching, and must never hold fluid.
		class_2680 landingState = level.method_8320(pos.method_10074());
		// && binds tighter than ||, so fluid below rejects the spot in both modes, and a missing
		// solid block rejects it only when searching.
		if (search && !landingState.method_51366() || !landingState.method_26227().method_15769()) return null;

		// Example: pos Y 62 and minY 63.5 give max 63.5, floored to 63.
		double yOut = Math.floor(Math.max(pos.method_10264(), minY));
		class_243 resolved = new class_243(oX, yOut, oZ);

		// A destination whose block is not loaded gives no landing.
		if (!level.method_22340(class_2338.method_49638(resolved))) return null;

		// Moves the entity's current box by the offset to the destination, giving the box it would
		// occupy there.
		class_238 bb = entity.method_5829().method_997(resolved.method_1020(entity.method_19538()));
		// Valid only when that box collides with nothing and holds no liquid.
		if (level.method_8587(entity, bb) && !level.method_22345(bb)) return resolved;
		return null;
	}
}
