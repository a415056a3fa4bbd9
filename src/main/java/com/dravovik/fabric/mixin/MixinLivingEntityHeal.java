/*
 * Wraps the living-entity heal method so FabricEvents.fireHeal can change the amount or cancel the
 * heal.
 */
package com.dravovik.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.dravovik.fabric.FabricEvents;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;

/** Routes each heal through {@link FabricEvents#fireHeal} so it can be adjusted or withheld. */
@Mixin(class_1309.class)
public abstract class MixinLivingEntityHeal {
    @WrapMethod(method = "heal")
    private void dravovik$barrierHeal(float amount, Operation<Void> original) {
        Float adjusted = FabricEvents.fireHeal((class_1309) (Object) this, amount);
        // Null withholds the heal: returning without calling the original skips it.
        if (adjusted == null) {
            return;
        }
        // Heals by the returned amount, not the requested one.
        original.call(adjusted);
    }
}
