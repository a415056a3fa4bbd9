package com.dravovik.fabric.mixin;

import com.dravovik.fabric.FabricEvents;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes every server-side level sound through {@link FabricEvents#onSound} so sound isolation
 * can withhold it. Both overloads are the ones every playSound on a server level ends in.
 */
@Mixin(class_3218.class)
public abstract class MixinServerLevelSound {
    /**
     * A cancel skips the broadcast; the handler has already sent the sound to whoever may hear it.
     */
    @Inject(method = "playSeededSound(Lnet/minecraft/world/entity/player/Player;DDDLnet/minecraft/core/Holder;Lnet/minecraft/sounds/SoundSource;FFJ)V",
            at = @At("HEAD"), cancellable = true)
    private void dravovik$isolateSoundAt(class_1657 except, double x, double y, double z,
                                         class_6880<class_3414> sound, class_3419 source,
                                         float volume, float pitch, long seed, CallbackInfo ci) {
        if (FabricEvents.onSound((class_3218) (Object) this, sound, source,
                new class_243(x, y, z), volume, pitch)) {
            ci.cancel();
        }
    }

    /**
     * The entity-bound variant is checked at the entity's position, and a null entity passes.
     */
    @Inject(method = "playSeededSound(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/Holder;Lnet/minecraft/sounds/SoundSource;FFJ)V",
            at = @At("HEAD"), cancellable = true)
    private void dravovik$isolateSoundAtEntity(class_1657 except, class_1297 entity,
                                               class_6880<class_3414> sound, class_3419 source,
                                               float volume, float pitch, long seed, CallbackInfo ci) {
        if (entity == null) return;
        if (FabricEvents.onSound((class_3218) (Object) this, sound, source,
                entity.method_19538(), volume, pitch)) {
            ci.cancel();
        }
    }
}
