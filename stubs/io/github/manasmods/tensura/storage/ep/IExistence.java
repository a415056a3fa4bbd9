// Stand-in for Tensura's existence storage: an entity's energy pools, soul, alignment and owners.
package io.github.manasmods.tensura.storage.ep;

import java.util.UUID;

public interface IExistence {
    double getMagicule();

    void setMagicule(double magicule);

    double getAura();

    void setAura(double aura);

    /** Base maxima of the pools. */
    double getMaxMagicule();

    void setMaxMagicule(double max);

    double getMaxAura();

    void setMaxAura(double max);

    /** Existence points: the energy the entity holds now. */
    default double getEP() {
        return getMagicule() + getAura();
    }

    double getSpiritualHealth();

    void setSpiritualHealth(double health);

    int getSoulPoints();

    void setSoulPoints(int souls);

    Alignment getAlignment();

    void setAlignment(Alignment alignment);

    boolean isSpiritualForm();

    void setSpiritualForm(boolean spiritual);

    UUID getPermanentOwner();

    void setPermanentOwner(UUID owner);

    UUID getTemporaryOwner();

    void setTemporaryOwner(UUID owner);

    UUID getSummoner();

    void setSummoner(UUID summoner);

    /** Seconds the summon has left; 0 when not summoned. */
    int getSummonedSecond();

    void setSummonedSecond(int seconds);

    boolean isTargetNeutral(UUID target);

    void addNeutralTarget(UUID target);

    void removeNeutralTarget(UUID target);

    void markDirty();

    boolean isDirty();

    enum Alignment {
        DEFAULT, GOOD, EVIL
    }
}
