// Stand-in for Tensura's EnergyHelper: energy maxima, drains (through ENERGY_DRAIN_EVENT), gains and spell costs.
package io.github.manasmods.tensura.util;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2561;

public final class EnergyHelper {
    private EnergyHelper() {
    }

    public static double getMaxMagicule(class_1309 entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        return existence == null ? 0.0 : existence.getMaxMagicule();
    }

    public static double getMaxAura(class_1309 entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        return existence == null ? 0.0 : existence.getMaxAura();
    }

    public static double getMaxEP(class_1309 entity) {
        return getMaxMagicule(entity) + getMaxAura(entity);
    }

    /**
     * Drains the target (a share of its maximum when percentage, else an amount) after ENERGY_DRAIN_EVENT lets it;
     * the caster gains what was taken as the gain type says. True when anything was drained.
     */
    public static boolean drainEnergy(class_1309 target, class_1297 caster, double amount, boolean percentage,
                                      DrainType drainType, GainType gainType) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence == null) return false;
        Changeable<DrainType> drain = Changeable.of(drainType);
        Changeable<GainType> gain = Changeable.of(gainType);
        Changeable<Double> value = Changeable.of(amount);
        Changeable<Boolean> ignoreResistance = Changeable.of(false);
        if (TensuraEntityEvents.ENERGY_DRAIN_EVENT.invoker()
                .drain(target, caster, drain, gain, value, ignoreResistance).isFalse()) return false;
        double wanted = Math.max(0.0, value.get() == null ? 0.0 : value.get());
        double magicule = 0.0;
        double aura = 0.0;
        switch (drain.get()) {
            case MAGICULE -> magicule = percentage ? wanted * existence.getMaxMagicule() : wanted;
            case AURA -> aura = percentage ? wanted * existence.getMaxAura() : wanted;
            case EP -> {
                if (percentage) {
                    magicule = wanted * existence.getMaxMagicule();
                    aura = wanted * existence.getMaxAura();
                } else {
                    double total = existence.getMagicule() + existence.getAura();
                    double share = total <= 0.0 ? 0.0 : existence.getMagicule() / total;
                    magicule = wanted * share;
                    aura = wanted - magicule;
                }
            }
        }
        magicule = Math.min(Math.max(0.0, existence.getMagicule()), magicule);
        aura = Math.min(Math.max(0.0, existence.getAura()), aura);
        if (magicule <= 0.0 && aura <= 0.0) return false;
        existence.setMagicule(existence.getMagicule() - magicule);
        existence.setAura(existence.getAura() - aura);
        existence.markDirty();
        if (caster instanceof class_1309 living) {
            gainMagicule(living, magicule, gain.get());
            gainAura(living, aura, gain.get());
        }
        return true;
    }

    public static void gainMagicule(class_1309 entity, double amount, GainType type) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null || type == GainType.NONE || amount <= 0.0) return;
        double next = existence.getMagicule() + amount;
        existence.setMagicule(type == GainType.NORMAL_EXCEED_MAX ? next : Math.min(existence.getMaxMagicule(), next));
    }

    public static void gainAura(class_1309 entity, double amount, GainType type) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null || type == GainType.NONE || amount <= 0.0) return;
        double next = existence.getAura() + amount;
        existence.setAura(type == GainType.NORMAL_EXCEED_MAX ? next : Math.min(existence.getMaxAura(), next));
    }

    /**
     * Pays the skill's magicule and aura cost for the mode; true (nothing paid, the player told) when the entity
     * cannot afford it. Creative players pay nothing.
     */
    public static boolean isOutOfEnergy(class_1309 entity, ManasSkillInstance instance, int mode) {
        if (entity instanceof class_1657 player && player.method_7337()) return false;
        if (!(instance.getSkill() instanceof TensuraSkill skill)) return false;
        double magiculeCost = skill.getMagiculeCost(entity, instance, mode);
        double auraCost = skill.getAuraCost(entity, instance, mode);
        if (magiculeCost <= 0.0 && auraCost <= 0.0) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null) return true;
        if (existence.getMagicule() < magiculeCost || existence.getAura() < auraCost) {
            if (entity instanceof class_1657 player) {
                player.method_7353(class_2561.method_43471(existence.getMagicule() < magiculeCost
                        ? "tensura.skill.lack_magicule" : "tensura.skill.lack_aura"), true);
            }
            return true;
        }
        existence.setMagicule(existence.getMagicule() - Math.max(0.0, magiculeCost));
        existence.setAura(existence.getAura() - Math.max(0.0, auraCost));
        existence.markDirty();
        return false;
    }

    public enum DrainType {
        MAGICULE, AURA, EP
    }

    public enum GainType {
        NONE, NORMAL, NORMAL_EXCEED_MAX
    }
}
