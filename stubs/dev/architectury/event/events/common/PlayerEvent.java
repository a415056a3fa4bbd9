// Stand-in for Architectury's PlayerEvent: join, quit and attack hooks.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_3222;
import net.minecraft.class_3966;

/**
 * Declares player join and quit hooks, run for every listener, and an attack hook where a false
 * result stops the attack.
 */
public interface PlayerEvent {
    Event<PlayerJoin> PLAYER_JOIN = EventFactory.createLoop();
    Event<PlayerQuit> PLAYER_QUIT = EventFactory.createLoop();
    Event<AttackEntity> ATTACK_ENTITY = EventFactory.createEventResult();

    interface PlayerJoin {
        void join(class_3222 player);
    }

    interface PlayerQuit {
        void quit(class_3222 player);
    }

    interface AttackEntity {
        EventResult attack(class_1657 player, class_1937 level, class_1297 target, class_1268 hand, class_3966 hitResult);
    }
}
