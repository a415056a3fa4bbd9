// Stand-in for ManasCore's ManasRace: a race with its id and the race tags it belongs to.
package io.github.manasmods.manascore.race.api;

import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_6862;

public class ManasRace {
    private final class_2960 id;
    private final Set<class_6862<ManasRace>> tags;

    @SafeVarargs
    public ManasRace(class_2960 id, class_6862<ManasRace>... tags) {
        this.id = id;
        this.tags = Set.of(tags);
    }

    public class_2960 getRegistryName() {
        return id;
    }

    public boolean is(class_6862<ManasRace> tag) {
        return tags.contains(tag);
    }
}
