package com.dravovik.events;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1309;

/**
 * Bridges Tensura's spiritual damage, energy drain and effect events to the barrier's external-effect
 * blocking: an event is interrupted when a barrier blocks it for the target.
 */
public final class TensuraDamageBridgeHandler {
    private TensuraDamageBridgeHandler() { }

    /** Tensura integration: spiritual damage, judged on the event's final amount and source. */
    public static EventResult onSpiritualHurt(class_1309 target,
                                              class_1297 source,
                                              float originalAmount,
                                              Changeable<Float> resistance,
                                              Changeable<Float> amount,
                                              Changeable<class_1282> damageSource) {
        // Use the possibly-changed amount; without a source entity, fall back to the damage source's
        // causing entity, then its direct entity.
        Float resolved = amount.get();
        // A changed amount takes precedence over the original. Negative amounts are clamped to 0,
        // and null falls back to originalAmount.
        double wallAmount = resolved != null ? Math.max(0.0, resolved) : Math.max(0.0, originalAmount);
        class_1297 resolvedSource = source;
        class_1282 ds = damageSource.get();
        if (resolvedSource == null && ds != null) {
            resolvedSource = ds.method_5529();
            if (resolvedSource == null) resolvedSource = ds.method_5526();
        }
        // When blocked, interruptFalse stops the spiritual damage for this target.
        return BarrierEventHandler.blocksExternalEffect(target, resolvedSource, true, wallAmount)
                ? EventResult.interruptFalse() : EventResult.pass();
    }

    /** Tensura integration: energy drain. */
    public static EventResult onEnergyDrain(class_1309 target, class_1297 caster,
                                            Changeable<EnergyHelper.DrainType> drainType,
                                            Changeable<EnergyHelper.GainType> gainType,
                                            Changeable<Double> amountChangeable,
                                            Changeable<Boolean> ignoreResistance) {
        // Judged with an amount of 0. The drain types and amount are not consulted, so only target
        // and caster decide whether it is blocked.
        return BarrierEventHandler.blocksExternalEffect(target, caster, true, 0.0)
                ? EventResult.interruptFalse() : EventResult.pass();
    }

    /** Tensura integration: a status effect being applied. */
    public static EventResult onEffectAdded(class_1309 target, class_1297 caster,
                                            Changeable<class_1293> effect) {
        // The effect itself is not consulted. Any effect from a caster the barrier blocks is
        // interrupted.
        return BarrierEventHandler.blocksExternalEffect(target, caster, true, 0.0)
                ? EventResult.interruptFalse() : EventResult.pass();
    }
}
