package com.dravovik.fabric.mixin;

import com.dravovik.fabric.FabricEvents;

import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7471;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Isolates a player's chat: the chat broadcast is cancelled at HEAD whenever
 * {@link FabricEvents#onChat} says so, so no player sees the message.
 */
@Mixin(class_3244.class)
public abstract class MixinServerChat {
    @Shadow
    public class_3222 field_14140;

    /**
     * Cancelling at HEAD skips the whole broadcast. Nothing of it runs once onChat returns true.
     */
    @Inject(method = "broadcastChatMessage", at = @At("HEAD"), cancellable = true)
    private void dravovik$isolateChat(class_7471 message, CallbackInfo ci) {
        if (FabricEvents.onChat(field_14140, message.method_46291())) {
            ci.cancel();
        }
    }
}
