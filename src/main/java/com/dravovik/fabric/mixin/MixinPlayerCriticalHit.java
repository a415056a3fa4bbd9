/*
 * Hooks the start of the player's crit method and passes the attacking player and the struck
 * entity to FabricEvents.onCriticalHit.
 */
package com.dravovik.fabric.mixin;

import com.dravovik.fabric.FabricEvents;

import net.minecraft.class_1297;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forwards a player's critical hits to {@link FabricEvents#onCriticalHit}. */
@Mixin(class_1657.class)
public abstract class MixinPlayerCriticalHit {
    /**
     * Not cancellable: the handler reacts to the critical hit but cannot stop the crit method's
     * own effects.
     */
    @Inject(method = "crit", at = @At("HEAD"))
    private void dravovik$stokeBoostOnCrit(class_1297 target, CallbackInfo ci) {
        FabricEvents.onCriticalHit((class_1657) (Object) this, target);
    }
}
