// Stand-in for ManasCore's ManasRaceInstance: an entity's race.
package io.github.manasmods.manascore.race.api;

import net.minecraft.class_6862;

public class ManasRaceInstance {
    private final ManasRace race;

    public ManasRaceInstance(ManasRace race) {
        this.race = race;
    }

    public ManasRace getRace() {
        return race;
    }

    public boolean is(class_6862<ManasRace> tag) {
        return race.is(tag);
    }
}
