// Stand-in for Minecraft's LivingEntity (class_1309): health, damage and death, effects, attributes, hands.
package net.minecraft;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import org.jetbrains.annotations.Nullable;

public class class_1309 extends class_1297 {
    /** Hurt filters, run first in hurt (where the Fabric mixin / NeoForge damage event sit); null withholds. */
    @FunctionalInterface
    public interface HurtHook {
        @Nullable
        Float apply(class_1309 entity, class_1282 source, float amount);
    }

    /** Heal filters, run first in heal; null withholds. */
    @FunctionalInterface
    public interface HealHook {
        @Nullable
        Float apply(class_1309 entity, float amount);
    }

    public static final List<HurtHook> HURT_HOOKS = new ArrayList<>();
    public static final List<HealHook> HEAL_HOOKS = new ArrayList<>();

    /** Runs before an effect is added (ManasCore's effect-added event): returns the effect to add, or null to veto. */
    public interface EffectHook {
        @Nullable
        class_1293 apply(class_1309 entity, class_1293 instance, @Nullable class_1297 source);
    }

    public static final List<EffectHook> EFFECT_HOOKS = new ArrayList<>();
    /** Death listeners; one that returns true cancels the death. */
    public static final List<BiPredicate<class_1309, class_1282>> DEATH_HOOKS = new ArrayList<>();

    private final Map<class_1320, class_1324> attributes = new LinkedHashMap<>();
    private final Map<class_1291, class_1293> effects = new LinkedHashMap<>();
    private final Map<class_1268, class_1799> hands = new EnumMap<>(class_1268.class);
    private float health;
    private float lastHurt;
    protected boolean fallFlying;
    /** invulnerableTime: hurt ignores hits no stronger than the last for 10 ticks. */
    public int field_6008;
    /** deathTime: ticks since death; a dead mob is removed at 20. */
    public int field_6213;
    /** walkAnimation */
    public final class_8080 field_42108 = new class_8080();

    public class_1309(class_1299<? extends class_1309> type, class_1937 level) {
        super(type, level);
        this.health = method_6063();
    }

    // ---- health ----

    public float method_6032() {
        return health;
    }

    public void method_6033(float health) {
        this.health = Math.max(0.0F, Math.min(health, method_6063()));
    }

    public float method_6063() {
        return (float) method_45325(class_5134.field_23716);
    }

    @Override
    public boolean method_5805() {
        return !method_31481() && health > 0.0F;
    }

    private boolean dying() {
        return health <= 0.0F;
    }

    /** hurt: the hooks, then the damage really applies; death at 0 health. */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        for (HurtHook hook : List.copyOf(HURT_HOOKS)) {
            Float adjusted = hook.apply(this, source, amount);
            if (adjusted == null) {
                return false;
            }
            amount = adjusted;
        }
        return applyHurt(source, amount);
    }

    protected boolean applyHurt(class_1282 source, float amount) {
        if (level == null || level.method_8608() || method_31481() || dying() || amount <= 0.0F) {
            return false;
        }
        float dealt;
        if (field_6008 > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            dealt = amount - lastHurt;
            lastHurt = amount;
        } else {
            dealt = amount;
            lastHurt = amount;
            field_6008 = 20;
        }
        method_6033(health - dealt);
        if (dying()) {
            method_6078(source);
        }
        return true;
    }

    /** die: listeners may cancel (and revive by setting health). */
    public void method_6078(class_1282 source) {
        for (BiPredicate<class_1309, class_1282> hook : List.copyOf(DEATH_HOOKS)) {
            if (hook.test(this, source)) {
                return;
            }
        }
    }

    /** heal */
    public void method_6025(float amount) {
        for (HealHook hook : List.copyOf(HEAL_HOOKS)) {
            Float adjusted = hook.apply(this, amount);
            if (adjusted == null) {
                return;
            }
            amount = adjusted;
        }
        if (health > 0.0F) {
            method_6033(health + amount);
        }
    }

    // ---- effects ----

    public boolean method_6059(class_6880<class_1291> effect) {
        return effects.containsKey(effect.comp_349());
    }

    /** getActiveEffects (Tensura's effect removal walks them). */
    public java.util.Collection<class_1293> method_6026() {
        return java.util.Collections.unmodifiableCollection(effects.values());
    }

    @Nullable
    public class_1293 method_6112(class_6880<class_1291> effect) {
        return effects.get(effect.comp_349());
    }

    public boolean method_6092(class_1293 instance) {
        return method_37222(instance, null);
    }

    /** addEffect(instance, source): a new effect, or a stronger / longer one replaces the old. */
    public boolean method_37222(class_1293 instance, @Nullable class_1297 source) {
        for (EffectHook hook : List.copyOf(EFFECT_HOOKS)) {
            instance = hook.apply(this, instance, source);
            if (instance == null) {
                return false;
            }
        }
        class_1291 key = instance.method_5579().comp_349();
        class_1293 old = effects.get(key);
        if (old != null && old.method_5578() > instance.method_5578()) {
            return false;
        }
        if (old != null && old.method_5578() == instance.method_5578() && old.method_5584() >= instance.method_5584()) {
            return false;
        }
        effects.put(key, instance);
        return true;
    }

    public boolean method_6016(class_6880<class_1291> effect) {
        return effects.remove(effect.comp_349()) != null;
    }

    // ---- attributes ----

    /** getAttribute: made from the attribute's default the first time it is asked for. */
    public class_1324 method_5996(class_6880<class_1320> attribute) {
        return attributes.computeIfAbsent(attribute.comp_349(), a -> new class_1324(attribute, i -> { }));
    }

    public double method_45325(class_6880<class_1320> attribute) {
        return method_5996(attribute).method_6194();
    }

    // ---- hands ----

    public class_1799 method_5998(class_1268 hand) {
        return hands.getOrDefault(hand, class_1799.field_8037);
    }

    public void method_6122(class_1268 hand, class_1799 stack) {
        hands.put(hand, stack);
    }

    public class_1799 method_6047() {
        return method_5998(class_1268.field_5808);
    }

    /** swing: nothing to animate here. */
    public void method_23667(class_1268 hand, boolean updateSelf) {
    }

    public boolean method_6109() {
        return false;
    }

    public boolean method_6128() {
        return fallFlying;
    }

    // ---- ticking ----

    @Override
    public void method_5773() {
        super.method_5773();
        if (field_6008 > 0) {
            field_6008--;
        }
        for (class_1293 effect : List.copyOf(effects.values())) {
            if (!effect.method_5585(this, () -> { })) {
                effects.remove(effect.method_5579().comp_349());
            }
        }
        if (dying() && !method_31481()) {
            field_6213++;
            if (field_6213 >= 20 && !(this instanceof class_1657)) {
                method_31472();
            }
        }
    }
}
