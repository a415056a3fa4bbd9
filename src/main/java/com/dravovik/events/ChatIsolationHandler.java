/*
 * Makes chat respect barriers whose type enables sound isolation, taken only from the sender's
 * level. If any online player is on a different side of one of those barriers than the sender, the
 * chat event is cancelled. The message is then rebuilt as a standard chat.type.text component and
 * sent only to players on the sender's side, plus the server console.
 */
package com.dravovik.events;

import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;
import com.dravovik.data.BarrierManager;
import com.dravovik.platform.event.ChatContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class ChatIsolationHandler {

    private ChatIsolationHandler() {}

    /**
     * If a sound-isolating barrier separates the sender from any player, the
     * message is cancelled and resent only to players on the same side of
     * every such barrier as the sender.
     */
    public static void onServerChat(ChatContext event) {
        class_3222 sender = event.sender();
        // A sender not in a server level keeps normal chat.
        if (!(sender.method_37908() instanceof class_3218 level)) return;
        List<Barrier> isolators = isolatingBarriers(level);
        if (isolators.isEmpty()) return;

        // All online players are checked, including those in other dimensions.
        List<class_3222> recipients = sender.method_5682().method_3760().method_14571();
        boolean anyExcluded = false;
        for (class_3222 recipient : recipients) {
            if (!sameSide(isolators, sender, recipient)) {
                anyExcluded = true;
                break;
            }
        }
        // When nobody would be cut off, the event is left alone for normal delivery.
        if (!anyExcluded) return;

        event.cancel();
        class_2561 message = class_2561.method_43469(
                "chat.type.text", sender.method_5476(), event.message());
        for (class_3222 recipient : recipients) {
            if (sameSide(isolators, sender, recipient)) recipient.method_43496(message);
        }
        /* The console still receives the message. */
        sender.method_5682().method_43496(message);
    }

    /**
     * Inside one level, sender and recipient must be both inside or both outside every isolator.
     * For example, both inside A but only the recipient inside B returns false. A recipient in
     * another level is cut off whenever the sender is inside any isolator.
     */
    private static boolean sameSide(List<Barrier> isolators, class_3222 sender, class_3222 recipient) {
        if (recipient == sender) return true;
        boolean sharedDim = recipient.method_37908() == sender.method_37908();
        for (Barrier b : isolators) {
            boolean senderInside = sharedDim && b.contains(sender.method_19538());
            boolean recipInside = sharedDim && b.contains(recipient.method_19538());
            if (!sharedDim) {
                /* Recipient in another dimension: cut off only if the sender
                 * is inside an isolating barrier. */
                if (b.contains(sender.method_19538())) return false;
                continue;
            }
            if (senderInside != recipInside) return false;
        }
        return true;
    }

    private static List<Barrier> isolatingBarriers(class_3218 level) {
        BarriersConfig.get();
        List<Barrier> result = new ArrayList<>();
        for (Barrier b : BarrierManager.in(level)) {
            BarriersConfig.BarrierType type = BarrierManager.typeDef(b);
            // Barriers whose type can't be resolved are not treated as isolating.
            if (type != null && type.soundIsolation) result.add(b);
        }
        return result;
    }
}
