// Stand-in for Tensura's storages: existence, ability and effect state kept per entity.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.tensura.storage.ability.AbilityPreset;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1291;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_6880;

public final class TensuraStorages {
    /**
     * Existence and ability state live only in these in-memory maps, keyed weakly by the entity
     * object. An entity that is loaded again after unloading, or after a restart, is a new object
     * and starts with empty storage. Tensura, by contrast, saves an entity's energy and owners
     * with the entity.
     */
    private static final Map<class_1309, Existence> EXISTENCE = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<class_1309, Abilities> ABILITIES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<class_1309, Map<class_6880<class_1291>, UUID>> EFFECT_SOURCES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private TensuraStorages() {
    }

    /** Living entities carry existence storage; anything else has none (null). */
    public static IExistence getExistenceFrom(class_1297 entity) {
        return entity instanceof class_1309 living ? EXISTENCE.computeIfAbsent(living, e -> new Existence()) : null;
    }

    public static IAbility getAbilityFrom(class_1297 entity) {
        return entity instanceof class_1309 living ? ABILITIES.computeIfAbsent(living, e -> new Abilities()) : null;
    }

    /** Effect storage: who applied each Tensura effect. */
    public static Map<class_6880<class_1291>, UUID> getEffectSourcesFrom(class_1309 entity) {
        return EFFECT_SOURCES.computeIfAbsent(entity, e -> new HashMap<>());
    }

    public static void resetEffect(class_1309 entity) {
        EFFECT_SOURCES.remove(entity);
    }

    private static final class Existence implements IExistence {
        private double magicule;
        private double aura;
        private double maxMagicule;
        private double maxAura;
        private double spiritualHealth;
        private int soulPoints;
        private Alignment alignment = Alignment.DEFAULT;
        private boolean spiritualForm;
        private UUID permanentOwner;
        private UUID temporaryOwner;
        private UUID summoner;
        private int summonedSecond;
        private final Set<UUID> neutral = new HashSet<>();
        private boolean dirty;

        @Override public double getMagicule() { return magicule; }
        @Override public void setMagicule(double magicule) { this.magicule = magicule; dirty = true; }
        @Override public double getAura() { return aura; }
        @Override public void setAura(double aura) { this.aura = aura; dirty = true; }
        @Override public double getMaxMagicule() { return maxMagicule; }
        @Override public void setMaxMagicule(double max) { this.maxMagicule = max; dirty = true; }
        @Override public double getMaxAura() { return maxAura; }
        @Override public void setMaxAura(double max) { this.maxAura = max; dirty = true; }
        @Override public double getSpiritualHealth() { return spiritualHealth; }
        @Override public void setSpiritualHealth(double health) { this.spiritualHealth = health; dirty = true; }
        @Override public int getSoulPoints() { return soulPoints; }
        @Override public void setSoulPoints(int souls) { this.soulPoints = souls; dirty = true; }
        @Override public Alignment getAlignment() { return alignment; }
        @Override public void setAlignment(Alignment alignment) { this.alignment = alignment; dirty = true; }
        @Override public boolean isSpiritualForm() { return spiritualForm; }
        @Override public void setSpiritualForm(boolean spiritual) { this.spiritualForm = spiritual; dirty = true; }
        @Override public UUID getPermanentOwner() { return permanentOwner; }
        @Override public void setPermanentOwner(UUID owner) { this.permanentOwner = owner; dirty = true; }
        @Override public UUID getTemporaryOwner() { return temporaryOwner; }
        @Override public void setTemporaryOwner(UUID owner) { this.temporaryOwner = owner; dirty = true; }
        @Override public UUID getSummoner() { return summoner; }
        @Override public void setSummoner(UUID summoner) { this.summoner = summoner; dirty = true; }
        @Override public int getSummonedSecond() { return summonedSecond; }
        @Override public void setSummonedSecond(int seconds) { this.summonedSecond = seconds; dirty = true; }
        @Override public boolean isTargetNeutral(UUID target) { return neutral.contains(target); }
        @Override public void addNeutralTarget(UUID target) { neutral.add(target); dirty = true; }
        @Override public void removeNeutralTarget(UUID target) { neutral.remove(target); dirty = true; }
        @Override public void markDirty() { dirty = true; }
        @Override public boolean isDirty() { return dirty; }
    }

    private static final class Abilities implements IAbility {
        private static final int PRESETS = 9;
        private static final int SLOTS = 3;
        private final List<AbilityPreset> presets = new ArrayList<>();
        private int selected;
        private boolean dirty;

        Abilities() {
            for (int i = 0; i < PRESETS; i++) presets.add(new AbilityPreset(SLOTS));
        }

        @Override public List<AbilityPreset> getPresets() { return presets; }
        @Override public int getSelectedPreset() { return selected; }
        @Override public void setSelectedPreset(int preset) { this.selected = preset; dirty = true; }
        @Override public void markDirty() { dirty = true; }
    }
}
