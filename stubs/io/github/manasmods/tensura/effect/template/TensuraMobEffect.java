// Stand-in for Tensura's mob effect base: adding with a source (kept in effect storage), and removing by predicate.
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.function.Predicate;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_4081;
import net.minecraft.class_6880;

public class TensuraMobEffect extends class_1291 {
    public TensuraMobEffect(class_4081 category, int color) {
        super(category, color);
    }

    /**
     * Adds through the game's addEffect (so LIVING_EFFECT_ADDED may veto or swap it); the source is kept in the
     * entity's effect storage. The skill that applied it is informational; amplifierBoost raises the amplifier.
     */
    public static boolean addEffect(class_1309 entity, class_1293 effect, class_1297 source,
                                    ManasSkillInstance skill, int amplifierBoost) {
        class_1293 wanted = amplifierBoost == 0 ? effect
                : new class_1293(effect.method_5579(), effect.method_5584(), Math.max(0, effect.method_5578() + amplifierBoost));
        if (!entity.method_37222(wanted, source)) return false;
        if (source != null) TensuraStorages.getEffectSourcesFrom(entity).put(wanted.method_5579(), source.method_5667());
        return true;
    }

    /** Removes every active effect the predicate accepts. */
    public static void removePredicateEffect(class_1309 entity, Predicate<class_6880<class_1291>> predicate) {
        for (class_1293 effect : java.util.List.copyOf(entity.method_6026())) {
            if (predicate.test(effect.method_5579())) {
                entity.method_6016(effect.method_5579());
                TensuraStorages.getEffectSourcesFrom(entity).remove(effect.method_5579());
            }
        }
    }
}
