package com.dravovik.fabric.compat;

import com.dravovik.DravoVik;
import com.dravovik.events.BarrierEventHandler;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_243;
import net.minecraft.class_2709;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Optional integration with Fuji: cancels its player teleports when a barrier blocks the destination.
 *
 * <p>This is wired up reflectively so there is no compile-time dependency on Fuji, and absence (or an API
 * change) degrades to doing nothing rather than crashing the game.
 */
public final class FujiCompat {
    public static final String MOD_ID = "fuji";

    private static final String EVENT = "mod.fuji.core.event.message.player.PlayerTeleportPreEvent";
    private static final String MANAGER = "mod.fuji.core.event.EventManager";
    private static final String CONSUMER = "mod.fuji.core.event.consumer.BaseEventConsumer";
    private static final String DYNAMIC = "mod.fuji.core.event.consumer.DynamicEventConsumer";

    /** Injector priorities at which the teleport consumer is registered, one registration each. */
    private static final int[] INJECTOR_PRIORITIES = {0, 1000, 2000};
    /** Consumer priority used for every registration. */
    private static final int CONSUMER_PRIORITY = -1000;

    private static boolean registered;
    private static Method getCallbackInfo;
    private static Method getPlayer;
    private static Method getDestinationDimension;
    private static Method getDestinationX;
    private static Method getDestinationY;
    private static Method getDestinationZ;
    private static Method getRelativeFlagsIR;

    private FujiCompat() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        // Set before any reflective work, so a failed or partial hook is never retried on later
        // calls.
        registered = true;
        try {
            Class<?> event = Class.forName(EVENT);
            getCallbackInfo = event.getMethod("getCallbackInfo");
            getPlayer = event.getMethod("getPlayer");
            getDestinationDimension = event.getMethod("getDestinationDimension");
            getDestinationX = event.getMethod("getDestinationX");
            getDestinationY = event.getMethod("getDestinationY");
            getDestinationZ = event.getMethod("getDestinationZ");
            getRelativeFlagsIR = event.getMethod("getRelativeFlagsIR");

            Method makeDynamic = Class.forName(DYNAMIC).getMethod("makeDynamic", Class.class, int.class,
                    int.class, Consumer.class);
            Method registerConsumer = Class.forName(MANAGER).getMethod("registerEventConsumer",
                    Class.class, Class.forName(CONSUMER));

            // Consumers are registered only after every lookup above succeeds, so onTeleport never
            // runs with an unresolved handle.
            Consumer<Object> handler = FujiCompat::onTeleport;
            // One registration per injector priority, all with the same handler. After any earlier
            // run cancels the teleport, later runs return at the isCancelled check.
            for (int injector : INJECTOR_PRIORITIES) {
                Object consumer = makeDynamic.invoke(null, event, injector, CONSUMER_PRIORITY, handler);
                registerConsumer.invoke(null, event, consumer);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any failure to hook the event only loses this compat; the mod keeps running.
            DravoVik.LOGGER.warn("[DravoVik] Fuji is installed but its teleport event could not be hooked"
                    + "; barriers will not stop its teleports: {}", e.toString());
        }
    }

    private static void onTeleport(Object event) {
        try {
            // Defer to other mods' cancellations.
            if (!(getCallbackInfo.invoke(event) instanceof CallbackInfo callback) || callback.isCancelled()) {
                return;
            }
            // Only server players going to a server level are checked. Anything else lets the
            // teleport proceed.
            if (!(getPlayer.invoke(event) instanceof class_3222 player)) {
                return;
            }
            if (!(getDestinationDimension.invoke(event) instanceof class_3218 destination)) {
                return;
            }
            if (BarrierEventHandler.blocksTeleportTo(player, destination, target(event, player))) {
                callback.cancel();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A failed check is only logged at debug level, and the teleport goes ahead.
            DravoVik.LOGGER.debug("[DravoVik] Fuji teleport check failed: {}", e.toString());
        }
    }

    /**
     * Resolve the event's destination, adding the player's own position on any axis Fuji marked as relative
     * instead of an absolute world position.
     */
    private static class_243 target(Object event, class_3222 player) throws ReflectiveOperationException {
        // Example: a destination x of 5 with the X flag set, for a player at x 100, gives a target
        // x of 105.
        Set<?> flags = relativeFlags(event);
        double x = (double) getDestinationX.invoke(event)
                + (flags.contains(class_2709.field_12400) ? player.method_23317() : 0.0);
        double y = (double) getDestinationY.invoke(event)
                + (flags.contains(class_2709.field_12398) ? player.method_23318() : 0.0);
        double z = (double) getDestinationZ.invoke(event)
                + (flags.contains(class_2709.field_12403) ? player.method_23321() : 0.0);
        return new class_243(x, y, z);
    }

    private static Set<?> relativeFlags(Object event) throws ReflectiveOperationException {
        Object relative = getRelativeFlagsIR.invoke(event);
        // No relative flags means every axis is taken as absolute.
        if (relative == null) {
            return Set.of();
        }
        // getFlags is looked up on the runtime class at each call rather than cached.
        Object flags = relative.getClass().getMethod("getFlags").invoke(relative);
        return flags instanceof Set<?> set ? set : Set.of();
    }
}
