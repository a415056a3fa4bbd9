// Stand-in for Tensura's entity events: spatial movement, spiritual hurt, energy drain and forced taming.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.storage.player.WarpPoint;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;

public interface TensuraEntityEvents {
    Event<InstantTransmission> INSTANT_TRANSMISSION_EVENT = EventFactory.createEventResult();
    Event<SpiritualHurt> SPIRITUAL_HURT_EVENT = EventFactory.createEventResult();
    Event<EnergyDrain> ENERGY_DRAIN_EVENT = EventFactory.createEventResult();
    Event<ForceTame> FORCE_TAME_EVENT = EventFactory.createEventResult();

    @FunctionalInterface
    interface InstantTransmission {
        EventResult transmit(class_1297 entity, class_1297 caster, Changeable<class_243> destination,
                             WarpPoint.TransmissionType type);
    }

    @FunctionalInterface
    interface SpiritualHurt {
        EventResult hurt(class_1309 target, class_1297 attacker, float originalAmount, Changeable<Float> resistance,
                         Changeable<Float> amount, Changeable<class_1282> source);
    }

    @FunctionalInterface
    interface EnergyDrain {
        EventResult drain(class_1309 target, class_1297 caster, Changeable<EnergyHelper.DrainType> drainType,
                          Changeable<EnergyHelper.GainType> gainType, Changeable<Double> amount,
                          Changeable<Boolean> ignoreResistance);
    }

    @FunctionalInterface
    interface ForceTame {
        EventResult tame(class_1309 entity, class_1309 owner, boolean forced);
    }
}
