// Stand-in for Tensura's ability storage: an entity's presets of slotted abilities.
package io.github.manasmods.tensura.storage.ability;

import java.util.List;

public interface IAbility {
    List<AbilityPreset> getPresets();

    int getSelectedPreset();

    void setSelectedPreset(int preset);

    void markDirty();
}
