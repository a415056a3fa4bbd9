// Stand-in for Tensura's AbilityPreset: a row of ability slots.
package io.github.manasmods.tensura.storage.ability;

import java.util.ArrayList;
import java.util.List;

public class AbilityPreset {
    private final List<AbilitySlot> abilities = new ArrayList<>();

    public AbilityPreset(int slots) {
        for (int i = 0; i < slots; i++) abilities.add(new AbilitySlot());
    }

    public List<AbilitySlot> getAbilities() {
        return abilities;
    }
}
