package com.dravovik.fabric.mixin;

import com.dravovik.fabric.FabricEvents;

import net.minecraft.class_1297;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Checks an entity's raw teleport with {@link FabricEvents#shouldBlockTeleport}. Ender pearls,
 * chorus fruit and enderman blinks (randomTeleport moves through this method) all land here.
 */
@Mixin(class_1297.class)
public abstract class MixinEntityTeleport {
    /**
     * Cancelling at HEAD leaves the entity where it was. The mod's own moves pass, since
     * forceTeleport opens the gate's bypass around its call.
     */
    @Inject(method = "teleportTo(DDD)V", at = @At("HEAD"), cancellable = true)
    private void dravovik$gateTeleport(double x, double y, double z, CallbackInfo ci) {
        if (FabricEvents.shouldBlockTeleport((class_1297) (Object) this, new class_243(x, y, z))) {
            ci.cancel();
        }
    }
}
