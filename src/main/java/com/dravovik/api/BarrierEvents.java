package com.dravovik.api;

import com.dravovik.config.BarriersConfig;
import com.dravovik.data.Barrier;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;

/**
 * Mod events around barriers, built on Architectury events.
 */
public final class BarrierEvents {

    /**
     * Holds the event fields only; never instantiated.
     */
    private BarrierEvents() {
    }

    /** A barrier was created. */
    public static final Event<Create> CREATE = EventFactory.createLoop();

    /** A barrier is about to take damage; the amount in the context can be rewritten. */
    public static final Event<Damage> DAMAGE = EventFactory.createEventResult();

    /** A shell layer broke. */
    public static final Event<LayerBreak> LAYER_BREAK = EventFactory.createLoop();

    /** A barrier left play. */
    public static final Event<Remove> REMOVE = EventFactory.createLoop();

    /** A barrier fired a pulse at the listed entities. */
    public static final Event<Pulse> PULSE = EventFactory.createLoop();

    /**
     * Create, LayerBreak, Remove and Pulse are loop events: every listener is called, and none can
     * stop the others or change the outcome.
     */
    public interface Create {
        void onCreate(class_3218 level, Barrier barrier, BarriersConfig.BarrierType type);
    }

    /**
     * DAMAGE is built with createEventResult, so listeners are asked in turn until one returns a
     * result other than pass.
     */
    public interface Damage {
        EventResult onDamage(Barrier barrier, DamageContext context);
    }

    public interface LayerBreak {
        void onLayerBreak(class_3218 level, Barrier barrier, int layer);
    }

    public interface Remove {
        void onRemove(Barrier barrier, RemoveCause cause);
    }

    public interface Pulse {
        void onPulse(class_3218 level, Barrier barrier, BarriersConfig.BarrierType type, List<class_1309> affected);
    }

    /**
     * REMOVED covers any removal that is neither a collapse nor a dispel.
     */
    public enum RemoveCause {
        /** Durability ran out. */
        COLLAPSED,
        /** Explicitly dispelled. */
        DISPELLED,
        /** Removed otherwise. */
        REMOVED
    }

    /** The damage about to be dealt; the amount can be rewritten before anything is applied. */
    public static final class DamageContext {
        /**
         * Not final, unlike source, so listeners can rewrite it through setAmount.
         */
        private double amount;
        @Nullable
        private final class_1297 source;

        public DamageContext(double amount, @Nullable class_1297 source) {
            this.amount = amount;
            this.source = source;
        }

        public double amount() {
            return amount;
        }

        /**
         * The value is stored as given with no clamping, so zero or a negative amount passes
         * through unchanged.
         */
        public void setAmount(double amount) {
            this.amount = amount;
        }

        /** The entity that caused the damage, if any. */
        @Nullable
        public class_1297 source() {
            return source;
        }
    }
}
