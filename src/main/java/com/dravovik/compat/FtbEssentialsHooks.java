/*
 * Listens to FTB Essentials' immediate-teleport event and asks BarrierEventHandler whether a
 * barrier blocks the landing point. A blocked teleport is interrupted with a failed destination
 * that carries a message, and any other teleport passes.
 */
package com.dravovik.compat;

import com.dravovik.events.BarrierEventHandler;

import dev.architectury.event.CompoundEventResult;
import dev.ftb.mods.ftbessentials.api.TeleportDestination;
import dev.ftb.mods.ftbessentials.api.event.TeleportImmediateEvent;

import net.minecraft.class_124;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Isolated FTB Essentials references. The hookup happens at registration, so a broken API
 * surfaces there — inside the caller's catch — instead of at some later teleport.
 */
final class FtbEssentialsHooks {

    private FtbEssentialsHooks() {
    }

    static void install() {
        TeleportImmediateEvent.TELEPORT.register(FtbEssentialsHooks::onTeleport);
    }

    private static CompoundEventResult<TeleportDestination.Outcome> onTeleport(
            class_3222 player, TeleportDestination destination) {
        class_3218 target = player.field_13995.method_3847(destination.dimension());
        // An unknown target dimension lets the teleport pass unchecked.
        if (target == null) return CompoundEventResult.pass();

        class_2338 pos = destination.pos();
        // Lands at the block's horizontal center, 0.1 above its floor: for example, pos (10, 64,
        // -3) gives (10.5, 64.1, -2.5).
        class_243 landing = new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.1,
                pos.method_10260() + 0.5);

        if (BarrierEventHandler.blocksTeleportTo(player, target, landing)) {
            // The failed outcome carries the message that is shown to the player.
            return CompoundEventResult.interruptFalse(destination.failed(
                    class_2561.method_43470("A barrier refuses your passage").method_27692(class_124.field_1064)));
        }
        return CompoundEventResult.pass();
    }
}
