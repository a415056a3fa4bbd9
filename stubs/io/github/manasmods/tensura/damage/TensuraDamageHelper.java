// Stand-in for Tensura's damage helper: spiritual damage through SPIRITUAL_HURT_EVENT, wearing spiritual health.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;

public final class TensuraDamageHelper {
    private TensuraDamageHelper() {
    }

    /**
     * Listeners may veto or change the amount, resistance and source. Spiritual health drops by the amount less
     * resistance (a share, 0..1); at zero the body dies from the source. True when the hurt landed.
     */
    public static boolean directSpiritualHurt(class_1309 target, class_1297 attacker, class_1282 source, float amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence == null || amount <= 0.0F) return false;
        Changeable<Float> resistance = Changeable.of(0.0F);
        Changeable<Float> dealt = Changeable.of(amount);
        Changeable<class_1282> damageSource = Changeable.of(source);
        if (TensuraEntityEvents.SPIRITUAL_HURT_EVENT.invoker()
                .hurt(target, attacker, amount, resistance, dealt, damageSource).isFalse()) return false;
        float share = 1.0F - Math.max(0.0F, Math.min(1.0F, resistance.get() == null ? 0.0F : resistance.get()));
        double damage = Math.max(0.0F, dealt.get() == null ? 0.0F : dealt.get()) * share;
        if (damage <= 0.0) return false;
        existence.setSpiritualHealth(Math.max(0.0, existence.getSpiritualHealth() - damage));
        existence.markDirty();
        if (existence.getSpiritualHealth() <= 0.0) target.method_5643(damageSource.get(), Float.MAX_VALUE);
        return true;
    }
}
