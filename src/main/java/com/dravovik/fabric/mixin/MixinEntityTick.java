/*
 * Hooks the start of each entity tick and hands the entity to FabricEvents.onEntityTick before its
 * own tick logic runs.
 */
package com.dravovik.fabric.mixin;

import com.dravovik.fabric.FabricEvents;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forwards every entity tick to {@link FabricEvents#onEntityTick}. */
@Mixin(class_1297.class)
public abstract class MixinEntityTick {
    /**
     * Not cancellable, so the handler sees every tick but cannot skip it.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void dravovik$barrierEntityTick(CallbackInfo ci) {
        FabricEvents.onEntityTick((class_1297) (Object) this);
    }
}
