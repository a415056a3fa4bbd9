/*
 * Wraps the living-entity hurt method so FabricEvents.fireDamage first decides whether damage
 * lands, and how much.
 */
package com.dravovik.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.dravovik.fabric.FabricEvents;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;

/** Routes each damage application through {@link FabricEvents#fireDamage} so barriers can withhold it. */
@Mixin(class_1309.class)
public abstract class MixinLivingEntityDamage {
    @WrapMethod(method = "hurt")
    private boolean dravovik$barrierDamage(class_1282 source, float amount,
                                                  Operation<Boolean> original) {
        Float adjusted = FabricEvents.fireDamage((class_1309) (Object) this, source, amount);
        // Null withholds the damage: the wrapped hurt never runs and false is returned, as for
        // unapplied damage.
        if (adjusted == null) {
            return false;
        }
        // Otherwise the original hurt runs with the possibly adjusted amount.
        return original.call(source, adjusted);
    }
}
